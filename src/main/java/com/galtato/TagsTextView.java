/*
 * Shows a list of tag strings as tappable, individually styled chips inside a TextView. setTags
 * appends each tag plus padding spaces and covers it with a RoundedBackgroundSpan and a
 * ClickableSpan, while LinkMovementMethod sends taps to those spans. A tap reports the tag to the
 * OnClickListener and then rebuilds the whole text through setTags, so initialDrawable is asked
 * again for every tag. mTags keeps the list between these calls.
 */
package com.galtato;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class TagsTextView extends TextView {
    /**
     * Kept so a click can rebuild the spans from the same list reference.
     */
    List<String> mTags;
    private OnClickListener mListener;

    public TagsTextView(Context context) {
        super(context);
    }

    public TagsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TagsTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * listener must be non-null whenever tags is non-empty, because initialDrawable is called on
     * it for every tag.
     */
    public void setTags(List<String> tags, OnClickListener listener) {
        mTags = tags;
        mListener = listener;

        setMovementMethod(LinkMovementMethod.getInstance());
        setTransformationMethod(null);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int position = 0;

        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity turns sp into pixels, e.g. a scaledDensity of 2.0 gives a span font size
        // of 30.
        float scaledFontSize = 15 * fontScale;

        for (String tag : mTags) {
            ssb.append(tag);
            int drawable = listener.initialDrawable(tag);
            // extra padding leaves room for the tag's drawable
            final String spaceHolder = drawable > 0 ? "      " : " ";
            ssb.append(spaceHolder);
            RoundedBackgroundSpan rounded = new RoundedBackgroundSpan(getContext(), getResources().getColor(android.R.color.white), getResources().getColor(android.R.color.black), scaledFontSize, drawable);
            ClickableSpan cs = createClickableSpan(tag, listener);
            // The span end leaves out the last padding space so chips stay apart: for "news" with
            // no drawable, the spans cover 0 to 4 and the next tag starts at 5.
            ssb.setSpan(rounded, position, position + tag.length() + spaceHolder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(cs, position, position + tag.length() + spaceHolder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            position += tag.length() + spaceHolder.length();
        }

        setText(ssb);
    }

    private ClickableSpan createClickableSpan(final String tag, final OnClickListener listener) {
        return new ClickableSpan() {
            @Override public void onClick(View view) {
                if (listener != null) {
                    listener.onClickInteraction(tag);
                    // Rebuilding after the callback lets initialDrawable choose a new drawable for
                    // the clicked tag.
                    setTags(mTags, listener);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {                 // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false);    // set to false to remove underline
            }
        };
    }

    public interface OnClickListener {
        int onClickInteraction(String tag);
        int initialDrawable(String tag);
    }
}
