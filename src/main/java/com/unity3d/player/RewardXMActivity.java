/*
 * Connects the Unity game to the Xiaomi mediation SDK's rewarded video ads and reports each result
 * to the Unity object "AndroidOverlayMonitor" through OnRewardAdResult as "true" or "false". Each
 * show request clears the previous ad, loads a new one, and displays it from the load callback.
 * The flags pendingShow and pendingShowActivity carry the show request into that callback.
 * rewardVideoAd holds the loaded ad until it is closed or fails to display. setRewardUpId must be
 * called before showMiRewardAd, which otherwise reports "false" at once.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class RewardXMActivity extends Activity {
    /**
     * Placement id used by showMiRewardAd. It stays empty until setRewardUpId is called.
     */
    private volatile String rewardUpId = "";
    /**
     * Ad from the latest successful load. It is cleared at the start of each show and again on
     * close or display error.
     */
    private MMRewardVideoAd rewardVideoAd;
    private Object miRewardVideoAd;
    private static String TAG = "RewardXMActivity";
    /**
     * Activity passed to initMiMoSdk, or this instance when that argument is null.
     */
    private Activity unityPlayerActivity;
    
    /**
     * True from showMiRewardAd until the first load callback. That callback then either displays
     * the ad or reports "false". Without a pending show, a load only stores the ad or logs.
     */
    private volatile boolean pendingShow = false;
    /**
     * Activity the pending show should display on. A successful load falls back to the loading
     * activity when this is null.
     */
    private volatile Activity pendingShowActivity = null;
    
    public void setRewardUpId(String id) {
        // Null becomes empty and surrounding spaces are dropped, so " abc " is stored as "abc".
        rewardUpId = id != null ? id.trim() : "";
        Log.d(TAG, "setRewardUpId=" + rewardUpId);
    }
    
    /**
     * 初始化 MiMo SDK
     */
    public void initMiMoSdk(Activity activity, String appId, String appToken, boolean isDebug) {
        // A null activity falls back to this instance; the other public methods do the same.
        if (activity == null) {
            activity = this;
        }
        // Held by this instance only, so it does not outlive it.
        unityPlayerActivity = activity;
        
        // 小米mediation初始化
        Log.d(TAG, "准备初始化小米 MiMo SDK");
        
        // Uses the application context. The listener only logs success or failure and changes no
        // state, so later loads are still attempted after a failed init.
        MiMoNewSdk.init(activity.getApplicationContext(), appId, appToken,
                new MIMOAdSdkConfig.Builder()
                        .setDebug(isDebug)
                        .build(),
                new IMediationConfigInitListener() {
                    @Override
                    public void onSuccess() {
                        MLog.d(TAG, "mediation config init success");
                    }

                    @Override
                    public void onFailed(int code) {
                        MLog.d(TAG, "mediation config init failed: " + code);
                    }
                });
        
        // Logged as soon as init returns, which can be before the listener fires, so it does not
        // mean init succeeded.
        Log.d(TAG, "MiMo SDK 初始化逻辑已就绪");
    }
    
    /**
     * 加载激励视频广告
     */
    public void loadMiRewardAd(Activity activity, String upId) {
        if (activity == null) {
            activity = this;
        }
        Log.d(TAG, "请求加载小米激励视频 upId=" + upId);
        
        // Every load uses the same portrait 1080x1920 sizes and a reward count of 5, with the
        // given activity as the video host.
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.rewardCount = 5;
        adConfig.setRewardVideoActivity(activity);
        
        // A new loader is built for each call, and onCreate runs before load. The loader is not
        // kept after the call.
        MMAdRewardVideo adRewardVideo = new MMAdRewardVideo(activity, upId);
        adRewardVideo.onCreate();
        
        // Final copy for the anonymous listener, because the parameter may have been reassigned
        // above.
        final Activity ctx = activity;
        
        adRewardVideo.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
                // A success callback with a null ad is treated as no fill.
                if (ad != null) {
                    rewardVideoAd = ad;
                    if (pendingShow) {
                        pendingShow = false;
                        // Prefers the activity stored by showMiRewardAd over the one this load was
                        // started with.
                        Activity act = (pendingShowActivity != null) ? pendingShowActivity : ctx;
                        doShowMiRewardAd(act);
                    }
                } else {
                    Log.e(TAG, "广告请求成功，但无填充");
                    if (pendingShow) {
                        pendingShow = false;
                        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    }
                }
            }
            
            @Override
            public void onRewardVideoAdLoadError(MMAdError error) {
                Log.e(TAG, "广告加载失败" + (error != null ? error.toString() : "null"));
                // A load failure reaches Unity only when a show is waiting for it.
                if (pendingShow) {
                    pendingShow = false;
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                }
            }
        });
    }

    /**
     * 展示激励视频广告
     * 就地加载/显示。
     */
    public void showMiRewardAd(Activity activity) {
        if (activity == null) {
            activity = this;
        }
        
        Log.d(TAG, "showMiRewardAd called (will load then show)");
        
        // 1. 检查配置
        if (rewardUpId == null || rewardUpId.trim().isEmpty() || rewardUpId.contains("REPLACE_WITH_")) {
            Log.e(TAG, "rewardUpId is empty/placeholder, cannot load/show.");
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }
        
        // 2. 重置并设置 pending 状态
        rewardVideoAd = null;
        // Both pending fields are set before the load starts, so the load callback sees the
        // request even if it fires quickly.
        pendingShow = true;
        pendingShowActivity = activity; // 存入 Activity，防止 context 丢失

        // 3. 发起加载请求，加载成功后再展示
        loadMiRewardAd(activity, rewardUpId);
    }

    /**
     * 内部方法：加载成功后触发的实际展示逻辑
     */
    private void doShowMiRewardAd(Activity activity) {
        if (activity == null) activity = this;
        
        if (rewardVideoAd == null) {
            Log.w(TAG, "doShowMiRewardAd but rewardVideoAd is null");
            // 关键：如果这里是空的，必须回调 false，否则 C# 会一直卡在 showingRewardAd 状态
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        // 记录是否获得了奖励，关闭时发回
        final boolean[] isRewarded = {false};

        rewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd ad) {
                Log.d(TAG, "广告展示");
            }

            @Override
            public void onAdClicked(MMRewardVideoAd ad) {
                Log.d(TAG, "广告已点击");
            }

            @Override
            public void onAdError(MMRewardVideoAd ad, MMAdError error) {
                Log.e(TAG, "广告展示错误: " + (error != null ? error.toString() : "null"));
                // 展示出错，一定是 false
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                rewardVideoAd = null; // 销毁引用
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd ad) {
                Log.d(TAG, "播放完成");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd ad) {
                Log.d(TAG, "广告关闭");
                // 关闭时，把之前是否获得了奖励的状态发回去
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", String.valueOf(isRewarded[0]));
                rewardVideoAd = null; // 销毁引用
            }

            @Override
            public void onAdReward(MMRewardVideoAd ad, MMAdReward reward) {
                Log.d(TAG, "奖励回调");
                isRewarded[0] = true; // 标记获得了奖励
                // 即时通知 C# 已获得奖励
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", String.valueOf(true));
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd ad) {
                Log.d(TAG, "广告跳过");
            }
        });
        
        // Displays on the activity chosen by the load callback.
        rewardVideoAd.showAd(activity);
    }
}
