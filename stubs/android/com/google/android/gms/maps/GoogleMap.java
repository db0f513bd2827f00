// Stand-in for com.google.android.gms:play-services-maps: not served for Robolectric (it needs the
// Google Play services app and a map renderer), so this map only keeps a camera (target and
// zoom) over the placeholder view of SupportMapFragment and reports camera moves when laid out.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private CancelableCallback pending;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Moves the camera at once; the callback's onFinish runs on the main thread once the map view
     * has a size (after a layout pass if it has none yet). A newer animation cancels this one.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        target = update.target;
        zoom = update.zoom;
        CancelableCallback previous = pending;
        pending = callback;
        if (previous != null) previous.onCancel();
        View view = fragment.getView();
        if (callback == null || view == null) return;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            postFinish(callback);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b,
                                           int oldL, int oldT, int oldR, int oldB) {
                    if (v.getWidth() > 0 && v.getHeight() > 0) {
                        v.removeOnLayoutChangeListener(this);
                        postFinish(callback);
                    }
                }
            });
        }
    }

    private void postFinish(final CancelableCallback callback) {
        mainHandler.post(() -> {
            if (pending == callback) {
                pending = null;
                callback.onFinish();
            }
        });
    }

    /** A snapshot of the current camera and map view size (in dp). */
    public Projection getProjection() {
        View view = fragment.getView();
        if (view == null) return new Projection(target, zoom, 0, 0);
        float density = view.getResources().getDisplayMetrics().density;
        return new Projection(target, zoom, view.getWidth() / density, view.getHeight() / density);
    }
}
