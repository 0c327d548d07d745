// Stand-in for the Baidu map SDK map view (com.baidu.mapapi.map.MapView), whose Android library
// needs native code and does not run on the JVM. A plain ViewGroup that draws its BaiduMap with a
// Web-Mercator projection of the map status (centre and zoom; the overlook tilt is not drawn):
// the background colour shows the map type, polylines and circles are drawn on the canvas, each
// marker is a child ImageView (its icon; tag = the Marker; content description = its title) whose
// click goes to the map's OnMarkerClickListener, each text overlay is a child TextView, and the
// shown InfoWindow's view is a child on top. Changes made off the main thread are shown once the
// main looper runs.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapView extends ViewGroup {

    private static final int NORMAL_BACKGROUND = 0xFFF2EFE9;
    private static final int SATELLITE_BACKGROUND = 0xFF2F4F3A;
    private static final double TILE_SIZE = 256;
    private static final double EARTH_CIRCUMFERENCE_METRES = 2 * Math.PI * 6378137.0;

    private final BaiduMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Child views by what they show: a Marker, a text Overlay or an InfoWindow.
    private final Map<Object, View> childViews = new IdentityHashMap<Object, View>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            sync();
        }
    };

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        setWillNotDraw(false);
        map = new BaiduMap(this, options);
    }

    public BaiduMap getMap() {
        return map;
    }

    // The map keeps no native resources, so there is nothing to pause or resume.
    public void onPause() {
    }

    public void onResume() {
    }

    // The child view showing a marker or text overlay, or null if the overlay is not on the map.
    public View getOverlayView(Overlay overlay) {
        return childViews.get(overlay);
    }

    void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sync();
        } else {
            mainHandler.post(syncRunnable);
        }
    }

    // Brings the child views in line with the map's overlays and info window.
    private void sync() {
        List<Object> wanted = new ArrayList<Object>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker || overlay.getOptions() instanceof TextOptions) {
                wanted.add(overlay);
            }
        }
        InfoWindow infoWindow = map.getInfoWindow();
        if (infoWindow != null && infoWindow.getView() != null) {
            wanted.add(infoWindow);
        }

        Iterator<Map.Entry<Object, View>> it = childViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, View> entry = it.next();
            if (!containsSame(wanted, entry.getKey())) {
                removeView(entry.getValue());
                it.remove();
            }
        }
        for (Object key : wanted) {
            View child = childViews.get(key);
            if (child == null) {
                child = newChild(key);
                ViewParent parent = child.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(child);
                }
                childViews.put(key, child);
                addView(child);
            }
            if (key instanceof Marker) {
                Marker marker = (Marker) key;
                child.setRotation(-marker.getRotate());
                child.setContentDescription(marker.getTitle());
            }
        }
        if (infoWindow != null && childViews.containsKey(infoWindow)) {
            childViews.get(infoWindow).bringToFront();
        }
        requestLayout();
        invalidate();
    }

    private static boolean containsSame(List<Object> list, Object item) {
        for (Object o : list) {
            if (o == item) {
                return true;
            }
        }
        return false;
    }

    private View newChild(Object key) {
        if (key instanceof Marker) {
            final Marker marker = (Marker) key;
            ImageView image = new ImageView(getContext());
            if (marker.getIcon() != null) {
                image.setImageResource(marker.getIcon().getResourceId());
            }
            image.setTag(marker);
            image.setClickable(true);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.markerClicked(marker);
                }
            });
            return image;
        }
        if (key instanceof InfoWindow) {
            return ((InfoWindow) key).getView();
        }
        TextOptions options = (TextOptions) ((Overlay) key).getOptions();
        TextView text = new TextView(getContext());
        text.setText(options.getText());
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, options.getFontSize());
        text.setTextColor(options.getFontColor());
        text.setBackgroundColor(options.getBgColor());
        text.setRotation(-options.getRotate());
        text.setTag(key);
        return text;
    }

    // Screen position of a point under the current map status.
    private PointF toScreen(LatLng point, MapStatus status, double scale) {
        LatLng centre = status.target;
        float x = (float) (worldX(point.longitude, scale) - worldX(centre.longitude, scale)) + getWidth() / 2f;
        float y = (float) (worldY(point.latitude, scale) - worldY(centre.latitude, scale)) + getHeight() / 2f;
        return new PointF(x, y);
    }

    private static double worldX(double longitude, double scale) {
        return (longitude + 180.0) / 360.0 * scale;
    }

    private static double worldY(double latitude, double scale) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }

    // Pixels across the whole world at the status's zoom level.
    private static double worldScale(MapStatus status) {
        return TILE_SIZE * Math.pow(2, status.zoom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        MapStatus status = map.getMapStatus();
        double scale = worldScale(status);
        for (Map.Entry<Object, View> entry : childViews.entrySet()) {
            Object key = entry.getKey();
            View child = entry.getValue();
            LatLng position;
            float anchorX = 0.5f;
            float anchorY = 0.5f;
            int yOffset = 0;
            if (key instanceof Marker) {
                Marker marker = (Marker) key;
                position = marker.getPosition();
                anchorX = marker.anchorX;
                anchorY = marker.anchorY;
            } else if (key instanceof InfoWindow) {
                InfoWindow infoWindow = (InfoWindow) key;
                position = infoWindow.getPosition();
                anchorY = 1.0f;
                yOffset = infoWindow.getYOffset();
            } else {
                position = ((TextOptions) ((Overlay) key).getOptions()).getPosition();
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = 0;
            int top = 0;
            if (position != null) {
                PointF p = toScreen(position, status, scale);
                left = Math.round(p.x - anchorX * w);
                top = Math.round(p.y - anchorY * h) + yOffset;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE
                ? SATELLITE_BACKGROUND : NORMAL_BACKGROUND);
        MapStatus status = map.getMapStatus();
        double scale = worldScale(status);
        for (Overlay overlay : map.getOverlays()) {
            OverlayOptions options = overlay.getOptions();
            if (options instanceof PolylineOptions) {
                drawPolyline(canvas, (PolylineOptions) options, status, scale);
            } else if (options instanceof CircleOptions) {
                drawCircle(canvas, (CircleOptions) options, status, scale);
            }
        }
    }

    private void drawPolyline(Canvas canvas, PolylineOptions options, MapStatus status, double scale) {
        List<LatLng> points = options.getPoints();
        if (!options.isVisible() || points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = toScreen(points.get(i), status, scale);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.getWidth());
        paint.setColor(options.getColor());
        canvas.drawPath(path, paint);
    }

    private void drawCircle(Canvas canvas, CircleOptions options, MapStatus status, double scale) {
        LatLng center = options.getCenter();
        if (center == null) {
            return;
        }
        PointF p = toScreen(center, status, scale);
        // Metres per pixel shrink with the cosine of the latitude in this projection.
        double metresPerPixel = EARTH_CIRCUMFERENCE_METRES * Math.cos(Math.toRadians(center.latitude)) / scale;
        float radius = (float) (options.getRadius() / metresPerPixel);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.getFillColor());
        canvas.drawCircle(p.x, p.y, radius, paint);
        Stroke stroke = options.getStroke();
        if (stroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke.strokeWidth);
            paint.setColor(stroke.color);
            canvas.drawCircle(p.x, p.y, radius, paint);
        }
    }
}
