// Stand-in for com.google.android.gms:play-services-maps: not served for Robolectric (it needs the
// Google Play services app and a map renderer), so this projection works out the visible
// region with Web Mercator from the camera target, the zoom and the map view's size in dp.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LAT = 85.05112878; // Web Mercator's latitude limit

    private final LatLng target;
    private final double zoom;
    private final double widthDp;
    private final double heightDp;

    Projection(LatLng target, double zoom, double widthDp, double heightDp) {
        this.target = target;
        this.zoom = zoom;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, zoom); // world size in dp at this zoom
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, target.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        double cx = (target.longitude + 180) / 360 * world;
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = toLatLng(cx - widthDp / 2, cy + heightDp / 2, world);
        LatLng northeast = toLatLng(cx + widthDp / 2, cy - heightDp / 2, world);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        double lng = x / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, lng);
    }
}
