// Stand-in for the Unity engine's player view, which cannot run here. It is a plain FrameLayout:
// the lifecycle calls are only logged, and every message for the game's scripts is written to
// the log under the tag "UnitySendMessage" as "object.method: message".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnitySendMessage", object + "." + method + ": " + message);
    }

    private void lifecycle(String call) {
        Log.d("UnityPlayer", call);
    }

    public void pause() { lifecycle("pause"); }
    public void resume() { lifecycle("resume"); }
    public void start() { lifecycle("start"); }
    public void stop() { lifecycle("stop"); }
    public void destroy() { lifecycle("destroy"); }
    public void lowMemory() { lifecycle("lowMemory"); }
    public void configurationChanged(Configuration config) { lifecycle("configurationChanged"); }
    public void windowFocusChanged(boolean hasFocus) { lifecycle("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) {
        lifecycle("injectEvent " + event);
        return true;
    }
}
