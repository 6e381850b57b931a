// Stand-in for the ad mediation SDK: no ad is served here. The reward granted for a watched video.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
}
