/*
 * Covers the live tracking map built on the Baidu map SDK and the device chooser that feeds it.
 * The map tests check markers for chosen devices, the info window, map type, centring on the phone
 * and on a vehicle, navigation to the map app, polling through network failures, the follow line
 * and the geofence editor; the chooser test checks filtering and selection. openMap signs in,
 * waits for the home screen's three devices, opens grid cell 0 and waits for the first poll's
 * markers. Every map controller it builds is kept in maps, so closeMaps can destroy it after the
 * test and stop the poll timer. Overlays are found by their options class and markers by title,
 * and polls counts the tracking requests logged by the web-service client.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.mivirex.sdxbd.db.DeviceInfo;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

public class TrackingJobsTest extends AppTestCase {

    /**
     * Computed once when the class loads, and matched against the fix times the fixtures give for
     * the current day.
     */
    private static final String TODAY = LocalDate.now().toString();

    /**
     * Controllers to destroy after each test. A test that destroys one itself removes it first so
     * it is not destroyed twice.
     */
    private final List<ActivityController<?>> maps = new ArrayList<>();

    /** Ends the map's 10 s poll timer. */
    @After
    public void closeMaps() {
        for (ActivityController<?> c : maps) {
            // Takes each screen through the same pause, stop and destroy steps as when it is
            // closed.
            c.pause().stop().destroy();
        }
    }

    /** Signs zhangsan in, lets the home screen load the devices, opens grid cell 0 and waits for the first poll. */
    private ActivityController<TrackingViewActivity> openMap() {
        MainViewActivity home = start(MainViewActivity.class, login("zhangsan", "123456"));
        // Waiting for all three devices means the map starts with the full device list.
        waitFor(() -> app().getmDeviceInfo().size() == 3);
        ((GridView) home.findViewById(R.id.gridMenu)).performItemClick(null, 0, 0);
        // Built with setup from the intent the home screen actually sent, so the map gets the same
        // extras and lifecycle as when a user opens it.
        ActivityController<TrackingViewActivity> c = Robolectric.buildActivity(TrackingViewActivity.class,
                nextStarted(home, TrackingViewActivity.class)).setup();
        maps.add(c);
        // The car's marker appears only after the first poll has returned and been drawn.
        waitFor(() -> marker(c.get(), "京A12345") != null);
        return c;
    }

    private static MapView mapView(TrackingViewActivity map) {
        // The map lives in a fragment found by its tag.
        return ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentByTag("baidumap_fragment_location")).getMapView();
    }

    private static List<Overlay> overlays(TrackingViewActivity map, Class<? extends OverlayOptions> type) {
        // Matches on the options each overlay was built from, for example CircleOptions for
        // circles. The map's overlay order is kept, so the last match is the latest one added.
        return mapView(map).getMap().getOverlays().stream().filter(o -> type.isInstance(o.getOptions()))
                .collect(Collectors.toList());
    }

    private static Marker marker(TrackingViewActivity map, String title) {
        // Returns the first marker with that title, or null, which tests use to check that a
        // device is not drawn.
        for (Overlay o : mapView(map).getMap().getOverlays()) {
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) {
                return (Marker) o;
            }
        }
        return null;
    }

    /** Taps the marker now on the map; the info window follows through the handler. */
    private static void tap(TrackingViewActivity map, String title) {
        // The looper is run here so the caller sees the info window at once.
        mapView(map).getOverlayView(marker(map, title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Tracking requests sent so far. */
    private static long polls() {
        // The count rises on every poll attempt, even while the server is down, which lets a
        // failed poll be seen.
        return ShadowLog.getLogsForTag("HttpWebServicesPost").stream()
                .filter(l -> l.msg.startsWith("method=xbd_DeviceInfoGetTracking")).count();
    }

    private static void waitForToast(String text) {
        // Waits until the most recent toast has exactly this text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void liveMapShowsMarkersInfoWindowPhoneCarMapTypeNavigationAndFollowLine() {
        LocationManager lm = app().getSystemService(LocationManager.class);
        // GPS is enabled with a last known fix at 39.915, 116.404. This phone position is used by
        // the person marker, the navigation origin and the follow line.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(39.915);
        phone.setLongitude(116.404);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        ActivityController<TrackingViewActivity> c = openMap();
        TrackingViewActivity map = c.get();
        BaiduMap baidu = mapView(map).getMap();

        // the chosen (not expired) devices at their latest fix, icon by type and state
        Marker car = marker(map, "京A12345");
        Marker moto = marker(map, "京B54321");
        assertNull(marker(map, "京A00001"));
        DeviceInfo d101 = app().getCurrentDeviceInfo(101);
        // The car sits at device 101's map coordinates, with latitude from def_y and longitude
        // from def_x, while real_x travels in the marker's extras.
        assertEquals(TODAY + " 14:02:00", car.getExtraInfo().getString("location_time"));
        assertEquals("116.392182", car.getExtraInfo().getString("real_x"));
        assertAt(new LatLng(d101.getLastTrackingInfo().getDef_y(), d101.getLastTrackingInfo().getDef_x()),
                car.getPosition());
        assertEquals(R.drawable.nui0042, car.getIcon().getResourceId());
        assertEquals(R.drawable.motor_i0, moto.getIcon().getResourceId());

        // The map-type button toggles between satellite and normal.
        click(map, R.id.btnsetMapType);
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baidu.getMapType());
        click(map, R.id.btnsetMapType);
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, baidu.getMapType());

        LatLng phoneLatLng = new LatLng(39.915, 116.404);
        // Two presses still give one person marker at the phone's position and centre the map
        // there. The looper is run for the posted location work.
        click(map, R.id.btnPersonLocation);
        click(map, R.id.btnPersonLocation);
        shadowOf(Looper.getMainLooper()).idle();
        assertAt(phoneLatLng, marker(map, "person").getPosition());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size()); // one listener, however many presses
        assertAt(phoneLatLng, baidu.getMapStatus().target);
        click(map, R.id.btnCarLocation);
        assertAt(moto.getPosition(), baidu.getMapStatus().target); // the last device drawn

        tap(map, "京A12345");
        // The window shows the plate in brackets, the fix time, speed, heading, ACC state and the
        // address.
        View window = baidu.getInfoWindow().getView();
        assertEquals("[ 京A12345 ]", text(window, R.id.itemText));
        assertEquals("时间:" + TODAY + " 14:02:00", text(window, R.id.itemInfoTime));
        assertEquals("速度: 0   方向: 305   ACC 关", text(window, R.id.itemInfoSpeedAndDia));
        assertEquals("北京市朝阳区东四环中路", text(window, R.id.itemInfoStatus));

        // navigation: a toast without the map app, the intent with it
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnsetMapNavi).getVisibility());
        click(map, R.id.btnsetMapNavi);
        assertEquals("很抱歉，如要使用该功能，请先安装百度地图客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
        // Installing a package under the map app's name is enough for the second press to start an
        // intent for that package.
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        shadowOf(app().getPackageManager()).installPackage(baiduMap);
        click(map, R.id.btnsetMapNavi);
        Intent navi = shadowOf(map).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", navi.getPackage());
        LatLng dest = marker(map, "京A12345").getPosition();
        // The intent data carries origin and destination as latlng pairs, each ending in '|': the
        // phone position as origin and the car marker's position as destination. The data string
        // is the assertion message, so a failure shows it.
        assertTrue(navi.getDataString(), navi.getDataString().contains("origin=latlng:39.915,116.404|")
                && navi.getDataString().contains("destination=latlng:" + dest.latitude + "," + dest.longitude + "|"));

        // a poll that fails on the network does not stop the polling
        long polls = polls();
        // Polls continue while the server is down: the count of logged tracking requests must grow
        // past the value taken before.
        serverDown();
        waitFor(() -> polls() > polls);
        serverUp();

        // follow: the next poll draws the line from the vehicle to the phone and the distance
        window.findViewById(R.id.btnTracking).performClick();
        // The first polyline runs from the car marker to the phone.
        waitFor(() -> !overlays(map, PolylineOptions.class).isEmpty());
        List<LatLng> line = ((PolylineOptions) overlays(map, PolylineOptions.class).get(0).getOptions()).getPoints();
        assertEquals(Arrays.asList(marker(map, "京A12345").getPosition().toString(), phoneLatLng.toString()),
                Arrays.asList(line.get(0).toString(), line.get(1).toString()));
        // The label gives the distance in kilometres with two decimals. For example, 1234 m
        // becomes 1.234 and is shown as "1.23".
        String km = new DecimalFormat("#.00").format(DistanceUtil.getDistance(line.get(0), line.get(1)) / 1000);
        assertEquals("相距" + km + "公里", ((TextOptions) overlays(map, TextOptions.class).get(0).getOptions()).getText());

        // Removed from maps so closeMaps does not destroy it again. After the destroy, no location
        // listener remains.
        maps.remove(c);
        c.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty()); // leaving the map ends the updates
    }

    @Test
    public void geofenceIsDrawnResizedSavedShownOnTheMarkerAndDeleted() throws Exception {
        TrackingViewActivity map = openMap().get();
        tap(map, "京A12345");
        Marker car = marker(map, "京A12345");
        // The circle button closes the info window, shows the radius controls and adds a draft
        // circle of 100 m around the car.
        click(map, R.id.btnsetMapCircle);
        assertNull(mapView(map).getMap().getInfoWindow());
        assertEquals(View.VISIBLE, map.findViewById(R.id.zoomControls12).getVisibility());
        assertAt(car.getPosition(), draft(map).getCenter());
        assertEquals(100, draft(map).getRadius());

        // The radius moves in 30 m steps and is held between 30 and 500. One zoom-out gives 130.
        // Five zoom-ins go to 100, 70 and 40, then stop at 30. Sixteen zoom-outs from 30 would
        // reach 510 but stop at 500, and one zoom-in leaves 470.
        click(map, R.id.btnsetZoomOut);
        assertEquals(130, draft(map).getRadius());
        for (int i = 0; i < 5; i++) {
            click(map, R.id.btnsetZoomIn);
        }
        assertEquals(30, draft(map).getRadius());
        for (int i = 0; i < 16; i++) {
            click(map, R.id.btnsetZoomOut);
        }
        assertEquals(500, draft(map).getRadius());
        click(map, R.id.btnsetZoomIn);
        // The radius label shows the current value with the 米 suffix.
        assertEquals("470米", text(map.getWindow().getDecorView(), R.id.txtRiadus));

        // a reply without errmsg is shown as an error; the circle is drawn again
        stub.rawReplies.put("xbd_AreaInfoCreateCircle2", "{}");
        click(map, R.id.btnSetGeofence2);
        waitForToast("org.json.JSONException: No value for errmsg");
        stub.rawReplies.clear();
        tap(map, "京A12345");
        click(map, R.id.btnsetMapCircle);

        // Kept so the test can check, after the delete, that only this draft circle remains.
        Overlay draftCircle = last(overlays(map, CircleOptions.class));
        // Saving hides the radius controls and adds a geofences.txt row keyed by device 101 in
        // column 2.
        click(map, R.id.btnSetGeofence2);
        waitForToast("设置电子围栏成功");
        assertEquals(View.GONE, map.findViewById(R.id.zoomControls12).getVisibility());
        // the stored circle: the device's GPS point (longitude first) and the marker's map point
        String[] fence = record("geofences.txt", 2, "101");
        // Fields 1 to 5 hold "1", the device id, the address, and the device's longitude and
        // latitude as received. Fields 6 and 7 hold the map longitude and latitude, and field 8
        // holds the radius in metres.
        assertEquals(Arrays.asList("1", "101", "北京市朝阳区东四环中路", "116.392182", "39.647503"),
                Arrays.asList(fence).subList(1, 6));
        assertAt(car.getPosition(), new LatLng(Double.parseDouble(fence[7]), Double.parseDouble(fence[6])));
        assertEquals("470", fence[8]);

        // After saving, tapping the car shows the fence: a text overlay with the address and
        // radius, and a 470 m circle at the car.
        tap(map, "京A12345");
        waitFor(() -> !overlays(map, TextOptions.class).isEmpty());
        assertEquals("北京市朝阳区东四环中路 470.0米",
                ((TextOptions) overlays(map, TextOptions.class).get(0).getOptions()).getText());
        CircleOptions saved = (CircleOptions) last(overlays(map, CircleOptions.class)).getOptions();
        assertAt(car.getPosition(), saved.getCenter());
        assertEquals(470, saved.getRadius());

        // The clear button asks for confirmation, and the positive button deletes the fence.
        mapView(map).getMap().getInfoWindow().getView().findViewById(R.id.btnClearGeoFence).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除电子围栏成功");
        assertTrue(overlays(map, TextOptions.class).isEmpty());
        for (Overlay circle : overlays(map, CircleOptions.class)) {
            assertTrue(circle == draftCircle); // the draft stays until the next poll clears the map
        }
        // The stored row is gone, so record finds nothing.
        assertNull(record("geofences.txt", 2, "101"));
    }

    /** The draft circle (the last circle added). */
    private static CircleOptions draft(TrackingViewActivity map) {
        return (CircleOptions) last(overlays(map, CircleOptions.class)).getOptions();
    }

    private static Overlay last(List<Overlay> overlays) {
        // An empty list makes the index -1, and get then throws IndexOutOfBoundsException.
        return overlays.get(overlays.size() - 1);
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // Compares string forms, so the coordinates must match exactly as LatLng prints them, with
        // no tolerance.
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    public void deviceChoiceFiltersSearchesSelectsRefreshesAndReachesTheMap() {
        ActivityController<TrackingViewActivity> c = openMap();
        TrackingViewActivity map = c.get();
        // The top-right button opens the chooser. The map is paused by hand because the test's
        // controller, not the system, drives its lifecycle.
        click(map, R.id.btTopRight);
        Intent next = nextStarted(map, DeviceChooseViewActivity.class);
        c.pause();
        DeviceChooseViewActivity choose = start(DeviceChooseViewActivity.class, next);
        ListView rows = choose.findViewById(R.id.lvDevices);
        View top = choose.getWindow().getDecorView();
        // the first visit clears the home screen's choice
        assertEquals(Arrays.asList(false, false, false), selected());
        // Three devices: one online and two offline.
        assertEquals("3/1/2", text(top, R.id.lblTotalNumber) + "/" + text(top, R.id.lblOnlineNumber) + "/"
                + text(top, R.id.lblOfflineNumber));

        // The online and offline tabs filter the list. The looper is run so the filtered list is
        // in place before it is read.
        click(choose, R.id.lltOnlineNumber);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("京A12345"), plates(rows));
        click(choose, R.id.lltOfflineNumber);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("京B54321", "京A00001"), plates(rows));
        click(choose, R.id.lltTotalNumber);
        // A keyword search over the whole list leaves only the second device, and clearing the
        // keyword brings back all three rows.
        type(choose, R.id.edtKeyword, "雅迪");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("京B54321"), plates(rows));
        type(choose, R.id.edtKeyword, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows.getAdapter().getCount());

        // Clicks toggle selection. Row 1 becomes selected, and the expired row 2 is refused with a
        // toast and stays unselected. Select-all selects the other two, and clicking row 0 again
        // clears it.
        rows.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(false, true, false), selected());
        rows.performItemClick(null, 2, 2);
        assertEquals("你的设备服务日期已到期，暂时不能提供服务。如有问题请与提供商进行联系", ShadowToast.getTextOfLatestToast());
        click(choose, R.id.btTopAllSelect);
        assertEquals(Arrays.asList(true, true, false), selected());
        rows.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(false, true, false), selected());

        // a malformed reply is dropped; a row with an empty number (no fix yet) keeps the rows before it
        stub.rawReplies.put("xbd_DeviceInfoGetTracking", "{DeviceTrackingViewGet}");
        // A new log line from the tracking task shows the malformed reply was handled before the
        // next reply is set.
        int replies = ShadowLog.getLogsForTag("LoadDeviceTrackDataTask").size();
        click(choose, R.id.btTopRight);
        waitFor(() -> ShadowLog.getLogsForTag("LoadDeviceTrackDataTask").size() > replies);
        // Device 102 now reports online, which raises the online count to two. The row for 103 has
        // an empty location_time.
        stub.rawReplies.put("xbd_DeviceInfoGetTracking", "{\"table\":\"DeviceTrackingViewGet\",\"errmsg\":\"\","
                + "\"total\":2,\"rows\":[{\"deviceid\":\"102\",\"location_time\":\"\",\"real_x\":\"0\",\"real_y\":\"0\","
                + "\"def_x\":\"0\",\"def_y\":\"0\",\"speed\":\"0\",\"dirction\":\"0\",\"status\":\"\",\"is_online\":\"1\","
                + "\"location\":\"\"},{\"deviceid\":\"103\",\"location_time\":\"\",\"real_x\":\"\"}]}");
        click(choose, R.id.btTopRight);
        waitFor(() -> text(top, R.id.lblOnlineNumber).equals("2"));
        stub.rawReplies.clear();

        // refresh asks for every device, the expired one too
        assertEquals("", app().getCurrentDeviceInfo(103).getLastTrackingInfo().getLocation_time());
        click(choose, R.id.btTopRight);
        waitFor(() -> !app().getCurrentDeviceInfo(103).getLastTrackingInfo().getLocation_time().isEmpty());
        assertEquals(LocalDate.now().minusDays(12) + " 10:24:00",
                app().getCurrentDeviceInfo(103).getLastTrackingInfo().getLocation_time());

        // back on the map, the next poll asks for the chosen device only, and only it is drawn
        click(choose, R.id.btTopReturn);
        // Returning finishes the chooser, and resuming the map leaves only device 102 in the
        // chosen ids.
        assertTrue(choose.isFinishing());
        c.resume();
        assertEquals(Arrays.asList("102"), app().getDeivceIDs());
        waitFor(() -> marker(map, "京A12345") == null);
        assertNotNull(marker(map, "京B54321"));
    }

    private static List<Boolean> selected() {
        // Selection flags in the order of the application's device list.
        return app().getmDeviceInfo().stream().map(DeviceInfo::isbSelect).collect(Collectors.toList());
    }

    private static List<String> plates(ListView rows) {
        // Plates of the adapter's current rows, which after a filter are only the matching
        // devices.
        return IntStream.range(0, rows.getAdapter().getCount())
                .mapToObj(i -> ((DeviceInfo) rows.getAdapter().getItem(i)).getLicenseplate()).collect(Collectors.toList());
    }
}
