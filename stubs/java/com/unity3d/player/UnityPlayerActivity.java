/*
 * Stand-in for Unity's player activity, which the game brings: it becomes the current activity and
 * shows one SurfaceView under the "unitySurfaceView" id, as Unity's render view. It is compiled for
 * the tests and the example and left out of the plug-in jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setId(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));
        setContentView(surfaceView);
    }
}
