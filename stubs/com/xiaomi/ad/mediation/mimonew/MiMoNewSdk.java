// Stand-in for the ad mediation SDK: no ad is served here. Initialisation succeeds with a non-blank app id and
// token and marks the SDK ready; ads load only once it is ready.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    public static final int ERROR_INVALID_APP = 1001;
    private static volatile boolean ready;

    public static void init(Context context, String appId, String appToken, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        ready = appId != null && !appId.trim().isEmpty() && appToken != null && !appToken.trim().isEmpty();
        if (ready) {
            listener.onSuccess();
        } else {
            listener.onFailed(ERROR_INVALID_APP);
        }
    }

    public static boolean isReady() {
        return ready;
    }
}
