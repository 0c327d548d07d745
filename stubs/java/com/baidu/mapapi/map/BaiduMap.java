// Stand-in for the Baidu map SDK map controller (com.baidu.mapapi.map.BaiduMap), whose Android
// library needs native code and does not run on the JVM. Keeps the overlays (in the order added),
// the info window, the map status (centre/zoom/overlook) and the map type; its MapView shows them.
// A click on a marker's view goes to the OnMarkerClickListener. Status changes apply at once (no
// animation). Marker changes and status changes may come from any thread.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        // Returns true when the click was handled.
        boolean onMarkerClick(Marker marker);
    }

    // Status of a map made without a starting status.
    private static final MapStatus DEFAULT_STATUS = new MapStatus(new LatLng(0, 0), 12, 0);

    private final MapView view;
    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private volatile MapStatus status;
    private volatile int mapType = MAP_TYPE_NORMAL;
    private volatile InfoWindow infoWindow;
    private volatile OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view, BaiduMapOptions options) {
        this.view = view;
        MapStatus start = options != null ? options.getMapStatus() : null;
        status = start != null ? start.over(DEFAULT_STATUS) : DEFAULT_STATUS;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        view.refresh();
        return overlay;
    }

    // Takes every overlay and the info window off the map.
    public void clear() {
        overlays.clear();
        infoWindow = null;
        view.refresh();
    }

    void removeOverlay(Overlay overlay) {
        if (overlays.remove(overlay)) {
            view.refresh();
        }
    }

    void overlayChanged() {
        view.refresh();
    }

    // The overlays on the map now, in the order they were added.
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    // Shows the window's view on the map, in place of any window shown before.
    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
        view.refresh();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        view.refresh();
    }

    // The info window shown now, or null.
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        view.refresh();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.refresh();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // Called when the view of a marker on this map is clicked.
    void markerClicked(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        if (listener != null && overlays.contains(marker)) {
            listener.onMarkerClick(marker);
        }
    }
}
