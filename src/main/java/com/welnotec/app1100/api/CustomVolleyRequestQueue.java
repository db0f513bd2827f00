/*
 * Builds one Volley request queue and one image loader for the whole process on the first
 * getInstance call, and returns the same pair afterwards. Fetched bitmaps are kept in an in-memory
 * LRU cache keyed by URL.
 */
package com.welnotec.app1100.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue and image loader for the whole process, with a memory cache of bitmaps.
 */
public class CustomVolleyRequestQueue {

    private static CustomVolleyRequestQueue mInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private CustomVolleyRequestQueue(Context context) {
        // The application context is used, so the long-lived singleton holds no activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // With LruCache's default sizing each entry counts as 1, so up to 50 bitmaps are kept
            // and the least recently used is evicted first.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(50);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so that concurrent first calls still create a single instance; the context
     * matters only on that first call.
     */
    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomVolleyRequestQueue(context);
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
