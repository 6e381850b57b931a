// Stand-in for the ad mediation SDK: no ad is served here. The outcome of the SDK's initialisation.
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int code);
}
