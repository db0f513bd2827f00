// Stand-in for com.google.android.gms:play-services-maps: not served for Robolectric (it needs the
// Google Play services app and a map renderer), so a camera update is just a target and a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
