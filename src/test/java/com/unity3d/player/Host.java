package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Plays the game's and Android's part for the tests, and reads what Unity receives. */
final class Host {
    /** The plug-in keeps its state in statics, which outlive a test in Robolectric's sandbox. */
    static void resetOverlayState() throws Exception {
        FloatingService.mUnityPlayer = null;
        FloatingService.overlayActive = false;
        FloatingService.overlayParams = null;
        FloatingService.requestedFloatSize = 2;
        Field dock = FloatingService.class.getDeclaredField("sDockDir");
        dock.setAccessible(true);
        dock.setInt(null, 0);
    }

    static UnityPlayerActivity game() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * showExitDialog, then Android's part: the intent it recorded goes to the running service, or
     * to a new one when {@code running} is null.
     */
    static ServiceController<FloatingService> showOverlay(Activity activity, int size,
                                                          ServiceController<FloatingService> running) {
        ShowAnimSprite.showExitDialog(activity, size);
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<FloatingService> service = running != null
                ? running.withIntent(start) : Robolectric.buildService(FloatingService.class, start).create();
        service.startCommand(0, 1);
        idle();
        return service;
    }

    /** showExitDialog moves the task back from its own thread once the overlay is up (3 s at most). */
    static void awaitTaskMovedToBack(Activity activity) throws InterruptedException {
        for (int waited = 0; !shadowOf(activity).isTaskMovedToBack() && waited < 3000; waited += 50) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A press at the origin, a move to (dx, dy) and a release there. */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, dx, dy);
        touch(view, MotionEvent.ACTION_UP, dx, dy);
    }

    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
