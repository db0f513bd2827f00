/*
 * Draws a span of text as a rounded tag: a filled background, text in its own color, and an
 * optional drawable at the right end. getSize and draw both take their width from getTagWidth, so
 * the space the layout reserves matches what is painted. Padding and baseline values are static
 * and are set again by each constructor from its context.
 */
package com.galtato;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private static final int CORNER_RADIUS = 24;

    /**
     * Static, so every constructor overwrites them for all instances with values from its own
     * context.
     */
    private static int PADDING_X;
    private static int PADDING_Y;

    private static int BASELINE_OFFSET;

    private int mBackgroundColor;
    private int mTextColor;
    private float mTextSize;
    private final int mDrawable;
    private int mDrawableSize;
    private Context mContext;

    public RoundedBackgroundSpan(Context context, int backgroundColor, int textColor, float textSize, int drawable) {
        super();
        mContext = context;
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mTextSize = textSize;
        mDrawable = drawable;

        // Icon edge length in pixels, 4 more than the text size. For example, a text size of 28
        // gives 32.
        mDrawableSize = (int)textSize + 4;

        PADDING_X = DeviceUtils.getPixelValueFromDp(context, 12);
        PADDING_Y = DeviceUtils.getPixelValueFromDp(context, 2);

        BASELINE_OFFSET = DeviceUtils.getPixelValueFromDp(context, 2);
    }

    @Override
    public void draw(final Canvas canvas, CharSequence text, final int start, final int end,
                     float x, int top, int y, int bottom, Paint paint) {

        // Copied so that the size and colors set here do not change the caller's paint.
        Paint fill = new Paint(paint);
        fill.setTextSize(this.mTextSize);
        fill.setColor(this.mBackgroundColor);

        Paint stroke = new Paint(fill);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1);
        stroke.setColor(this.mTextColor);

        float textHeightWrapping = DeviceUtils.getPixelValueFromDp(mContext, 4);
        // If the helper returns 8 for the wrap and PADDING_Y is 4, a text size of 28 gives a tag 8
        // + 4 + 28 + 4 + 8 = 52 pixels tall, measured down from top.
        float tagBottom = top + textHeightWrapping + PADDING_Y + mTextSize + PADDING_Y + textHeightWrapping;
        float tagTop = top;
        float tagLeft = x;
        float tagRight = x + this.getTagWidth(text, start, end, fill);

        RectF r = new RectF(tagLeft, tagTop, tagRight, tagBottom);

        canvas.drawRoundRect(r, CORNER_RADIUS, CORNER_RADIUS, fill);

        fill.setColor(mTextColor);

        // With the values above and BASELINE_OFFSET 4, the baseline falls at top + 52 - 4 - 8 - 4
        // = top + 36.
        canvas.drawText(text, start, end, tagLeft + PADDING_X, tagBottom - PADDING_Y - textHeightWrapping - BASELINE_OFFSET, fill);

        // A drawable id of 0 or less means no icon.
        if(this.mDrawable > 0) {
            Drawable drawable = ContextCompat.getDrawable(mContext, this.mDrawable);

            // Right-aligned, half a horizontal padding from the tag's end, and centered
            // vertically. With PADDING_X 24 and size 32, dX = right - 12 - 32 and dY = top + (52 -
            // 32) / 2 = top + 10.
            int dX = (int) (r.left + (r.width() - (PADDING_X / 2) - mDrawableSize));
            int dY = (int) (r.top + (r.height() - mDrawableSize) / 2);
            drawable.setBounds(dX, dY, dX + mDrawableSize, dY + mDrawableSize);
            drawable.draw(canvas);
        }
    }

    /** The width that draw fills and getSize reports. */
    private int getTagWidth(CharSequence text, int start, int end, Paint fill)
    {
        String tagText = text.subSequence(start, end).toString();

        // Leave room for the trailing drawable
        if (this.mDrawable > 0 && !tagText.endsWith(" ")) {
            tagText += "     ";
        }
        // Twice the horizontal padding plus the text width, rounded. For example, 24 + 100.4 + 24
        // gives 148.
        return Math.round( PADDING_X + fill.measureText(tagText) + PADDING_X);
    }

    @Override public int getSize(Paint paint, CharSequence text,
                                 int start, int end,
                                 Paint.FontMetricsInt fm) {

        // Measured with a copy sized like draw's fill, so the reported width equals the drawn
        // width.
        Paint paintLocal = new Paint(paint);
        paintLocal.setTextSize(this.mTextSize);

        return getTagWidth(text, start, end, paintLocal);
    }
}
