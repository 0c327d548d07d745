// Stand-in for the Baidu map SDK initialiser (com.baidu.mapapi.SDKInitializer), whose Android
// library needs native code and does not run on the JVM. The stand-in map needs no set-up, so
// initialize does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
    }
}
