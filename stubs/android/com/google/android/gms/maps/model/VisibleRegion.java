// Stand-in for com.google.android.gms:play-services-maps: not served for Robolectric, so the
// visible region carries only its bounds.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
