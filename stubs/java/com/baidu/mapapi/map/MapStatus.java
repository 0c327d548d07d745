// Stand-in for the Baidu map SDK camera state (com.baidu.mapapi.map.MapStatus), whose Android
// library does not run on the JVM. Holds the centre, zoom level and overlook (tilt) of a map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

    // Centre of the map; null in a status built without target().
    public final LatLng target;
    // Zoom level; NaN in a status built without zoom().
    public final float zoom;
    // Overlook (tilt) in degrees; NaN in a status built without overlook().
    public final float overlook;

    MapStatus(LatLng target, float zoom, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
    }

    // The values this status sets, with the unset ones taken from base.
    MapStatus over(MapStatus base) {
        return new MapStatus(target != null ? target : base.target,
                Float.isNaN(zoom) ? base.zoom : zoom,
                Float.isNaN(overlook) ? base.overlook : overlook);
    }

    @Override
    public String toString() {
        return "MapStatus(target=" + target + ", zoom=" + zoom + ", overlook=" + overlook + ")";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;
        private float overlook = Float.NaN;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, overlook);
        }
    }
}
