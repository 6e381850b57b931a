/*
 * Checks ShowAnimSprite against Robolectric's overlay permission, which starts denied. Without the
 * permission, the calls open the system permission screen and go no further. With it,
 * showExitDialog hands a UnityPlayer to FloatingService and starts that service with the requested
 * float size. The service is then started by hand, as Android would do, before the task is seen
 * moving to the back.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ShowAnimSpriteTest {
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        Host.resetOverlayState();
        game = Host.game();
    }

    /**
     * The screen is opened for a result with request code 2084 and a package: URI that names this
     * app.
     */
    private void assertOpenedPermissionScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.intent.getData());
        assertEquals(2084, started.requestCode);
    }

    @Test
    public void checkFollowsTheOverlayPermission() {
        assertFalse(ShowAnimSprite.checkOverlayPermission(game));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(ShowAnimSprite.checkOverlayPermission(game));
    }

    @Test
    public void requestOpensThePermissionScreenOnlyWhenMissing() {
        ShowAnimSprite.requestOverlayPermission(game);
        assertOpenedPermissionScreen(game);

        ShadowSettings.setCanDrawOverlays(true);
        ShowAnimSprite.requestOverlayPermission(game);
        // Once the permission is granted, nothing further is started.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void withoutPermissionShowOnlyAsksForIt() {
        ShowAnimSprite.showExitDialog(game, 2);

        assertOpenedPermissionScreen(game);
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
        // FloatingService is given no player.
        assertNull(FloatingService.mUnityPlayer);
    }

    @Test
    public void showMovesTheGamesPlayerToTheOverlayAndTheTaskBack() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShowAnimSprite.showExitDialog(game, 3);

        // The overlay takes the game's own player, which is made fully transparent in the
        // activity.
        assertSame(game.mUnityPlayer, FloatingService.mUnityPlayer);
        assertEquals(0f, game.mUnityPlayer.getAlpha(), 0f);
        Intent start = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(FloatingService.class.getName(), start.getComponent().getClassName());
        assertEquals(3, start.getIntExtra("floatSize", 0));

        // The task only moves back, from another thread, once the overlay is up. So the service
        // must run its start command first, and the test then waits up to 3 s.
        Robolectric.buildService(FloatingService.class, start).create().startCommand(0, 1);
        Host.awaitTaskMovedToBack(game);
        assertTrue(FloatingService.overlayActive);
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }

    @Test
    public void anActivityWithoutAPlayerGetsANewOneAtSizeOne() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // The one-argument overload, called on an activity without a player, creates a new player
        // and asks for float size 1.
        ShowAnimSprite.showExitDialog(plain);

        assertNotNull(FloatingService.mUnityPlayer);
        assertNotSame(game.mUnityPlayer, FloatingService.mUnityPlayer);
        assertEquals(1, shadowOf(plain.getApplication()).getNextStartedService().getIntExtra("floatSize", 0));
    }
}
