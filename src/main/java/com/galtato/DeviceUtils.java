package com.galtato;

import android.content.Context;

public class DeviceUtils {

    /**
     * dp to whole pixels at the screen's density, e.g. 12dp at density 2.0 gives 24.
     */
    public static int getPixelValueFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
