// Stand-in for com.felipecsl:gifimageview: not served, so this ImageView shows the GIF's first
// frame (decoded by BitmapFactory) and only keeps a running flag instead of animating frames.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private byte[] bytes;
    private boolean animating;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the GIF's bytes and shows its frame; undecodable bytes leave the image as it was. */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        Bitmap frame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame != null) setImageBitmap(frame);
    }

    public void startAnimation() {
        animating = true;
    }

    public void stopAnimation() {
        animating = false;
    }
}
