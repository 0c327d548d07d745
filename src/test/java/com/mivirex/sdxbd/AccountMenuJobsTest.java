/*
 * Covers the account menu, both profile screens, the push switch and the two About screens. Tests
 * sign in through the shared helpers, start a screen, act on it, and confirm results three ways:
 * the text shown, the activity the screen asked to start, and the records kept in users.txt.
 * Replies put in stub.rawReplies under a method name take the place of the normal answer so
 * failure paths can be reached, and are cleared before the next normal step.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Account menu, profiles, push switch and About. */
public class AccountMenuJobsTest extends AppTestCase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the stand-in has stored the given push flag for the user. */
    private static void waitForStoredPush(String userid, String flag) {
        // The record is keyed by user id in field 0 and the push flag sits in field 20; the length
        // check keeps a partly written record from throwing, and checked exceptions are rethrown
        // unchecked because the condition cannot throw them.
        waitFor(() -> {
            try {
                String[] user = record("users.txt", 0, userid); // null or cut while the stand-in rewrites it
                return user != null && user.length > 20 && flag.equals(user[20]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static Intent nextIntent(Activity activity) {
        // A one-element array lets the condition keep the intent it found, since a lambda cannot
        // assign a local; each check takes one pending start off the queue.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void accountMenuOpensTheUsersScreensAndExitTurnsPushOffAndReturnsToTheLogin() {
        // A device login's first menu row starts no screen, checked after waitFor with an
        // always-true condition.
        login("868120000000105", "123456");
        UserInfoViewActivity menu = start(UserInfoViewActivity.class);
        ((ListView) menu.findViewById(R.id.lvSetting)).performItemClick(null, 0, 0);
        waitFor(() -> true);
        assertNull(shadowOf(menu).getNextStartedActivity());

        login("admin01", "admin123");
        menu = start(UserInfoViewActivity.class);
        // For a manager the account row opens the manager profile.
        shadowOf((ListView) menu.findViewById(R.id.lvSetting)).clickFirstItemContainingText("账号信息");
        nextStarted(menu, ManagerInfoUpdateViewActivity.class);

        // Home is built through a controller so it can be paused, stopped and later brought back
        // through its lifecycle.
        ActivityController<MainViewActivity> home =
                Robolectric.buildActivity(MainViewActivity.class, login("zhangsan", "123456")).setup();
        click(home.get(), R.id.btTopMenu);
        UserInfoViewActivity userMenu = start(UserInfoViewActivity.class,
                nextStarted(home.get(), UserInfoViewActivity.class));
        home.pause().stop();
        ListView rows = userMenu.findViewById(R.id.lvSetting);
        // The user's account row shows the nickname after padding spaces, so the exact label is
        // matched.
        shadowOf(rows).clickFirstItemContainingText("账号信息      张三");
        nextStarted(userMenu, UserInfoUpdateViewActivity.class);
        shadowOf(rows).clickFirstItemContainingText("关于我们");
        nextStarted(userMenu, AboutView2Activity.class);

        // Exit finishes the menu, sets the app's exit flag and turns user 1's stored push flag
        // off; restarting home afterwards sends it to the login screen and finishes it.
        click(userMenu, R.id.btnExitSystem);
        assertTrue(userMenu.isFinishing());
        assertTrue(app().isExistSystem());
        waitForStoredPush("1", "0");
        home.restart().start().resume();
        nextStarted(home.get(), LoginViewActivity.class);
        assertTrue(home.get().isFinishing());
    }

    /** The stand-in answers the method with the reply's marker but without errmsg. */
    private static void noErrmsg(String method, String marker) {
        // The reply keeps the table marker the app looks for but lacks errmsg.
        stub.rawReplies.put(method, "{\"table\":\"" + marker + "\"}");
    }

    /** Waits until the task has logged the reply it got. */
    private static void waitForReply(String task) {
        // The tag is the task's name, so the first entry under it ends the wait.
        waitFor(() -> !ShadowLog.getLogsForTag(task).isEmpty());
    }

    private static void saveFails(Activity profile) {
        // Reset before clicking so the checked toast is the one this save produced; a failed save
        // must leave the profile open.
        ShadowToast.reset();
        click(profile, R.id.btnSave);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("修改失败,错误信息:"));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void userProfileShowsTheStoredDataAndSavesWhatItSends() {
        login("zhangsan", "123456");
        UserInfoUpdateViewActivity profile = start(UserInfoUpdateViewActivity.class);
        // Waits for the nickname because the fields fill in only after the detail request returns;
        // the sex spinner starts at position 0.
        waitFor(() -> text(profile, R.id.edtNickname).equals("张三"));
        assertEquals("13800000001", text(profile, R.id.edtTelphone));
        assertEquals("李梅", text(profile, R.id.edtContact));
        assertEquals("东城区东长安街1号", text(profile, R.id.edtAddress));
        assertEquals(0, ((Spinner) profile.findViewById(R.id.sprSex)).getSelectedItemPosition());

        // the fields are read-only on screen; the save sends whatever they hold
        type(profile, R.id.edtRemarks, "常用车主+1");
        ((Spinner) profile.findViewById(R.id.sprSex)).setSelection(1);
        ShadowToast.reset();
        click(profile, R.id.btnSave);
        // A successful save closes the profile, and the success toast is shown by then.
        waitFor(profile::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // Reopening loads again, so the edited remarks and the second sex entry come back from
        // storage rather than from the old screen.
        UserInfoUpdateViewActivity again = start(UserInfoUpdateViewActivity.class);
        waitFor(() -> text(again, R.id.edtRemarks).equals("常用车主+1"));
        assertEquals("张三", text(again, R.id.edtNickname));
        assertEquals(1, ((Spinner) again.findViewById(R.id.sprSex)).getSelectedItemPosition());
    }

    @Test
    public void managerProfileShowsTheStoredDataAndItsHiddenSaveStoresWhatItSends() throws Exception {
        login("admin01", "admin123");
        ManagerInfoUpdateViewActivity profile = start(ManagerInfoUpdateViewActivity.class);
        waitFor(() -> text(profile, R.id.edtNickname).equals("管理员"));
        assertEquals("赵经理", text(profile, R.id.edtName));
        assertEquals("admin01@example.com", text(profile, R.id.edtEmail));
        assertEquals("公司管理员", text(profile, R.id.edtRemarks));
        // The save button is hidden, yet the test clicks it directly to show that its handler
        // still sends and stores the edit.
        assertEquals(View.GONE, profile.findViewById(R.id.btnSave).getVisibility());

        type(profile, R.id.edtTelphone, "13800000033");
        ShadowToast.reset();
        click(profile, R.id.btnSave);
        waitFor(profile::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        ManagerInfoUpdateViewActivity again = start(ManagerInfoUpdateViewActivity.class);
        waitFor(() -> text(again, R.id.edtTelphone).equals("13800000033"));
        assertEquals("公司管理员", text(again, R.id.edtRemarks));
        // Field 18 of the record keyed 3 is compared with its stored value after the save.
        assertEquals("110102198003033456", record("users.txt", 0, "3")[18]);
    }

    @Test
    public void profilesAndPushTakeAReplyWithoutErrmsgAsAFailure() {
        login("zhangsan", "123456");
        noErrmsg("xbd_UserInfoDetail", "UserInfoDetailViewGet");
        noErrmsg("xbd_UserInfoPushsetting", "UserInfoViewPushsetting");
        // Both load and push replies lack errmsg here; the profile keeps an empty nickname once
        // its task has logged.
        UserInfoUpdateViewActivity empty = start(UserInfoUpdateViewActivity.class);
        click(start(UserInfoPushsettingViewActivity.class), R.id.btnPushSetting);
        waitForReply("LoadGetUserInfoDetailTask");
        waitForReply("LoadGetPushSettingTask");
        assertEquals("", text(empty, R.id.edtNickname));
        stub.rawReplies.clear();
        // With replies cleared a fresh profile loads normally, and only the update call is then
        // made to fail.
        UserInfoUpdateViewActivity profile = start(UserInfoUpdateViewActivity.class);
        waitFor(() -> text(profile, R.id.edtNickname).equals("张三"));
        noErrmsg("xbd_UserInfoUpdate", "UserInfoViewUpdate");
        saveFails(profile);

        // Same sequence for the manager profile with its own method names.
        login("admin01", "admin123");
        noErrmsg("xbd_ManagerInfoDetail", "ManagerInfoDetailViewGet");
        start(ManagerInfoUpdateViewActivity.class);
        waitForReply("LoadGetManagerInfoDetailTask");
        stub.rawReplies.clear();
        ManagerInfoUpdateViewActivity manager = start(ManagerInfoUpdateViewActivity.class);
        waitFor(() -> text(manager, R.id.edtNickname).equals("管理员"));
        noErrmsg("xbd_ManagerUpdate2", "ManagerViewUpdate");
        saveFails(manager);
    }

    @Test
    public void pushSwitchTurnsOnAndOffAndTheLabelFollowsTheStoredFlag() {
        login("zhangsan", "123456");
        UserInfoPushsettingViewActivity push = start(UserInfoPushsettingViewActivity.class);
        // The label offers the opposite of the current state: off shows the enable text, on shows
        // the stop text.
        assertEquals("启用推送", text(push, R.id.btnPushSetting));
        click(push, R.id.btnPushSetting);
        assertEquals("停止接收", text(push, R.id.btnPushSetting));
        // The label changes at once on click while the stored flag is written later, hence the
        // wait.
        waitForStoredPush("1", "1");

        // Each reopened screen takes its label from the stored flag, so the state survives a new
        // activity.
        push = start(UserInfoPushsettingViewActivity.class);
        assertEquals("停止接收", text(push, R.id.btnPushSetting));
        click(push, R.id.btnPushSetting);
        assertEquals("启用推送", text(push, R.id.btnPushSetting));
        waitForStoredPush("1", "0");

        push = start(UserInfoPushsettingViewActivity.class);
        assertEquals("启用推送", text(push, R.id.btnPushSetting));
        click(push, R.id.btnPushSetting);
        waitForStoredPush("1", "1");
    }

    /** Starts the About screen and waits until its version check has shown what the condition looks for. */
    private static Activity startAbout(Class<? extends Activity> type, Predicate<Activity> checked) {
        // The version check finishes after start returns, so callers supply a condition for its
        // visible result.
        Activity about = start(type);
        waitFor(() -> checked.test(about));
        return about;
    }

    @Test
    public void aboutScreensShowTheVersionOfferTheNewOneAndCall() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(AboutViewActivity.class, AboutView2Activity.class)) {
            // The version file under the data folder decides what the check reports; 1.1 is newer
            // than the app's 1.0.
            Files.write(data.resolve("download/version.txt"), "1.1\n".getBytes(StandardCharsets.UTF_8));
            Activity about = startAbout(type, a -> text(a, R.id.btnCheckVersion).equals("新版本 1.1"));
            assertEquals("当前版本为：1.0", text(about, R.id.lblCurrentVersion));
            assertEquals(View.VISIBLE, about.findViewById(R.id.btnCheckVersion).getVisibility());
            assertEquals("新版本 1.1", text(about, R.id.btnCheckVersion));
            // Clicking the offer asks to view the APK under the stub's base URL.
            click(about, R.id.btnCheckVersion);
            Intent download = nextIntent(about);
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(stub.baseUrl() + "/download/SDXBD.apk", download.getDataString());

            // An equal version hides the button.
            Files.write(data.resolve("download/version.txt"), "1.0\n".getBytes(StandardCharsets.UTF_8));
            about = startAbout(type, a -> a.findViewById(R.id.btnCheckVersion).getVisibility() == View.GONE);
            assertEquals("当前版本为：1.0", text(about, R.id.lblCurrentVersion));
            assertEquals(View.GONE, about.findViewById(R.id.btnCheckVersion).getVisibility());

            // With the call permission denied, a hotline click only shows a toast and starts
            // nothing.
            shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
            ShadowToast.reset();
            click(about, R.id.btnCallHotline);
            assertEquals("打电话权限被禁用", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(about).getNextStartedActivity());

            shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
            // Once granted, each of the three call buttons starts a direct call to its own number.
            int[] buttons = {R.id.btnCallHotline, R.id.btnCallHotline2, R.id.btnSaleCall};
            String[] numbers = {"tel:01000000001", "tel:01000000002", "tel:13000000000"};
            for (int i = 0; i < buttons.length; i++) {
                click(about, buttons[i]);
                Intent call = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_CALL, call.getAction());
                assertEquals(numbers[i], call.getDataString());
            }
        }
    }

    @Test
    public void aboutScreensOpenWhileTheVersionServerIsSlow() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(AboutViewActivity.class, AboutView2Activity.class)) {
            // Port 0 lets the system pick a free port, and the socket closes when each loop
            // iteration ends.
            try (ServerSocket slow = new ServerSocket(0)) {
                CountDownLatch answer = new CountDownLatch(1);
                new Thread(() -> {
                    try (Socket s = slow.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads request lines until the blank line that ends the headers, then
                        // holds the reply until released.
                        while (!request.readLine().isEmpty()) {
                        }
                        answer.await(10, TimeUnit.SECONDS); // when the test lets it, or after 10 s
                        // A bare HTTP/1.0 response whose body is the version 1.1.
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n1.1\n".getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                // Pointing this system property at the slow socket makes the app fetch its version
                // from there, as the later label change shows.
                System.setProperty("sdxbd.server", "http://127.0.0.1:" + slow.getLocalPort());
                Activity about = start(type);
                // The label still shows the check text, so the screen opened without waiting for
                // the network.
                assertEquals("检查新版本", text(about, R.id.btnCheckVersion)); // open before the reply comes
                // Releasing the reply lets the label turn into the new-version offer.
                answer.countDown();
                waitFor(() -> text(about, R.id.btnCheckVersion).equals("新版本 1.1"));
            }
        }
    }
}
