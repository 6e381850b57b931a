// Stand-in for the ad mediation SDK: no ad is served here. The SDK's log writes to Android's log.
package com.xiaomi.ad.common.util;

import android.util.Log;

public class MLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
