// Stand-in for the JPush push-service SDK entry point (cn.jpush.android.api.JPushInterface), whose
// Android library needs native code and does not run on the JVM. No push service is started:
// init/resume/lifecycle calls do nothing, getUdid returns the device's Android id, and
// setAliasAndTags keeps what it is given (readable through getAlias/getTags) and reports code 0.
package cn.jpush.android.api;

import android.content.Context;
import android.provider.Settings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    private static volatile String alias;
    private static volatile Set<String> tags;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void resumePush(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    // The device identifier is the Android id from the system settings (null if none is set).
    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Keeps the alias and a copy of the tags, then reports success (code 0) to the callback at once.
    public static void setAliasAndTags(Context context, String alias, Set<String> tags,
            TagAliasCallback callback) {
        Set<String> kept = null;
        if (tags != null) {
            kept = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
        }
        JPushInterface.alias = alias;
        JPushInterface.tags = kept;
        if (callback != null) {
            callback.gotResult(0, alias, kept);
        }
    }

    // The alias given to the last setAliasAndTags call.
    public static String getAlias() {
        return alias;
    }

    // The tags given to the last setAliasAndTags call (unmodifiable copy), or null.
    public static Set<String> getTags() {
        return tags;
    }
}
