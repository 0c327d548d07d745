/*
 * Exercises the sign-in screen. It checks that a good password stores the user on the application,
 * and the messages for empty fields, a wrong password and a locked account. It also covers
 * remembered fields with automatic sign-in, a network failure, a reply missing its result, and how
 * a permission answer is routed to its callbacks. Sign-in runs in the background, so tests wait
 * until the login button is enabled again and then read the outcome from the progress dialog or
 * the latest toast.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInJobsTest extends AppTestCase {

    @Test
    public void rightPasswordOpensTheHomeScreenWithTheUserKept() {
        login("zhangsan", "123456");

        // The signed-in account, as kept on the application object, is user 1 with user type "3".
        assertEquals(1, app().getmUserInfo().getUserid());
        assertEquals("张三", app().getmUserInfo().getNickname());
        assertEquals("3", app().getmUserInfo().getUsertype());
    }

    @Test
    public void failedSignInsSayWhy() {
        LoginViewActivity login = start(LoginViewActivity.class);
        // With both fields empty, the toast repeats the username field's hint.
        click(login, R.id.btnLogin);
        assertEquals(((EditText) login.findViewById(R.id.edtUsername)).getHint().toString(),
                ShadowToast.getTextOfLatestToast());

        type(login, R.id.edtUsername, "zhangsan");
        type(login, R.id.edtPassword, "654321");
        click(login, R.id.btnLogin);
        // The button is enabled again once the sign-in task has finished, so the dialog message
        // read next is that task's outcome.
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("错误的登录名称或者密码，请重新输入", latestDialogMessage());

        type(login, R.id.edtUsername, "wangwu");
        type(login, R.id.edtPassword, "123456");
        click(login, R.id.btnLogin);
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("该用户已被锁定，请联系客服人员", latestDialogMessage());
        // Neither failure opens another screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberFillsTheFieldsAndAutoSignsInNextTime() {
        // With remember and auto sign-in both ticked, the next start of the screen fills in the
        // same fields, signs in by itself and finishes.
        LoginViewActivity first = start(LoginViewActivity.class);
        ((CheckBox) first.findViewById(R.id.chkLoginRemember)).setChecked(true);
        ((CheckBox) first.findViewById(R.id.chkLoginAuto)).setChecked(true);
        type(first, R.id.edtUsername, "lisi01");
        type(first, R.id.edtPassword, "888888");
        click(first, R.id.btnLogin);
        nextStarted(first, MainViewActivity.class);

        LoginViewActivity next = start(LoginViewActivity.class);
        assertEquals("lisi01", ((EditText) next.findViewById(R.id.edtUsername)).getText().toString());
        assertEquals("888888", ((EditText) next.findViewById(R.id.edtPassword)).getText().toString());
        nextStarted(next, MainViewActivity.class);
        assertTrue(next.isFinishing());
    }

    @Test
    public void anUnreachableOrGarbledServerEndsTheSignInWithAMessage() {
        LoginViewActivity login = start(LoginViewActivity.class);
        type(login, R.id.edtUsername, "zhangsan");
        type(login, R.id.edtPassword, "123456");
        serverDown();
        click(login, R.id.btnLogin);
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(login.getString(R.string.errorstate) + " : " + login.getString(R.string.networderror),
                ShadowToast.getTextOfLatestToast());
        // The failure toast joins two string resources with " : ", and the progress dialog is
        // dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        serverUp();
        // A reply without a result field fails while parsing, and the JSON exception's text is
        // shown in the dialog.
        stub.rawReplies.put("xbd_UserInfoLogin", "{\"table\":\"UserInfoViewLogin\",\"errmsg\":\"\"}");
        click(login, R.id.btnLogin);
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("No value for result", latestDialogMessage());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theAnswerToAPermissionRequestRunsItsCallback() {
        LoginViewActivity login = start(LoginViewActivity.class);
        // The permission is denied first so that the request is really made and its code is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        List<String> ran = new ArrayList<>();
        login.requestPermission(7, Manifest.permission.CALL_PHONE, () -> ran.add("allow"), () -> ran.add("deny"));
        assertEquals(7, shadowOf(login).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.CALL_PHONE};
        // A granted answer runs the first callback and a denied one runs the second, in that
        // order.
        login.onRequestPermissionsResult(7, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        login.onRequestPermissionsResult(7, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("allow", "deny"), ran);
    }

    private static String latestDialogMessage() {
        // The cast fails if the latest dialog is not a ProgressDialog.
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
