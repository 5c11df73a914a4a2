/*
 * Checks the plug-in's frame-rate handling: an ordinary activity keeps the window's default
 * preferred refresh rate of 0, while a resumed Unity player asks for 60. The player's render
 * SurfaceView ends up with exactly one holder callback, even after being resumed twice.
 */
package com.beldevel.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameFrameRateControllerTest {
    @Test
    public void resumedPlayerActivityRequestsSixtyFps() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0f, other.getWindow().getAttributes().preferredRefreshRate, 0f);

        ActivityController<UnityPlayerActivity> player = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // setup() has already resumed once, so pause and resume make a second resume.
        player.pause().resume();
        UnityPlayerActivity activity = player.get();
        assertEquals(60f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        // The stub player gives its SurfaceView this id, looked up by name.
        int surfaceViewId = activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName());
        SurfaceView surfaceView = activity.findViewById(surfaceViewId);
        // After two resumes there is still one callback, so resuming again does not register a
        // second one.
        assertEquals(1, shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().size());
    }
}
