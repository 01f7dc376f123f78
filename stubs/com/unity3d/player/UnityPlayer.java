/*
 * Stand-in for the Unity engine's UnityPlayer, for building and testing the plugin outside Unity.
 * Unity supplies the real class; this one holds only the members that the plugin calls.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    /* Logs what Unity would receive: gameObject.methodName(message) */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs, whereas Unity's version invokes the method on that GameObject.
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
