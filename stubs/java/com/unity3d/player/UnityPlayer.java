/*
 * Stand-in for Unity's player, which the game brings: only the current activity that the plug-in
 * reads. It is compiled for the tests and the example and left out of the plug-in jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
