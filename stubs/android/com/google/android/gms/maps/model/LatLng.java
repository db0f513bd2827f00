// Stand-in for com.google.android.gms:play-services-maps: not served for Robolectric, so this
// is a plain latitude/longitude pair (latitude clamped to [-90, 90], longitude wrapped into
// [-180, 180)).
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180
                ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
