/*
 * Starts the splash screen with a known Android id and checks what it leaves behind: the push
 * token held by the app and in shared preferences, that token among the push tags, and the login
 * screen opened with all its controls visible.
 */
package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jpush.android.api.JPushInterface;

public class AppStartTest extends AppTestCase {

    @Test
    public void splashKeepsThePushTokenSetsTheTagsAndOpensTheLogin() {
        // the phone's Android id, which the push token is made from
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        LanuchViewActivity splash = Robolectric.buildActivity(LanuchViewActivity.class).setup().get();
        // Advances the main looper 2.6 seconds so the splash's delayed work and its hand-off to
        // the login screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));

        String token = app().getToken_key();
        // The token is the prefix sdxbd followed by the Android id.
        assertEquals("sdxbd9774d56d682e549c", token);
        assertEquals(token, app().getSharedPreferences("com.mivirex.sdxbd.APP_REMENBER", Context.MODE_PRIVATE)
                .getString("com.mivirex.sdxbd.push_setting_token", ""));
        assertTrue(JPushInterface.getTags().contains(token));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginViewActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting the login.
        assertTrue(splash.isFinishing());
        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class, next).setup().get();
        for (int id : new int[] {R.id.edtUsername, R.id.edtPassword, R.id.btnLogin, R.id.btnRegsiter,
                R.id.btnForgotPassword, R.id.chkLoginRemember, R.id.chkLoginAuto}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
