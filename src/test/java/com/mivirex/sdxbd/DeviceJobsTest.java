/*
 * Drives the device screens in Robolectric against the stub web service. Each test signs in
 * through the login screen and opens screens from the intents the app really starts. It types into
 * fields and presses buttons, then idles the main looper until the background reply is shown and
 * checks rows, labels or toasts. The device list is reached through the home screen's grid, which
 * loads the signed-in user's devices into the app. Later checks read those devices through app(),
 * or call the web service directly to see what a save stored.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DeviceJobsTest extends AppTestCase {

    /** Signs in, lets the home screen load the devices and opens its grid cell 1, the device list. */
    private static ActivityController<DeviceManagerViewActivity> openDeviceList(String user, String password) {
        // login hands back the intent the login screen started, so the home screen is built from
        // that same intent, extras and all, rather than a fresh one.
        MainViewActivity home = start(MainViewActivity.class, login(user, password));
        // Waiting until the total label no longer reads "0" makes sure the device reply has been
        // shown before the grid is used.
        waitFor(() -> !text(home, R.id.lblTotalNumber).equals("0"));
        GridView grid = home.findViewById(R.id.gridMenu);
        // performItemClick with a null view still calls the grid's item listener for position 1
        // and id 1, as a tap on that cell would.
        grid.performItemClick(null, 1, 1);
        // setup() takes the list through create, start and resume, so its first load is under way
        // when the controller is returned; callers keep the controller to pause and resume it
        // later.
        return Robolectric.buildActivity(DeviceManagerViewActivity.class,
                nextStarted(home, DeviceManagerViewActivity.class)).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the device list showing the given device, drawn by the list's adapter. */
    private static View row(DeviceManagerViewActivity list, int deviceid) {
        ListView rows = list.findViewById(R.id.lvDevices);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on the item's deviceid rather than its position, so the lookup holds
            // whatever filter or order the list has at the moment.
            if (((DeviceInfo) adapter.getItem(i)).getDeviceid() == deviceid) {
                // With no view to recycle, getView inflates a new row from the adapter's current
                // data; a device filtered out of the list gives null.
                return adapter.getView(i, null, rows);
            }
        }
        return null;
    }

    private static int rowCount(DeviceManagerViewActivity list) {
        return ((ListView) list.findViewById(R.id.lvDevices)).getAdapter().getCount();
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so the wait ends as soon as the looper has shown a
        // toast with exactly this text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deviceListFiltersSearchesRefreshesAndOpensInfoOrRenewPage() {
        // This account has three devices: one online and two offline, and device 103 is drawn with
        // the red expired label.
        DeviceManagerViewActivity list = openDeviceList("zhangsan", "123456").get();
        assertEquals("3", text(list, R.id.lblTotalNumber));
        assertEquals("1", text(list, R.id.lblOnlineNumber));
        assertEquals("2", text(list, R.id.lblOfflineNumber));
        View expired = row(list, 103);
        assertEquals("京A00001", text(expired, R.id.itemDeviceName));
        assertEquals("设备已过期", text(expired, R.id.itemDeviceExpired));
        assertEquals(Color.RED, ((TextView) expired.findViewById(R.id.itemDeviceExpired)).getCurrentTextColor());

        // Each counter tile filters the rows. Online leaves just 101 and offline leaves the other
        // two; the waits let each filter run through the looper.
        click(list, R.id.lltOnlineNumber);
        waitFor(() -> rowCount(list) == 1 && row(list, 101) != null);
        click(list, R.id.lltOfflineNumber);
        waitFor(() -> rowCount(list) == 2 && row(list, 101) == null);
        // The total tile lifts the filter first, so the keyword narrows all three devices down to
        // 103 alone; clearing the keyword brings all three back.
        click(list, R.id.lltTotalNumber);
        type(list, R.id.edtKeyword, "a0000");
        waitFor(() -> rowCount(list) == 1 && row(list, 103) != null);
        type(list, R.id.edtKeyword, "");
        waitFor(() -> rowCount(list) == 3);

        // The refresh loads tracking data. Row 101's expiry label being filled marks its arrival,
        // after which the speed and address lines carry the tracked values.
        click(list, R.id.btTopRefresh);
        waitFor(() -> text(row(list, 101), R.id.itemDeviceExpired).length() > 0);
        View car = row(list, 101);
        assertEquals("京A12345", text(car, R.id.itemDeviceName));
        assertTrue(text(car, R.id.itemDeviceDetail).startsWith("速度:"));
        assertTrue(text(car, R.id.itemDeviceAddress).startsWith("位置:北京市"));
        assertEquals(View.GONE, car.findViewById(R.id.itemExpiredTimes).getVisibility());

        // Position 0 is device 101 and position 2 the expired 103. A live device opens its info
        // page and an expired one the renewal page, each as a URL in the intent's data.
        ListView rows = list.findViewById(R.id.lvDevices);
        rows.performItemClick(null, 0, 0);
        assertTrue(shadowOf(list).getNextStartedActivity().getDataString().contains("userInfo.html?deviceid=101"));
        rows.performItemClick(null, 2, 2);
        assertTrue(shadowOf(list).getNextStartedActivity().getDataString().contains("pay.html?deviceid=103"));
    }

    @Test
    public void addBindsAFreeDeviceNumberAndTellsWhyOthersFail() {
        // The list stays open so that a later pause and resume can show whether the reload picks
        // up the newly bound device.
        ActivityController<DeviceManagerViewActivity> list = openDeviceList("lisi01", "888888");
        DeviceAddViewActivity add = start(DeviceAddViewActivity.class);
        // An empty number is refused at once, with no request, so this toast is checked without
        // waiting.
        click(add, R.id.btnSave);
        assertEquals("请输入设备编号", ShadowToast.getTextOfLatestToast());
        // A number the stub does not know gets the server's error message added to the failure
        // toast.
        type(add, R.id.edtDeviceno, "868120000000999");
        click(add, R.id.btnSave);
        waitForToast("添加失败,错误信息:device not found");

        type(add, R.id.edtDeviceno, "868120000000108");
        click(add, R.id.btnSave);
        waitForToast("添加成功");
        assertTrue(add.isFinishing());
        // Pausing and resuming the list makes it load again, as returning to it would, and the
        // bound device 108 then appears with its plate.
        list.pause().resume();
        waitFor(() -> row(list.get(), 108) != null);
        assertEquals("京E80808", text(row(list.get(), 108), R.id.itemDeviceName));
    }

    @Test
    public void createChecksItsFieldsAndSavesTheDeviceForTheUserOrTheManager() {
        // Only the sign-in matters here, not the screen it opens. The two halves of the test save
        // under different accounts and read them back with different calls.
        login("lisi01", "888888");
        DeviceCreateViewActivity create = start(DeviceCreateViewActivity.class);
        Spinner types = create.findViewById(R.id.sprDeviceType);
        // The type spinner is filled by a web request, so the wait is for its five entries.
        // Choosing entry 1 copies that type's name, TK103, into the type text field.
        waitFor(() -> types.getAdapter().getCount() == 5);
        assertEquals("GT06", types.getAdapter().getItem(0));
        types.setSelection(1);
        waitFor(() -> text(create, R.id.edtDeviceType).equals("TK103"));

        type(create, R.id.edtDeviceno, "868120000000201");
        type(create, R.id.edtSimcard, "1390000020");
        type(create, R.id.edtLisenseplate, "京F1234");
        // The checks run in field order. The first save has a ten-digit SIM and is refused before
        // the plate is looked at. The second has an 11-digit SIM and the five-character plate
        // 京F123, which fails the six-character minimum. 京F12345 then passes.
        click(create, R.id.btnSave);
        assertEquals("请输入11位或13位SIM卡号", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edtSimcard, "13900000201");
        type(create, R.id.edtLisenseplate, "京F123");
        click(create, R.id.btnSave);
        assertEquals("请输入车牌号码（至少6位）", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edtLisenseplate, "京F12345");
        click(create, R.id.btnSave);
        waitForToast("创建成功");
        assertTrue(create.isFinishing());
        // The save is checked by calling the web service directly rather than through a screen.
        String mine = HttpWebServicesPost.GetFromWsData("xbd_DeviceInfoGetData", "2$3");
        // deviceno must be followed straight by snno, so this also pins where the number sits in
        // the stored record.
        assertTrue(mine.contains("\"deviceno\":\"868120000000201\",\"snno\""));
        assertTrue(mine.contains("\"licenseplate\":\"京F12345\""));

        // A manager account saves through the same screen. Its type field ends up holding GT06,
        // the first entry, without any spinner choice, and a 13-digit SIM is accepted.
        login("admin01", "admin123");
        DeviceCreateViewActivity create2 = start(DeviceCreateViewActivity.class);
        type(create2, R.id.edtDeviceno, "868120000000202");
        type(create2, R.id.edtSimcard, "1390000020200");
        waitFor(() -> text(create2, R.id.edtDeviceType).equals("GT06"));
        type(create2, R.id.edtLisenseplate, "京F22222");
        click(create2, R.id.btnSave);
        waitFor(create2::isFinishing);
        // The manager's new device is looked for with the admin data call rather than the user
        // one.
        assertTrue(HttpWebServicesPost.GetFromWsData("xbd_DeviceInfoGetDataAdmin", "3$1").contains("868120000000202"));
    }

    @Test
    public void editShowsTheDeviceAndTheNextListLoadShowsTheSavedChanges() {
        ActivityController<DeviceManagerViewActivity> list = openDeviceList("lisi01", "888888");
        Bundle device = new Bundle();
        device.putInt("deviceid", 104);
        // The edit screen is given only a Bundle holding the deviceid, under "deviceinfo". The
        // fields it shows come from the devices the list loaded into the app.
        DeviceUpdateViewActivity edit = start(DeviceUpdateViewActivity.class,
                new Intent(app(), DeviceUpdateViewActivity.class).putExtra("deviceinfo", device));
        assertEquals("868120000000104", text(edit, R.id.edtDeviceno));
        assertEquals("13900000104", text(edit, R.id.edtSimcard));
        assertEquals("京D66666", text(edit, R.id.edtLisenseplate));
        assertEquals("本田雅阁", text(edit, R.id.edtBrand));
        assertEquals("灰色", text(edit, R.id.edtBodycolor));
        Spinner types = edit.findViewById(R.id.sprDeviceType);
        // Once the five types have loaded, the device's stored type TK103 is expected to be
        // preselected.
        waitFor(() -> types.getAdapter().getCount() == 5);
        assertEquals("TK103", types.getSelectedItem());

        type(edit, R.id.edtLisenseplate, "京D88888");
        type(edit, R.id.edtBrand, "本田思域");
        ((Spinner) edit.findViewById(R.id.sprBodyColor)).setSelection(1);
        // Picking body colour entry 1 writes its name into the colour text field. Subordinate-type
        // entry 1 is then saved as "2", as the checks after the reload expect.
        waitFor(() -> text(edit, R.id.edtBodycolor).equals("黑色"));
        ((Spinner) edit.findViewById(R.id.sprSubordinate_type)).setSelection(1);
        click(edit, R.id.btnSave);
        waitForToast("修改成功");
        assertTrue(edit.isFinishing());

        // Resuming the list reloads it from the server, so both the row and the app's copy of 104
        // must show the saved plate, brand, colour and subordinate type.
        list.pause().resume();
        waitFor(() -> text(row(list.get(), 104), R.id.itemDeviceName).equals("京D88888"));
        DeviceInfo saved = app().getCurrentDeviceInfo(104);
        assertEquals("本田思域", saved.getBrand());
        assertEquals("黑色", saved.getBody_color());
        assertEquals("2", saved.getSubordinate_type());
        assertEquals("20天到期", text(row(list.get(), 104), R.id.itemExpiredTimes));
    }

    @Test
    public void editKeepsAStoredBodyColourThatIsNotListed() {
        openDeviceList("lisi01", "888888");
        // Only the app's copy of device 104 is changed, to a colour the spinner does not list. The
        // edit screen must still show that colour in the text field.
        app().getCurrentDeviceInfo(104).setBody_color("银色");
        Bundle device = new Bundle();
        device.putInt("deviceid", 104);
        DeviceUpdateViewActivity edit = start(DeviceUpdateViewActivity.class,
                new Intent(app(), DeviceUpdateViewActivity.class).putExtra("deviceinfo", device));
        Spinner types = edit.findViewById(R.id.sprDeviceType);
        // Waiting for the type list means the screen's background load has run, so any overwrite
        // of the colour field would already have happened.
        waitFor(() -> types.getAdapter().getCount() == 5);
        assertEquals("银色", text(edit, R.id.edtBodycolor));
    }

    @Test
    public void malformedRepliesShowAFailureAndCrashNoDeviceScreen() {
        ActivityController<DeviceManagerViewActivity> list = openDeviceList("lisi01", "888888");
        // Each raw reply replaces the stub's answer for that call with a body lacking the data the
        // app reads, or with text that is not JSON; serverUp clears them after the test.
        stub.rawReplies.put("xbd_DeviceInfoGetData", "{\"table\":\"DeviceInfoViewGet\"}");
        stub.rawReplies.put("xbd_DeviceInfoGetTracking", "DeviceTrackingViewGet {}");
        stub.rawReplies.put("xbd_SysDeviceTypeGet", "{\"table\":\"SysDeviceTypeViewGet\"}");
        stub.rawReplies.put("xbd_DeviceInfoCreate", "DeviceInfoViewCreate {}");
        stub.rawReplies.put("xbd_DeviceInfoAdd", "{\"table\":\"DeviceInfoViewAdd\"}");
        // The reload and the refresh both meet the broken replies, and the test goes on only if
        // the list survives them.
        list.pause().resume();
        click(list.get(), R.id.btTopRefresh);

        DeviceCreateViewActivity create = start(DeviceCreateViewActivity.class);
        type(create, R.id.edtDeviceno, "868120000000201");
        type(create, R.id.edtSimcard, "13900000201");
        // The type is typed straight into the field, since the type list reply is broken too.
        type(create, R.id.edtDeviceType, "GT06");
        type(create, R.id.edtLisenseplate, "京F12345");
        click(create, R.id.btnSave);
        // String.valueOf turns a missing toast into "null", so the wait keeps going instead of
        // throwing on a null toast.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("创建失败,错误信息:"));
        DeviceAddViewActivity add = start(DeviceAddViewActivity.class);
        type(add, R.id.edtDeviceno, "868120000000108");
        click(add, R.id.btnSave);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("添加失败,错误信息:"));
        assertEquals("1", text(list.get(), R.id.lblTotalNumber));
    }
}
