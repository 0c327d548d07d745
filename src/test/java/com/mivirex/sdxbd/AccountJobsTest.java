/*
 * Drives the account screens through their UI. Each test types into fields, clicks a button and
 * compares the toast that follows, then checks the outcome through stored records, the signed-in
 * app state or a fresh sign-in. A reply put in stub.rawReplies under a method name takes the place
 * of that method's normal answer until cleared, which is how the garbled-reply cases are made.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Register, forgotten password and password change; each test uses its own accounts. */
public class AccountJobsTest extends AppTestCase {

    /** Clicks the button and returns the toast it leads to. */
    private static String toastAfterClick(Activity activity, int button) {
        // Clearing first makes sure the toast waited for comes from this click and not an earlier
        // one; the wait is needed because the reply arrives after click returns.
        ShadowToast.reset();
        click(activity, button);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerChecksTheDeviceThenMakesAUserWhoOwnsItAndSignsIn() throws Exception {
        LoginViewActivity login = start(LoginViewActivity.class);
        click(login, R.id.btnRegsiter);
        RegisterViewActivity register = start(RegisterViewActivity.class, nextStarted(login, RegisterViewActivity.class));

        // An eight-digit number trips the minimum-length message.
        type(register, R.id.edtDeviceNo, "86812000");
        assertEquals("请输入设备编号（至少9位）", toastAfterClick(register, R.id.btnNext));
        // The next two numbers are refused with the server's errmsg appended to the prefix, and
        // after all three refusals the third step is still hidden.
        type(register, R.id.edtDeviceNo, "868120000000999");
        assertEquals("设备编号输入有误，或者不存在,错误信息:device not found", toastAfterClick(register, R.id.btnNext));
        type(register, R.id.edtDeviceNo, "868120000000101");
        assertEquals("设备编号输入有误，或者不存在,错误信息:device already registered",
                toastAfterClick(register, R.id.btnNext));
        assertEquals(View.GONE, register.findViewById(R.id.layItem03).getVisibility());

        // A free device moves the screen on: the third step appears and the first is hidden.
        type(register, R.id.edtDeviceNo, "868120000000107");
        click(register, R.id.btnNext);
        waitFor(() -> register.findViewById(R.id.layItem03).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, register.findViewById(R.id.layItem01).getVisibility());
        type(register, R.id.edtLogin, "zhaoliu");
        type(register, R.id.edtXorcode, "13900000107");
        assertEquals("注册成功", toastAfterClick(register, R.id.btnRegister));

        // Finds the new record by the login in field 1; field 3 holds the ordinary-user type 3 and
        // field 19 the SIM number typed.
        String[] user = record("users.txt", 1, "zhaoliu");
        assertEquals("3", user[3]);
        assertEquals("13900000107", user[19]);
        // The sign-in uses 123456 although the screen asked for no password, and the new user's
        // home list shows exactly the registered device.
        MainViewActivity home = start(MainViewActivity.class, login("zhaoliu", "123456"));
        assertEquals("3", app().getmUserInfo().getUsertype());
        waitFor(() -> app().getmDeviceInfo().size() > 0);
        assertEquals("1", ((TextView) home.findViewById(R.id.lblTotalNumber)).getText().toString());
        assertEquals("868120000000107", app().getmDeviceInfo().get(0).getDeviceno());
    }

    @Test
    public void forgotPasswordResetsWithTheDevicesSimNumberOnly() {
        LoginViewActivity login = start(LoginViewActivity.class);
        click(login, R.id.btnForgotPassword);
        ForgotPasswordViewActivity forgot = start(ForgotPasswordViewActivity.class,
                nextStarted(login, ForgotPasswordViewActivity.class));

        // A five-character login fails the six-character minimum.
        type(forgot, R.id.edtLogin, "lisi0");
        type(forgot, R.id.edtXorcode, "13900000104");
        assertEquals("请输入登录账号（至少6位）", toastAfterClick(forgot, R.id.btnReset));
        type(forgot, R.id.edtLogin, "lisi01");
        // A SIM number that does not match the account's device is refused; the matching one then
        // succeeds.
        type(forgot, R.id.edtXorcode, "13900000101");
        assertEquals("重设失败,错误信息:simcard does not match", toastAfterClick(forgot, R.id.btnReset));
        type(forgot, R.id.edtXorcode, "13900000104");
        assertEquals("重设成功", toastAfterClick(forgot, R.id.btnReset));

        // The follow-up sign-in with 123456 exercises the password the reset left.
        login("lisi01", "123456");
    }

    @Test
    public void garbledRegisterAndResetRepliesEndInAFailureMessage() {
        RegisterViewActivity register = start(RegisterViewActivity.class);
        type(register, R.id.edtDeviceNo, "868120000000107");
        // A reply that has the expected table marker but no errmsg key makes the app show the JSON
        // library's missing-key message after the usual prefix.
        stub.rawReplies.put("xbd_UserInfoCheckDeviceNo", "{\"table\":\"UserInfoCheckDeviceViewGet\"}");
        assertEquals("设备编号输入有误，或者不存在,错误信息:No value for errmsg", toastAfterClick(register, R.id.btnNext));
        // Clearing the raw replies restores normal answers, so the same click now advances.
        stub.rawReplies.clear();
        click(register, R.id.btnNext);
        waitFor(() -> register.findViewById(R.id.layItem03).getVisibility() == View.VISIBLE);
        type(register, R.id.edtLogin, "zhaoliu");
        type(register, R.id.edtXorcode, "13900000107");
        // This reply is not valid JSON, so only the prefix is checked rather than the parser's
        // exact wording.
        stub.rawReplies.put("xbd_UserInfoRegister", "{\"table\":\"UserInfoViewRegister\" \"errmsg\"}");
        assertTrue(toastAfterClick(register, R.id.btnRegister).startsWith("注册失败,错误信息:"));

        ForgotPasswordViewActivity forgot = start(ForgotPasswordViewActivity.class);
        type(forgot, R.id.edtLogin, "lisi01");
        type(forgot, R.id.edtXorcode, "13900000104");
        stub.rawReplies.put("xbd_UserInfoForgot", "{\"table\":\"UserInfoViewResetPassword\"}");
        assertEquals("重设失败,错误信息:No value for errmsg", toastAfterClick(forgot, R.id.btnReset));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndAMatchingConfirmationForUsersAndManagers() {
        String[][] accounts = {{"zhangsan", "123456"}, {"admin01", "admin123"}};
        Class<?>[] profiles = {UserInfoUpdateViewActivity.class, ManagerInfoUpdateViewActivity.class};
        for (int i = 0; i < accounts.length; i++) {
            // Each account type must post its own method name; the HttpWebServicesPost log is
            // searched for a request starting with it.
            String sent = "method=" + (i == 0 ? "xbd_UserInfoChange" : "xbd_ManagerChange") + "&";
            login(accounts[i][0], accounts[i][1]);
            Activity profile = start(profiles[i].asSubclass(Activity.class));
            click(profile, R.id.btnChangePassword);
            ChangePasswordViewActivity change = start(ChangePasswordViewActivity.class,
                    nextStarted(profile, ChangePasswordViewActivity.class));

            type(change, R.id.edtOldPassword, "wrong9");
            type(change, R.id.edtNewPassword, "abc789");
            type(change, R.id.edtNewPasswordOk, "abc789");
            // A wrong old password comes back from the server as an error and the old-password
            // field is emptied for retyping.
            assertEquals("修改失败,错误信息:old password error", toastAfterClick(change, R.id.btnSave));
            assertEquals("", ((TextView) change.findViewById(R.id.edtOldPassword)).getText().toString());

            type(change, R.id.edtOldPassword, accounts[i][1]);
            type(change, R.id.edtNewPassword, "abc789");
            type(change, R.id.edtNewPasswordOk, "abc788");
            // A mismatched confirmation gets its own message; fixing only the confirmation then
            // saves and closes the screen.
            assertEquals("新密码与确认密码不一致，请重新输入", toastAfterClick(change, R.id.btnSave));
            type(change, R.id.edtNewPasswordOk, "abc789");
            assertEquals("修改成功", toastAfterClick(change, R.id.btnSave));
            assertTrue(change.isFinishing());
            assertTrue(ShadowLog.getLogsForTag("HttpWebServicesPost").stream().anyMatch(l -> l.msg.startsWith(sent)));

            // Signing in with the new password checks the change was stored before the loop moves
            // to the next account.
            login(accounts[i][0], "abc789");
        }
    }

    @Test
    public void changePasswordShowsAReplyWithoutErrmsgAsAFailure() {
        login("868120000000105", "123456"); // a device login changes through xbd_ManagerChange
        ChangePasswordViewActivity change = start(ChangePasswordViewActivity.class);
        stub.rawReplies.put("xbd_ManagerChange", "{\"table\":\"ChangePassword\"}");
        type(change, R.id.edtOldPassword, "123456");
        type(change, R.id.edtNewPassword, "abc789");
        type(change, R.id.edtNewPasswordOk, "abc789");
        // A reply lacking errmsg counts as a failure and keeps the screen open.
        assertTrue(toastAfterClick(change, R.id.btnSave).startsWith("修改失败,错误信息:"));
        assertFalse(change.isFinishing());
    }
}
