/*
 * Runs as a foreground service that hosts the Unity player's view in a floating window drawn over
 * other apps. onCreate moves the view out of any parent into a centered overlay window and
 * attaches a touch listener. The listener drags the window, keeps part of it on screen, and docks
 * it to the left or right edge when released close enough. Unity is told about pick-up, drag
 * direction, docking and re-centering through UnitySendMessage. onStartCommand posts the
 * notification and applies a new size level, and a configuration-change receiver re-docks or
 * re-centers the window. Static fields share the player, the window params, the size level, the
 * dock side and an active flag with other code.
 */
package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatingService extends Service {
    private static final String CHANNEL_ID = "FloatingServiceChannel";
    /**
     * Kept fixed so that each onStartCommand call's startForeground replaces the same notification
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set by other code. It must be non-null, with a non-null view, by the time onCreate's posted
     * setup runs, or the service stops itself.
     */
    public static volatile UnityPlayer mUnityPlayer;
    private WindowManager mWindowManager;
    /**
     * The player's view as added to the window manager. It stays null until setup runs, and every
     * later layout update checks it first.
     */
    private View mUnityView;
    private BroadcastReceiver mConfigChangedReceiver;
  
    /**
     * Rounds to the nearest pixel, so 36.4dp at density 3.0 gives 109.2, which becomes 109px.
     */
    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Prefers the display size from the window manager. Any failure is swallowed so that the
     * fallback below still runs.
     */
    private Point getScreenSizePx() {
        Point size = new Point();
        try {
            if (mWindowManager != null) {
                mWindowManager.getDefaultDisplay().getSize(size);
            }
        } catch (Throwable ignored) {
        }
      
        // A zero size, from a missing window manager or an exception, falls back to the resource
        // display metrics.
        if (size.x <= 0 || size.y <= 0) {
            size.x = getResources().getDisplayMetrics().widthPixels;
            size.y = getResources().getDisplayMetrics().heightPixels;
        }
        return size;
    }

    // Keeps at least MIN_VISIBLE_PX of the overlay on screen (gravity is CENTER, so x/y are offsets from the center)
    private void clampParamsKeepEdgeVisible(WindowManager.LayoutParams p, int viewWidth, int viewHeight, int MIN_VISIBLE_PX) {
        // Null params or an unmeasured view leave the position untouched.
        if (p == null) return;
        if (viewWidth <= 0 || viewHeight <= 0) return;

        Point screen = getScreenSizePx();
        int screenW = screen.x;
        int screenH = screen.y;
        if (screenW <= 0 || screenH <= 0) return;
      
        // Offsets are from the screen center. With screenW 1080, viewWidth 480 and MIN_VISIBLE_PX
        // 156, maxX is 780 - 156 = 624. At x = 624 the view's left edge sits at 540 + 624 - 240 =
        // 924, leaving exactly 156px visible.
        int maxX = (screenW + viewWidth) / 2 - MIN_VISIBLE_PX;
        int minX = MIN_VISIBLE_PX - (screenW + viewWidth) / 2;
        int maxY = (screenH + viewHeight) / 2 - MIN_VISIBLE_PX;
        int minY = MIN_VISIBLE_PX - (screenH + viewHeight) / 2;

      
        // The range is empty only when half of screen plus view is smaller than MIN_VISIBLE_PX.
        // The axis is then pinned to center.
        if (minX > maxX) { minX = 0; maxX = 0; }
        if (minY > maxY) { minY = 0; maxY = 0; }

        if (p.x < minX) p.x = minX;
        if (p.x > maxX) p.x = maxX;
        if (p.y < minY) p.y = minY;
        if (p.y > maxY) p.y = maxY;
    }
  
  /**
   * Size level from 1 to 3. onStartCommand writes it only inside that range, and other values fall
   * back to the level-2 sizes in the calc methods.
   */
  public static volatile int requestedFloatSize = 2; 
  public static volatile boolean overlayActive = false;
  /**
   * -1 means docked left, 1 docked right, 0 free. It is read by the configuration handler to
   * decide between re-snapping and re-centering.
   */
  private volatile static int sDockDir = 0;
  /**
   * This is the same object the touch listener captures as params. Changes made by onStartCommand
   * or the configuration handler are therefore seen by the next drag, and vice versa.
   */
  public static WindowManager.LayoutParams overlayParams;
  
    /**
     * Uses the same edge offsets as the clamp. It reports a side only when x is within 1px of that
     * clamp limit, not merely near it.
     */
    private int getDockDirIfAtHorizontalEdge(WindowManager.LayoutParams p, int viewWidth, int MIN_VISIBLE_PX) {
        if (p == null) return 0;
        if (viewWidth <= 0) return 0;
        Point screen = getScreenSizePx();
        int screenW = screen.x;
        if (screenW <= 0) return 0;

        int leftX = MIN_VISIBLE_PX - (screenW + viewWidth) / 2;
        int rightX = (screenW + viewWidth) / 2 - MIN_VISIBLE_PX;
        if (leftX > rightX) return 0; 

        final int EPS = 1; 
        if (Math.abs(p.x - leftX) <= EPS) return -1;
        if (Math.abs(p.x - rightX) <= EPS) return 1;
        return 0;
    }

  
    /**
     * Because leftX is exactly -rightX, the two distances are equal only when p.x is 0. That tie
     * goes to the right edge.
     */
    private int snapParamsToNearestHorizontalEdge(WindowManager.LayoutParams p, int viewWidth, int MIN_VISIBLE_PX) {
        if (p == null) return 0;
        if (viewWidth <= 0) return 0;
        Point screen = getScreenSizePx();
        int screenW = screen.x;
        if (screenW <= 0) return 0;

        int leftX = MIN_VISIBLE_PX - (screenW + viewWidth) / 2;
        int rightX = (screenW + viewWidth) / 2 - MIN_VISIBLE_PX;

        if (leftX > rightX) {
            p.x = 0;
            return 0;
        }

        int dLeft = Math.abs(p.x - leftX);
        int dRight = Math.abs(p.x - rightX);
        if (dLeft == dRight) {
          
            if (p.x < 0) {
                p.x = leftX;
                return -1;
            } else {
                p.x = rightX;
                return 1;
            }
        }
        if (dLeft < dRight) {
            p.x = leftX;
            return -1;
        } else {
            p.x = rightX;
            return 1;
        }
    }

  
    /**
     * Same edge limits as above, with a caller-given tolerance. With rightX 624 and a tolerance of
     * 165px, any x from 459 upward reports 1.
     */
    private int getDockDirIfNearHorizontalEdge(WindowManager.LayoutParams p, int viewWidth, int MIN_VISIBLE_PX, int TOLERANCE_PX) {
        if (p == null) return 0;
        if (viewWidth <= 0) return 0;
        Point screen = getScreenSizePx();
        int screenW = screen.x;
        if (screenW <= 0) return 0;

        int leftX = MIN_VISIBLE_PX - (screenW + viewWidth) / 2;
        int rightX = (screenW + viewWidth) / 2 - MIN_VISIBLE_PX;
        if (leftX > rightX) return 0;

        if (Math.abs(p.x - leftX) <= TOLERANCE_PX) return -1;
        if (Math.abs(p.x - rightX) <= TOLERANCE_PX) return 1;
        return 0;
    }
  
    /**
     * Only -1 selects the left edge. Any other non-zero dir selects the right edge.
     */
    private void snapParamsToHorizontalEdge(WindowManager.LayoutParams p, int viewWidth, int MIN_VISIBLE_PX, int dir) {
        if (p == null) return;
        if (dir == 0) return;
        if (viewWidth <= 0) return;
        Point screen = getScreenSizePx();
        int screenW = screen.x;
        if (screenW <= 0) return;

        int leftX = MIN_VISIBLE_PX - (screenW + viewWidth) / 2;
        int rightX = (screenW + viewWidth) / 2 - MIN_VISIBLE_PX;

        // With no valid horizontal range the window is centered horizontally and no side is
        // applied.
        if (leftX > rightX) {
            p.x = 0;
            return;
        }

        if (dir == -1) p.x = leftX;
        else p.x = rightX;
    }

    /**
     * Posted to the main thread because window layout updates must run there. Any failure is
     * swallowed so a configuration change can never crash the service.
     */
    private void adjustOverlayOnConfigurationChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mWindowManager == null || overlayParams == null || mUnityView == null) return;
                if (mUnityView.getParent() == null) return;

                final int MIN_VISIBLE_PX = dpToPx(minVisibleEdgeDpForSize(requestedFloatSize));

                // Before the first layout pass the measured size is 0, so the requested window
                // size stands in.
                int curW = (mUnityView.getWidth() > 0) ? mUnityView.getWidth() : overlayParams.width;
                int curH = (mUnityView.getHeight() > 0) ? mUnityView.getHeight() : overlayParams.height;

                final int dir = sDockDir;
                // An undocked window is moved back to the screen center, rather than kept at an
                // offset that may no longer fit. Unity is then notified.
                if (dir == 0) {
                    overlayParams.x = 0;
                    overlayParams.y = 0;
                    clampParamsKeepEdgeVisible(overlayParams, curW, curH, MIN_VISIBLE_PX);
                    mWindowManager.updateViewLayout(mUnityView, overlayParams);
                    UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayRecentered", "");
                } else {
                    // A docked window stays on its side: the edge offset is recomputed from the
                    // new screen width and y is clamped into the new height.
                    snapParamsToHorizontalEdge(overlayParams, curW, MIN_VISIBLE_PX, dir);
                    clampParamsKeepEdgeVisible(overlayParams, curW, curH, MIN_VISIBLE_PX);
                    mWindowManager.updateViewLayout(mUnityView, overlayParams);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    private void registerConfigChangedReceiverIfNeeded() {
        if (mConfigChangedReceiver != null) return;
        // ACTION_CONFIGURATION_CHANGED is delivered only to receivers registered at runtime, hence
        // this dynamic registration.
        mConfigChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    adjustOverlayOnConfigurationChanged();
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            registerReceiver(mConfigChangedReceiver, filter);
        } catch (Throwable ignored) {
            // Clearing the field on failure lets a later call try to register again.
            mConfigChangedReceiver = null;
        }
    }

    private void unregisterConfigChangedReceiverIfNeeded() {
        if (mConfigChangedReceiver == null) return;
        try {
            unregisterReceiver(mConfigChangedReceiver);
        } catch (Throwable ignored) {
        }
        // Cleared even if unregistering threw, so the next register call is not skipped.
        mConfigChangedReceiver = null;
    }

    private int calcOverlayWidthPx(int sizeLevel) {
        // Level 3 scales by 1.3 and level 1 by 0.7. At level 3 the width is 208dp and at level 1
        // it is 112dp; any other level gives 160dp.
        float scale = (sizeLevel == 3) ? 1.3f : ((sizeLevel == 1) ? 0.7f : 1.0f);
        return dpToPx(160f * scale);
    }

    private int calcOverlayHeightPx(int sizeLevel) {
        // Heights follow the same scale: 156dp, 84dp or 120dp.
        float scale = (sizeLevel == 3) ? 1.3f : ((sizeLevel == 1) ? 0.7f : 1.0f);
        return dpToPx(120f * scale);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerConfigChangedReceiverIfNeeded();

        // Without overlay permission addView would fail, so the service ends before building any
        // window.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }

        int windowType;
        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from API 26 on. Older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. FLAG_LAYOUT_NO_LIMITS lets
        // the window extend past the screen edges, which the partial-visibility clamp relies on.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        // CENTER gravity makes x and y offsets from the screen center, the frame used by every
        // clamp and snap method here.
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        // These explicit sizes replace the WRAP_CONTENT given to the constructor.
        params.width = calcOverlayWidthPx(requestedFloatSize);
        params.height = calcOverlayHeightPx(requestedFloatSize);
        params.alpha = 1f;

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Deferred to the main looper because the Unity view and window manager must be touched on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mUnityPlayer == null || mUnityPlayer.getView() == null) {
                    stopSelf();
                    return;
                }
                final View v = mUnityPlayer.getView();
                mUnityView = v;
                overlayParams = params;

                // A view may have only one parent, so it is first detached from any ViewGroup it
                // still belongs to. Otherwise addView would throw.
                if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }

                if (v.getParent() == null) {
                    mWindowManager.addView(v, params);
                }

              // Single-element arrays act as mutable state shared between calls of the anonymous
              // listener. They hold one gesture's start position, touch point and drag flag.
              int[] initX = new int[1];
              int[] initY = new int[1];
              float[] touchX = new float[1];
              float[] touchY = new float[1];
              boolean[] dragging = new boolean[1];

              final int DRAG_THRESHOLD_DP = 8;
              // Movement below this distance is treated as a tap, not a drag.
              final float dragThresholdPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAG_THRESHOLD_DP, getResources().getDisplayMetrics());

              // Last horizontal direction reported to Unity. It lets OnOverlayDrag fire only when
              // the direction flips.
              final int[] lastDir = new int[1];
              v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initX[0] = params.x;
                                initY[0] = params.y;
                                touchX[0] = event.getRawX();
                                touchY[0] = event.getRawY();
                                dragging[0] = false;
                                lastDir[0] = 0;
                              // Returning false leaves the down event to the view itself, so taps
                              // still reach the Unity content.
                              return false;
                            case MotionEvent.ACTION_MOVE: {
                                float dx = event.getRawX() - touchX[0];
                                float dy = event.getRawY() - touchY[0];

                                if (!dragging[0]) {
                                    // The drag starts only once the finger has moved 8dp in total.
                                    // Starting a drag undocks the window by resetting sDockDir.
                                    if (Math.hypot(dx, dy) >= dragThresholdPx) {
                                        dragging[0] = true;
                                        sDockDir = 0; 

                                        // A purely vertical movement (dx of 0) counts as leftward.
                                        int dir = (dx > 0) ? 1 : -1;
                                        if (lastDir[0] != dir) {
                                            lastDir[0] = dir;
                                            if (mUnityPlayer != null) {
                                                UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "StartPickUpPet", "success");
                                                UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayDrag", (dir == 1) ? "1" : "-1");
                                            }
                                        }
                                    }
                                }

                                if (dragging[0]) {
                                    // The position is recomputed from the gesture's start each
                                    // time, not added per event, so truncation to int does not
                                    // build up.
                                    params.x = initX[0] + (int) dx;
                                    params.y = initY[0] + (int) dy;

                                    int viewW = (v.getWidth() > 0) ? v.getWidth() : params.width;
                                    int viewH = (v.getHeight() > 0) ? v.getHeight() : params.height;
                                    final int MIN_VISIBLE_PX = dpToPx(minVisibleEdgeDpForSize(requestedFloatSize));
                                    clampParamsKeepEdgeVisible(params, viewW, viewH, MIN_VISIBLE_PX);

                                    mWindowManager.updateViewLayout(v, params);

                                    // Direction comes from the total offset since touch-down, not
                                    // from the last step. It flips only when the finger crosses
                                    // the start column.
                                    int dir = (dx > 0) ? 1 : -1;
                                    if (dir != lastDir[0]) {
                                        lastDir[0] = dir;
                                        if (mUnityPlayer != null) {
                                            UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayDrag", (dir == 1) ? "1" : "-1");
                                        }
                                    }

                                    return true;
                                }
                              // Before the threshold is crossed, moves are left to the view.
                              return false;
                            }
                            // A cancelled drag is not docked. It only ends the pick-up and resets
                            // the dock state.
                            case MotionEvent.ACTION_CANCEL:
                                if (dragging[0]) {
                                    if (mUnityPlayer != null) {
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "StopPickUpPet", "success");
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayDrag", "0");
                                    }
                                    dragging[0] = false;
                                    sDockDir = 0;
                                    return true;
                                }
                              return false;
                            case MotionEvent.ACTION_UP:
                                if (dragging[0]) {
                                    if (mUnityPlayer != null) {
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "StopPickUpPet", "success");
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayDrag", "0");
                                    }

                                    int viewW = (v.getWidth() > 0) ? v.getWidth() : params.width;
                                    int viewH = (v.getHeight() > 0) ? v.getHeight() : params.height;
                                    final int MIN_VISIBLE_PX = dpToPx(minVisibleEdgeDpForSize(requestedFloatSize));
                                    // The window is clamped once more before docking is tested, so
                                    // the edge test sees a position inside the allowed range.
                                    clampParamsKeepEdgeVisible(params, viewW, viewH, MIN_VISIBLE_PX);

                                    final int EDGE_TRIGGER_DP = 55; 
                                    final int EDGE_TRIGGER_PX = dpToPx(EDGE_TRIGGER_DP);

                                    // Release within 55dp of either clamp limit snaps the window
                                    // fully to that limit and records the side for configuration
                                    // changes.
                                    int dir = getDockDirIfNearHorizontalEdge(params, viewW, MIN_VISIBLE_PX, EDGE_TRIGGER_PX);
                                    if (dir != 0) {
                                        snapParamsToHorizontalEdge(params, viewW, MIN_VISIBLE_PX, dir);
                                        sDockDir = dir;
                                    } else {
                                        sDockDir = 0;
                                    }

                                    mWindowManager.updateViewLayout(v, params);

                                    // Edge notifications are sent only after the final layout
                                    // update, and only when a side was chosen.
                                    if (dir != 0 && mUnityPlayer != null) {
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayDrag", String.valueOf(dir == 1 ? 1 : -1));
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayReachEdge", (dir == 1) ? "1" : "-1");
                                    }

                                    dragging[0] = false;
                                    return true;
                                }
                              return false;
                        }
                      return false;
                    }
                });

                // The player is resumed and given focus only after the view is in the window and
                // the listener is set.
                mUnityPlayer.resume();
                mUnityPlayer.windowFocusChanged(true);
              
                // Set only on a fully successful setup. Any exception stops the service instead.
                overlayActive = true;
            } catch (Throwable t) {
                t.printStackTrace();
                stopSelf();
            }
        });
    }
  
  /**
   * Static so callers without a service instance can clear the flag. The change is posted to the
   * main thread, so it lands after already-queued work.
   */
  public static void restoreOverlayToFullScreen() {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    overlayActive = false;
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannelIfNeeded();
        // Called first so the service enters the foreground before any queued work. A sticky
        // restart calls this again with a null intent, which the check below allows.
        startForeground(NOTIFICATION_ID, buildNotification());

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (intent != null) {
                    // A missing extra keeps the current level, and values outside 1 to 3 are
                    // ignored.
                    int newSize = intent.getIntExtra("floatSize", requestedFloatSize);
                    if (newSize >= 1 && newSize <= 3) {
                        requestedFloatSize = newSize;
                    }
                }

              // Before onCreate's setup has run there is no window yet. Only the size level is
              // stored, and onCreate's own setup reads it.
              if (mWindowManager == null || overlayParams == null || mUnityView == null) return;
              if (mUnityView.getParent() == null) return;

              overlayParams.width = calcOverlayWidthPx(requestedFloatSize);
              overlayParams.height = calcOverlayHeightPx(requestedFloatSize);

              final int MIN_VISIBLE_PX = dpToPx(minVisibleEdgeDpForSize(requestedFloatSize));

              // getWidth may still report the old size until the new layout pass, so the clamp can
              // use the previous dimensions.
              int curW = (mUnityView.getWidth() > 0) ? mUnityView.getWidth() : overlayParams.width;
              int curH = (mUnityView.getHeight() > 0) ? mUnityView.getHeight() : overlayParams.height;

              clampParamsKeepEdgeVisible(overlayParams, curW, curH, MIN_VISIBLE_PX);

              mWindowManager.updateViewLayout(mUnityView, overlayParams);
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        });

        // Posted after the runnable above on the same main looper, so it re-centers or re-docks
        // using the size that runnable applied.
        adjustOverlayOnConfigurationChanged();

        // START_STICKY asks the system to restart the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel again would be harmless, but the early return keeps user changes to
        // the existing channel untouched.
        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        if (existing != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Floating Overlay",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Floating overlay service");
        nm.createNotificationChannel(channel);
    }

    /**
     * Channels exist from API 26 on. Older releases use the deprecated single-argument builder,
     * where setPriority controls prominence.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setContentTitle("宠物陪伴中..")
                .setContentText("来和我一起玩呀！")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterConfigChangedReceiverIfNeeded();

        // Cleared right away on the calling thread, before the posted view removal runs.
        overlayActive = false;
      
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mUnityPlayer != null &&
                        mUnityPlayer.getView() != null &&
                        mUnityPlayer.getView().getParent() != null) {
                    // Removal is posted, so it runs after the service's teardown. It goes through
                    // mWindowManager, which was set in onCreate before the view was added.
                    mWindowManager.removeView(mUnityPlayer.getView());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Pauses the player and drops focus before moving the view, then re-adds it as an overlay and
     * resumes it. The order mirrors the pause and resume pair around the parent change.
     */
    private void attachUnityView(View view, WindowManager.LayoutParams params) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                    if (mUnityPlayer != null) {
                        mUnityPlayer.windowFocusChanged(false);
                        mUnityPlayer.pause();
                    }
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Gives the view layout params matching the overlay size, replacing any left from
                // its previous parent.
                ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(params.width,params.height);
                view.setLayoutParams(lp);
                if (view.getParent() == null) {
                    mWindowManager.addView(view, params);
                }
                if (mUnityPlayer != null) {
                    mUnityPlayer.requestFocus();
                    mUnityPlayer.windowFocusChanged(true);
                    mUnityPlayer.resume();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                stopSelf();
            }
        });
    }

    /**
     * Pauses the player before removing its view, so rendering stops before the window goes away.
     */
    private void detachUnityView(View view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mUnityPlayer != null) {
                    mUnityPlayer.windowFocusChanged(false);
                    mUnityPlayer.pause();
                }

                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                    mWindowManager.removeView(view);
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

  /**
   * Minimum visible width in dp for each level. Each value is about 0.325 of that level's overlay
   * width (160dp × 0.325 = 52); any level other than 2 or 3 gets the level-1 value.
   */
  private static float minVisibleEdgeDpForSize(int sizeLevel) {
      if (sizeLevel == 2) {
          return 52.0f;
      }
      if (sizeLevel == 3) {
          return 67.6f;
      }
      return 36.399998f;
    }
  
}
