// Stand-in for the ad mediation SDK: no ad is served here. What an ad request asks for.
package com.xiaomi.ad.mediation;

import android.app.Activity;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public int rewardCount;
    private Activity rewardVideoActivity;

    public void setRewardVideoActivity(Activity activity) {
        rewardVideoActivity = activity;
    }
}
