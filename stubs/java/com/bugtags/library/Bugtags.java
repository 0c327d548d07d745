// Stand-in for the Bugtags bug-report SDK (com.bugtags.library.Bugtags), which is not available for
// the JVM. No reports are collected: every member the app calls does nothing.
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class Bugtags {

    private Bugtags() {
    }

    // Would start the reporting service for the given app key and invocation mode.
    public static void start(String appKey, Application application, int invocationEvent) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
