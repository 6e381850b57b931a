// Stand-in for the Unity engine's player view: the engine is not rebuilt here. It renders nothing,
// and UnitySendMessage writes each message to Android's log under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
