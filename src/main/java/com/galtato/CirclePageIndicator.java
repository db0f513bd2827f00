package com.galtato;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The masthead's page indicator; the saved screen only finds it and hides it.
 */
public class CirclePageIndicator extends View {

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
