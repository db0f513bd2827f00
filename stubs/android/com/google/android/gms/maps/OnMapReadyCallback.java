// Stand-in for com.google.android.gms:play-services-maps: not served for Robolectric (it needs the
// Google Play services app and a map renderer), so this is the callback getMapAsync delivers
// the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
