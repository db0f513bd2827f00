package com.welnotec.app1100;

import android.app.Application;
import android.content.Context;

/**
 * The Application; Storage and the adapters reach the application context through it.
 */
public class App extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
