// Stand-in for the ad mediation SDK: no ad is served here. A load gives an ad once the SDK is ready, else an error.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMAdRewardVideo {
    public static final int ERROR_NOT_INITIALISED = 2001;
    public MMAdRewardVideo(Activity activity, String upId) {
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        if (!MiMoNewSdk.isReady()) {
            listener.onRewardVideoAdLoadError(new MMAdError(ERROR_NOT_INITIALISED, "sdk not initialised"));
            return;
        }
        listener.onRewardVideoAdLoaded(new MMRewardVideoAd());
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }
}
