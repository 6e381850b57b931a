/*
 * Drives FloatingService through Host and checks the window parameters it keeps in
 * FloatingService.overlayParams and the messages Unity receives, which are read back from the log.
 * Each test resets the plug-in's statics, grants the overlay permission and starts the service
 * through showExitDialog. Touches go straight to the player view, so the service's drag handling
 * changes params.x and params.y. These are offsets from the screen centre because the window uses
 * Gravity.CENTER. At xhdpi, float sizes 1, 2 and 3 give 112 x 84, 160 x 120 and 208 x 156 dp.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;

/** At xhdpi one dp is two px; the screen is 640 x 940 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class FloatingServiceTest {
    /**
     * Unity gets this once per start command and again when a configuration change recenters the
     * overlay, so counting it counts those events.
     */
    private static final String RECENTERED = "ShowAnimSpriteManager.OnOverlayRecentered()";

    private UnityPlayerActivity game;
    /**
     * Set by show() from the statics, so these are the very objects the service changes; later
     * assertions read them after touches without fetching them again.
     */
    private View view;
    private WindowManager.LayoutParams params;

    /**
     * The statics survive between tests, so they are cleared first; the game must exist before
     * show() because showExitDialog takes its player.
     */
    @Before
    public void setUp() throws Exception {
        Host.resetOverlayState();
        ShadowSettings.setCanDrawOverlays(true);
        game = Host.game();
    }

    /**
     * Host.showOverlay idles the main looper after the start command, so the player and
     * overlayParams are in place when they are read here.
     */
    private ServiceController<FloatingService> show(int size) {
        ServiceController<FloatingService> service = Host.showOverlay(game, size, null);
        view = FloatingService.mUnityPlayer.getView();
        params = FloatingService.overlayParams;
        return service;
    }

    /**
     * Robolectric's shadow of the application's window manager; its view list shows whether the
     * overlay is attached.
     */
    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(game.getApplication().getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void startPutsThePlayerInAnOverlayWindow() {
        // Size 1 at xhdpi: 112 x 84 dp gives 224 x 168 px.
        ServiceController<FloatingService> service = show(1);

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(windows().getViews().contains(view));
        assertSame(params, view.getLayoutParams());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(224, params.width);
        assertEquals(168, params.height);
        assertTrue(FloatingService.overlayActive);
        assertEquals(Collections.singletonList(RECENTERED), Host.unityMessages());
    }

    @Test
    public void everyStartSizesByFloatSizeAndRecenters() {
        ServiceController<FloatingService> service = show(1);
        // Moving the window first shows that a repeat start resets x as well as resizing.
        params.x = 100;
        Host.showOverlay(game, 3, service);
        assertEquals(416, params.width);
        assertEquals(312, params.height);
        assertEquals(0, params.x);

        Host.showOverlay(game, 2, service);
        assertEquals(320, params.width);
        assertEquals(240, params.height);

        // Size 7 is out of range and gives the 320 px width of size 2; each of the four starts
        // sent one recenter message.
        Host.showOverlay(game, 7, service);
        assertEquals(320, params.width);
        assertEquals(Arrays.asList(RECENTERED, RECENTERED, RECENTERED, RECENTERED), Host.unityMessages());
    }

    @Test
    public void stopsItselfWithoutPermissionOrPlayer() {
        // Without the permission the service stops itself during create, with no idle needed.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingService service = Robolectric.buildService(FloatingService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the permission but no player, because resetOverlayState cleared it, the stop only
        // shows after the main looper idles.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(FloatingService.class).create().get();
        Host.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(FloatingService.overlayActive);
    }

    @Test
    public void dragMovesTheOverlayAndTellsUnity() {
        show(1);
        // The window follows the finger one to one: 100 px right and 50 px down from the centre.
        Host.drag(view, 100, 50);

        assertEquals(100, params.x);
        assertEquals(50, params.y);
        assertEquals(Arrays.asList(RECENTERED,
                "ShowAnimSpriteManager.StartPickUpPet(success)", "ShowAnimSpriteManager.OnOverlayDrag(1)",
                "ShowAnimSpriteManager.StopPickUpPet(success)", "ShowAnimSpriteManager.OnOverlayDrag(0)"),
                Host.unityMessages());
    }

    @Test
    public void dragIsClampedSoPartStaysOnScreen() {
        show(1);
        Host.touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        // A far move pins both axes: left at -(640 + 224) / 2 + 73 = -359 px, bottom at (940 +
        // 168) / 2 - 73 = 481 px.
        Host.touch(view, MotionEvent.ACTION_MOVE, -5000, 5000);

        // Half of screen and view, less 36.4 dp (73 px) kept visible.
        assertEquals(-(640 + 224) / 2 + 73, params.x);
        assertEquals((940 + 168) / 2 - 73, params.y);
        // Reaching the left limit reports -1 to Unity.
        assertTrue(Host.unityMessages().contains("ShowAnimSpriteManager.OnOverlayDrag(-1)"));
    }

    @Test
    public void moveUnderThresholdLeavesItInPlace() {
        show(1);
        // A 15 px move stays under the drag threshold, so dispatchTouchEvent returns false for all
        // three events and nothing moves or is sent.
        assertFalse(Host.touch(view, MotionEvent.ACTION_DOWN, 0, 0));
        assertFalse(Host.touch(view, MotionEvent.ACTION_MOVE, 15, 0));
        assertFalse(Host.touch(view, MotionEvent.ACTION_UP, 15, 0));

        assertEquals(0, params.x);
        assertEquals(Collections.singletonList(RECENTERED), Host.unityMessages());
    }

    @Test
    public void dropNearASideDocksThere() {
        show(1);
        // -359 px, the same left limit as in the clamp test; a drop at -259 px, 100 px inside it,
        // still docks.
        int leftEdge = -(640 + 224) / 2 + 73;
        Host.drag(view, leftEdge + 100, 0);

        assertEquals(leftEdge, params.x);
        // The docking messages come after those of the press, move and release, at indices 5 and
        // 6.
        assertEquals(Arrays.asList("ShowAnimSpriteManager.OnOverlayDrag(-1)",
                "ShowAnimSpriteManager.OnOverlayReachEdge(-1)"),
                Host.unityMessages().subList(5, 7));
    }

    @Test
    public void cancelledDragStaysWhereItIs() {
        show(1);
        Host.touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        Host.touch(view, MotionEvent.ACTION_MOVE, 300, 0);
        // ACTION_CANCEL ends the pick-up but does not dock: x stays at 300, though that is only 59
        // px from the right limit of 359 px, where a release would dock.
        Host.touch(view, MotionEvent.ACTION_CANCEL, 300, 0);

        assertEquals(300, params.x);
        assertFalse(Host.unityMessages().contains("ShowAnimSpriteManager.OnOverlayReachEdge(1)"));
        assertTrue(Host.unityMessages().contains("ShowAnimSpriteManager.StopPickUpPet(success)"));
    }

    @Test
    public void screenChangeRecentersOrSnapsToTheDockedSide() {
        show(1);
        Host.drag(view, 100, 50);
        // With nothing docked, a configuration change puts the window back at 0,0 and tells Unity
        // again.
        game.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Host.idle();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        assertEquals(RECENTERED, Host.unityMessages().get(Host.unityMessages().size() - 1));

        // Released 59 px from the right limit of 359 px, the overlay docks right.
        Host.drag(view, 300, 0);
        // At xhdpi, 480 dp is 960 px, so the new right limit is (960 + 224) / 2 - 73 = 519 px, and
        // the docked window snaps there instead of recentering.
        RuntimeEnvironment.setQualifiers("+w480dp-h320dp");
        game.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Host.idle();
        assertEquals((960 + 224) / 2 - 73, params.x);
    }

    @Test
    public void restoreOnlyClearsOverlayActive() {
        show(1);
        // Only the flag changes; the player stays attached to its window.
        FloatingService.restoreOverlayToFullScreen();
        Host.idle();

        assertFalse(FloatingService.overlayActive);
        assertTrue(windows().getViews().contains(view));
    }

    @Test
    public void stopRemovesTheOverlayAndTheReceiver() {
        // Destroying the service detaches the player from the window manager and unregisters its
        // configuration-change receiver.
        show(1).destroy();
        Host.idle();

        assertFalse(windows().getViews().contains(view));
        assertNull(view.getParent());
        assertFalse(shadowOf(game.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
    }
}
