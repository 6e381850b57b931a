/*
 * Walks the plug-in through one session and prints each step: the permission request and grant,
 * showing the overlay, a stepped drag, a configuration change, restoring and stopping, then a
 * rewarded ad. Host plays Android's part. Because ShadowLog goes to standard output, every Unity
 * message and SDK log appears in order among the printed lines. It asserts nothing; the printed
 * output is the result.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: plays the Unity game's part, and the part of Android that Robolectric leaves to its
 * caller. Run it with {@code mvn -q test -Dtest=UnityHostExample}; inputs are system properties:
 * floatSize (1-3), dragPx, rewardUpId, appId, appToken.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // The defaults are float size 1, a 150 px drag and demo ad ids; a blank app id or token
        // would make the ad report false.
        int floatSize = Integer.getInteger("floatSize", 1);
        int dragPx = Integer.getInteger("dragPx", 150);
        String upId = System.getProperty("rewardUpId", "demo-reward-unit");
        String appId = System.getProperty("appId", "demo-app-id");
        String appToken = System.getProperty("appToken", "demo-app-token");
        // Sends Robolectric's log, and with it every UnitySendMessage call, to the console.
        ShadowLog.stream = System.out;

        System.out.println("== 1. overlay permission");
        UnityPlayerActivity activity = Host.game();
        System.out.println("checkOverlayPermission: " + ShowAnimSprite.checkOverlayPermission(activity));
        ShowAnimSprite.requestOverlayPermission(activity);
        // The permission starts denied, so this call opened the settings screen and its intent is
        // there to read.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("started: " + settings.getAction() + " " + settings.getData());
        // The grant must come before step 2, or showExitDialog would only ask for the permission
        // again.
        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("granted; checkOverlayPermission: " + ShowAnimSprite.checkOverlayPermission(activity));

        System.out.println("== 2. showExitDialog(activity, " + floatSize + ")");
        ServiceController<FloatingService> service = Host.showOverlay(activity, floatSize, null);
        // The task moves back from another thread, so the wait lets that finish before the state
        // is printed.
        Host.awaitTaskMovedToBack(activity);
        WindowManager.LayoutParams p = FloatingService.overlayParams;
        System.out.println("overlay " + p.width + "x" + p.height + " px at (" + p.x + ", " + p.y + ")"
                + ", overlayActive=" + FloatingService.overlayActive
                + ", player is the activity's own=" + (FloatingService.mUnityPlayer == activity.mUnityPlayer)
                + ", its alpha there=" + activity.mUnityPlayer.getAlpha()
                + ", task moved to back=" + shadowOf(activity).isTaskMovedToBack());

        System.out.println("== 3. drag " + dragPx + " px to the side");
        View v = FloatingService.mUnityPlayer.getView();
        Host.touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        // Five moves of one fifth of dragPx each (30, 60, 90, 120 and 150 px by default), so Unity
        // sees the drag progress before the release at the full distance.
        for (int step = 1; step <= 5; step++) {
            Host.touch(v, MotionEvent.ACTION_MOVE, dragPx * step / 5f, 0);
        }
        Host.touch(v, MotionEvent.ACTION_UP, dragPx, 0);
        System.out.println("after the drop: (" + p.x + ", " + p.y + ")");

        System.out.println("== 4. configuration change, restore, stop");
        // Whether the overlay recenters or snaps to a side depends on whether the drop docked it.
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Host.idle();
        System.out.println("after the configuration change: (" + p.x + ", " + p.y + ")");
        FloatingService.restoreOverlayToFullScreen();
        Host.idle();
        System.out.println("after restoreOverlayToFullScreen: overlayActive=" + FloatingService.overlayActive);
        // After destroy the player view has no parent, which the last line of this step prints.
        service.destroy();
        Host.idle();
        System.out.println("after stop: player in a window=" + (v.getParent() != null));

        System.out.println("== 5. rewarded ad " + upId);
        RewardXMActivity reward = Robolectric.buildActivity(RewardXMActivity.class).setup().get();
        reward.setRewardUpId(upId);
        reward.initMiMoSdk(activity, appId, appToken, true);
        reward.showMiRewardAd(activity);
        Host.idle();
    }
}
