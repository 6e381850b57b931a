/*
 * Checks the overlay permission and moves the running Unity game into a floating window.
 * showExitDialog first makes sure the permission is granted. It then finds the activity's
 * UnityPlayer by reflection, or creates one, and hands it to FloatingService through a static
 * field. Next it makes the Unity view transparent and starts the service. Finally a background
 * thread waits up to 3 seconds for FloatingService.overlayActive before sending the task to the
 * back. FloatingService's static fields mUnityPlayer, requestedFloatSize and overlayActive are the
 * state shared with the service.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.Field;

public class ShowAnimSprite{
    public static boolean checkOverlayPermission(Activity activity) {
        Log.d("ShowAnimSprite", "checkOverlayPermission");
        // Returns the result of Settings.canDrawOverlays unchanged and only adds a log line when
        // permission is missing.
        if (!Settings.canDrawOverlays(activity)) {
            Log.d("ShowAnimSprite", "no overlay permission");
            return false;
        }
        return true;
    }

    public static void requestOverlayPermission(Activity activity) {
        // 当未获得悬浮窗权限时，引导用户前往系统设置页面授权。
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())
            );

            activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            Log.d("ShowAnimSprite", "request overlay permission");
        }
    }

    public static void showExitDialog(Activity activity) {
        // Uses a float size of 1 when none is given.
        showExitDialog(activity, 1);
    }

    public static void showExitDialog(Activity activity, int requestedFloatSize) {
        // 确保已经拥有悬浮窗权限，否则引导用户重新授权。
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())
            );

            activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            return;
        }

        UnityPlayer player = null;

        // 尝试复用 Unity 中已经存在的 UnityPlayer 实例，以保持状态与渲染出的内容一致。
        try {
            Class<?> clazz = activity.getClass();
            // Walks up the class hierarchy looking for a field named mUnityPlayer. A subclass
            // without the field moves on to its superclass, and so does a field holding null or a
            // non-UnityPlayer value. The walk stops at the first UnityPlayer found.
            while (clazz != null) {
                try {
                    Field field = clazz.getDeclaredField("mUnityPlayer");
                    field.setAccessible(true);
                    Object obj = field.get(activity);
                    if (obj instanceof UnityPlayer) {
                        player = (UnityPlayer) obj;
                        break;
                    }
                    clazz = clazz.getSuperclass();
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        } catch (Throwable ignored) {
        }

        // 将复用到的实例交给 FloatingService，避免重复创建额外的 UnityPlayer。
        if (player != null) {
            FloatingService.mUnityPlayer = player;
            Log.d("ShowAnimSprite", "UnityPlayer: reused existing instance");
        } else {
            try {
                // If creation fails, the method returns before the service is started.
                FloatingService.mUnityPlayer = new UnityPlayer(activity);
                Log.d("ShowAnimSprite", "UnityPlayer: created new instance");
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }

        // 后台保持 Unity 渲染，但不显示原主界面，避免重复 UI 干扰。
        // 获取 Unity 的 View 对象，并调整透明度和层级，
        // 尝试最大限度地避免与悬浮窗冲突。
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("ShowAnimSprite", "UnityPlayer before alpha=" + FloatingService.mUnityPlayer.getAlpha());
                    FloatingService.mUnityPlayer.setAlpha(0f);
                    Log.d("ShowAnimSprite", "UnityPlayer after  alpha=" + FloatingService.mUnityPlayer.getAlpha());
                    View v = FloatingService.mUnityPlayer.getView();
                    if (v != null) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        Log.d("ShowAnimSprite", "Unity view class=" + v.getClass().getName());
                        View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
                        Log.d("ShowAnimSprite", "Unity view parent=" + (parent == null ? "null" : parent.getClass().getName()));
                        // A SurfaceView draws in its own window layer. Putting it on top with a
                        // translucent format lets transparent pixels show through.
                        if (v instanceof SurfaceView) {
                            SurfaceView sv = (SurfaceView) v;
                            sv.setZOrderOnTop(true);
                            sv.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.d("ShowAnimSprite", "UI setup fail: " + t.getMessage());
                }
            }
        });

        // 启动悬浮窗服务，由服务负责把 UnityPlayer 的画面展示到悬浮窗中。
        FloatingService.requestedFloatSize = requestedFloatSize;
        Intent service = new Intent(activity, FloatingService.class);
        service.putExtra("floatSize", requestedFloatSize);
        // From API 26 (Android O), a service started from here must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(service);
        } else {
            activity.startService(service);
        }
        Log.d("ShowAnimSprite", "FloatingService start requested");

        // 等待 FloatingService 的悬浮窗初始化完成再退到后台，最多等待 3 秒。
        new Thread(() -> {
            int waited = 0;
            try {
                // Polls every 100 ms. If the overlay becomes active at 450 ms, the check at 500 ms
                // sees it and waited ends at 500. If it never becomes active, the loop stops at
                // 3000.
                while (!FloatingService.overlayActive && waited < 3000) {
                    Thread.sleep(100);
                    waited += 100;
                }
            } catch (InterruptedException e) {
                Log.d("ShowAnimSprite", "Overlay wait interrupted: " + e.getMessage());
            }
            final int w = waited;
            activity.runOnUiThread(() -> {
                try {
                    Log.d("ShowAnimSprite", "OverlayActive=" + FloatingService.overlayActive + ", waited=" + w + "ms");
                    // The task is moved to the back whether or not the overlay became active.
                    activity.moveTaskToBack(true);
                    Log.d("ShowAnimSprite", "moveTaskToBack(true) invoked");
                } catch (Throwable t) {
                    Log.d("ShowAnimSprite", "moveTaskToBack fail: " + t.getMessage());
                    // Retries once and ignores a second failure.
                    try { activity.moveTaskToBack(true); } catch (Throwable ignored) {}
                }
            });
        }).start();

        try {
            Log.d("ShowAnimSprite", "Notifying Unity of overlay open");
        } catch (Throwable t) {
            Log.d("ShowAnimSprite", "UnitySendMessage failed: " + t.getMessage());
        }
    }

    /**
     * Request code shared by both permission-settings launches above.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 2084;
}
