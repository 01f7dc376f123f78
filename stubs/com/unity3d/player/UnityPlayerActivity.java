/*
 * Stand-in for the Unity engine's UnityPlayerActivity, for building and testing the plugin outside Unity.
 * Unity supplies the real class; like the engine's, it shows a UnityPlayer and makes itself the current activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this));
        UnityPlayer.currentActivity = this;
    }
}
