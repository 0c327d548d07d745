/*
 * Drives the home screen under Robolectric against the stubbed web service. It checks the device
 * totals for two accounts, the push registration stored for the signed-in user, and the refresh
 * button picking up a device added outside the screen. It also covers the grid menu, the banner
 * pager, the two-press back exit and how long the push-message receiver stays registered. Most
 * tests go through home, which signs in, starts the activity and waits until the device list has
 * loaded, so label reads see final values. Replies can be overridden per web-service method
 * through stub.rawReplies or cut off with serverDown.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirex.sdxbd.db.HttpWebServicesPost;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeJobsTest extends AppTestCase {

    /**
     * The token key is set before the activity starts so the push registration it sends carries
     * this value, which the first test later finds stored. Waiting for a non-empty device list
     * makes label reads see the loaded counts rather than the initial ones.
     */
    private MainViewActivity home(String username, String password) {
        app().setToken_key("sdxbd9774d56d682e549c");
        MainViewActivity home = start(MainViewActivity.class, login(username, password));
        waitFor(() -> app().getmDeviceInfo().size() > 0);
        return home;
    }

    private static String text(MainViewActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void countsTheUsersDevicesRegistersPushAndRefreshes() throws Exception {
        MainViewActivity home = home("zhangsan", "123456");
        // This account has three devices, one of them online.
        assertEquals("3", text(home, R.id.lblTotalNumber));
        assertEquals("1", text(home, R.id.lblOnlineNumber));

        // a user other than the last one sends the push registration
        assertEquals("1", app().getSharedPreferences("com.mivirex.sdxbd.APP_REMENBER", Context.MODE_PRIVATE)
                .getString("com.mivirex.sdxbd.app_userid_last", ""));
        // The registration is sent in the background, so the users.txt row whose column 0 is "1"
        // is polled until its field 21 holds the token. The IOException is wrapped because a
        // lambda used as a wait condition cannot throw checked exceptions.
        waitFor(() -> {
            try {
                return "sdxbd9774d56d682e549c".equals(record("users.txt", 0, "1")[21]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        // a device bound elsewhere shows after the refresh button
        HttpWebServicesPost.GetFromWsData("xbd_DeviceInfoAdd", "868120000000108$zhangsan$127.0.0.1$android");
        click(home, R.id.btTopMessage);
        waitFor(() -> "4".equals(text(home, R.id.lblTotalNumber)));
        assertEquals(4, app().getmDeviceInfo().size());
    }

    @Test
    public void theMenuWorksAfterAFailedOrGarbledLoad() {
        app().setToken_key("sdxbd9774d56d682e549c");
        Intent signedIn = login("zhangsan", "123456");
        // Each reply names a table but has no rows, and the push-setting reply has an empty table,
        // so both loads fail. The test then waits on each task's log tag, since no label changes
        // to show that they ended.
        stub.rawReplies.put("xbd_DeviceInfoGetData", "{\"table\":\"DeviceInfoViewGet\"}");
        stub.rawReplies.put("xbd_UserInfoPushsetting", "{\"table\":\"\"}");
        MainViewActivity home = start(MainViewActivity.class, signedIn);
        waitFor(() -> !ShadowLog.getLogsForTag("LoadDevicesDataTask").isEmpty()
                && !ShadowLog.getLogsForTag("LoadGetPushSettingTask").isEmpty());
        GridView grid = home.findViewById(R.id.gridMenu);
        // Menu cell 0 must still open the tracking screen although no devices were loaded.
        grid.performItemClick(null, 0, 0);
        nextStarted(home, TrackingViewActivity.class);

        serverDown();
        // Reset so the toast awaited below can only come from the failed refresh.
        ShadowToast.reset();
        click(home, R.id.btTopMessage);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        grid.performItemClick(null, 1, 1);
        nextStarted(home, DeviceManagerViewActivity.class);
    }

    @Test
    public void managerSeesTheManagersDevices() {
        MainViewActivity home = home("admin01", "admin123");
        assertEquals("7", text(home, R.id.lblTotalNumber));
        assertEquals("3", text(home, R.id.lblOnlineNumber));
    }

    @Test
    public void bannerMenuAndBackTwice() {
        MainViewActivity home = home("zhangsan", "123456");

        ViewPager pager = home.findViewById(R.id.viewMainPager);
        ViewGroup dots = home.findViewById(R.id.viewGroup);
        // Two banner pages, each with one indicator dot.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        pager.setCurrentItem(1);
        // After moving to page 1, dot 1 takes youi0024 and dot 0 takes youi00241, so the dot
        // drawables follow the current page.
        assertEquals(R.drawable.youi0024, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.youi00241, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        // Tapping the banner opens ImageShower with a drawable id in the appimg extra, and that
        // screen shows the drawable in the single ImageView of its content.
        home.show_click(pager);
        Intent big = nextStarted(home, ImageShower.class);
        assertEquals(R.drawable.applauch0, big.getIntExtra("appimg", 0));
        ViewGroup content = Robolectric.buildActivity(ImageShower.class, big).setup().get()
                .findViewById(android.R.id.content);
        ImageView picture = (ImageView) content.getChildAt(0);
        assertEquals(R.drawable.applauch0, shadowOf(picture.getDrawable()).getCreatedFromResId());

        GridView grid = home.findViewById(R.id.gridMenu);
        Class<?>[] screens = {TrackingViewActivity.class, DeviceManagerViewActivity.class,
                ReportCenterActivity.class, AboutViewActivity.class};
        // Grid cells 0 to 3 open these four screens in this order.
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(null, i, i);
            nextStarted(home, screens[i]);
        }

        // The first back press is not consumed and only shows the warning toast. The second
        // returns true and leaves for the launcher through an ACTION_MAIN intent with
        // CATEGORY_HOME.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再次点击确定退出软件", ShadowToast.getTextOfLatestToast());
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent desktop = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, desktop.getAction());
        assertTrue(desktop.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pushMessageBroadcastReachesTheReceiverWhileTheHomeScreenLives() {
        // Built through a controller so the test can take the screen through destroy and then
        // check the receiver.
        ActivityController<MainViewActivity> controller =
                Robolectric.buildActivity(MainViewActivity.class, login("zhangsan", "123456")).setup();
        Intent message = new Intent(MainViewActivity.MESSAGE_RECEIVED_ACTION)
                .putExtra(MainViewActivity.KEY_MESSAGE, "京A12345 超速");
        // While the screen lives, the broadcast reaches the receiver, which logs the message text
        // under SDKReceiver.
        app().sendBroadcast(message);
        waitFor(() -> ShadowLog.getLogsForTag("SDKReceiver").stream()
                .anyMatch(l -> l.msg.contains("message : 京A12345 超速")));

        controller.pause().stop().destroy();
        // The log is cleared so any SDKReceiver line can only come from the second broadcast, and
        // none is expected after the destroy.
        ShadowLog.clear();
        app().sendBroadcast(message);
        waitFor(() -> true);
        assertTrue(ShadowLog.getLogsForTag("SDKReceiver").isEmpty());
    }
}
