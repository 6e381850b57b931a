package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RewardXMActivityTest {
    private static final String TRUE = "AndroidOverlayMonitor.OnRewardAdResult(true)";
    private static final String FALSE = "AndroidOverlayMonitor.OnRewardAdResult(false)";

    private UnityPlayerActivity game;
    private RewardXMActivity reward;

    @Before
    public void setUp() {
        game = Host.game();
        reward = Robolectric.buildActivity(RewardXMActivity.class).setup().get();
    }

    @Test
    public void watchedAdRewardsThenReportsOnClose() {
        // The unit id keeps its surrounding spaces, yet the ad loads and true is reported twice,
        // once each for the reward and close callbacks.
        reward.setRewardUpId(" unit-1 ");
        reward.initMiMoSdk(game, "app", "token", true);
        reward.showMiRewardAd(game);

        assertEquals(Arrays.asList(TRUE, TRUE), Host.unityMessages());
    }

    @Test
    public void blankOrPlaceholderUnitReportsFalse() {
        // A blank unit id and the placeholder id each report false once.
        reward.initMiMoSdk(game, "app", "token", false);
        reward.setRewardUpId("   ");
        reward.showMiRewardAd(game);
        reward.setRewardUpId("REPLACE_WITH_REWARD_ID");
        reward.showMiRewardAd(game);

        assertEquals(Arrays.asList(FALSE, FALSE), Host.unityMessages());
    }

    @Test
    public void loadErrorReportsFalse() {
        reward.setRewardUpId("unit-1");
        reward.initMiMoSdk(game, "app", "", false);
        reward.showMiRewardAd(null);

        assertEquals(Collections.singletonList(FALSE), Host.unityMessages());
    }

    @Test
    public void loadAloneShowsNothing() {
        reward.initMiMoSdk(game, "app", "token", false);
        // Loading without showing sends Unity nothing.
        reward.loadMiRewardAd(game, "unit-1");

        assertTrue(Host.unityMessages().isEmpty());
    }
}
