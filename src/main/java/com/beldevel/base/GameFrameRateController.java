/*
 * Requests 60 fps whenever an activity descended from the Unity player activity resumes, both as
 * the window's preferred refresh rate and on the Unity render Surface. A lifecycle callback posts
 * a UI-thread task that sets the window preference and finds the view with the resource name
 * "unitySurfaceView". If that view is not yet in the tree, a global layout listener waits for it.
 * Once found, one SurfaceHolder callback per view reapplies the rate whenever the Surface is
 * created or changed. Pending listeners and attached callbacks are kept in weak maps keyed by
 * activity and view.
 */
package com.beldevel.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;

import java.util.WeakHashMap;

/**
 * Declares the high frame-rate intent of Unity's fullscreen render {@link Surface}
 * whenever a Unity player Activity is resumed.
 */
final class GameFrameRateController {
    private static final String TAG = "GameFrameRate";
    private static final float TARGET_FRAME_RATE = 60.0f;
    private static final String UNITY_SURFACE_VIEW_RESOURCE_NAME = "unitySurfaceView";
    /**
     * Weak keys let views and activities be collected. This map only stops a second callback being
     * added to the same view.
     */
    private static final WeakHashMap<SurfaceView, Callback> surfaceCallbacks = new WeakHashMap<>();
    private static final WeakHashMap<Activity, OnGlobalLayoutListener> pendingLayoutListeners =
            new WeakHashMap<>();
    /**
     * Checked and set inside the synchronized register, so a second call adds no duplicate
     * callbacks.
     */
    private static boolean registered = false;

    private GameFrameRateController() {
    }

    static synchronized void register(Application application) {
        if (registered) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Drops any layout listener still waiting for this activity's surface view.
                removeLayoutListener(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isUnityPlayer(activity)) {
                    requestTargetFrameRate(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        registered = true;
    }

    private static boolean isUnityPlayer(Activity activity) {
        Class<?> activityClass = activity.getClass();
        // Walks the class chain comparing names, so subclasses of the Unity player activity match
        // without referencing that class directly.
        while (activityClass != null) {
            if ("com.unity3d.player.UnityPlayerActivity".equals(activityClass.getName())) {
                return true;
            }
            activityClass = activityClass.getSuperclass();
        }
        return false;
    }

    private static void resolveUnitySurfaceView(Activity activity) {
        @SuppressLint("DiscouragedApi")
        int surfaceViewId = activity.getResources().getIdentifier(
                UNITY_SURFACE_VIEW_RESOURCE_NAME,
                "id",
                activity.getPackageName());
        // getIdentifier returns 0 when the name is not among the app's id resources. The lookup
        // then stops instead of picking some other view.
        if (surfaceViewId == 0) {
            Log.e(TAG, "Unity Player does not expose the expected \"" +
                    UNITY_SURFACE_VIEW_RESOURCE_NAME + "\" resource id; refusing to guess the render Surface.");
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        // Attaches at once when the view is already in the tree; otherwise it waits for later
        // layout passes.
        if (!tryAttachUnitySurfaceView(activity, decorView, surfaceViewId)) {
            awaitUnitySurfaceView(activity, decorView, surfaceViewId);
        }
    }

    private static void awaitUnitySurfaceView(
            Activity activity,
            View decorView,
            int surfaceViewId
    ) {
        // An earlier listener for the same activity is cleared first, so repeated resumes leave at
        // most one waiting listener per activity.
        removePendingLayoutListener(activity);
        final OnGlobalLayoutListener listener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on each layout pass until the view appears. The result is ignored because a
                // successful attempt removes this listener itself.
                tryAttachUnitySurfaceView(activity, decorView, surfaceViewId);
            }
        };
        pendingLayoutListeners.put(activity, listener);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private static boolean tryAttachUnitySurfaceView(
            Activity activity,
            View decorView,
            int surfaceViewId
    ) {
        final View view = decorView.findViewById(surfaceViewId);
        if (view == null) {
            return false;
        }
        // Waiting ends as soon as a view with the id exists, even if it is not a SurfaceView. So
        // true means "stop waiting", not "attached".
        removePendingLayoutListener(activity);
        if (!(view instanceof SurfaceView)) {
            Log.e(TAG, "Resource \"" + UNITY_SURFACE_VIEW_RESOURCE_NAME + "\" resolved to " +
                    view.getClass().getName() + ", not a SurfaceView.");
            return true;
        }

        attachToSurface((SurfaceView) view);
        return true;
    }

    private static void requestTargetFrameRate(Activity activity) {
        // Window attributes and views must be touched on the UI thread. runOnUiThread runs the
        // task immediately if it is already on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWindowRefreshRate(activity);
                resolveUnitySurfaceView(activity);
            }
        });
    }

    private static void removeLayoutListener(Activity activity) {
        removePendingLayoutListener(activity);
    }

    private static void removePendingLayoutListener(Activity activity) {
        final OnGlobalLayoutListener listener = pendingLayoutListeners.remove(activity);
        if (listener == null) {
            return;
        }
        // Removal goes through the decor view's current observer, and failures are logged and
        // ignored.
        try {
            final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(listener);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to remove the pending Unity Surface layout listener.", exception);
        }
    }

    private static void attachToSurface(SurfaceView surfaceView) {
        final SurfaceHolder holder = surfaceView.getHolder();
        // Repeated resumes reuse the existing callback, but the rate is still set on the current
        // Surface below each time.
        if (!surfaceCallbacks.containsKey(surfaceView)) {
            final Callback callback = new Callback() {
                // A newly created or changed Surface needs the preference again, so both events
                // reapply it.
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    setSurfaceFrameRate(surfaceHolder.getSurface());
                }

                @Override
                public void surfaceChanged(
                        SurfaceHolder surfaceHolder,
                        int format,
                        int width,
                        int height
                ) {
                    setSurfaceFrameRate(surfaceHolder.getSurface());
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                }
            };
            surfaceCallbacks.put(surfaceView, callback);
            holder.addCallback(callback);
        }
        // If the Surface is not yet valid this call does nothing, and surfaceCreated applies the
        // rate later.
        setSurfaceFrameRate(holder.getSurface());
    }

    private static void setWindowRefreshRate(Activity activity) {
        try {
            final Window window = activity.getWindow();
            final WindowManager.LayoutParams attrs = window.getAttributes();
            // The window-level preference is set on every API level; the Surface request below
            // needs API 30.
            attrs.preferredRefreshRate = TARGET_FRAME_RATE;
            window.setAttributes(attrs);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to set the window refresh-rate preference.", exception);
        }
    }

    static void setSurfaceFrameRate(Surface surface) {
        // Surface.setFrameRate exists from API 30 (R). A null or no-longer-valid Surface is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || surface == null || !surface.isValid()) {
            return;
        }
        try {
            // From API 31 (S) the three-argument form is used with the seamless-only change
            // strategy, so the display mode changes only if it can switch without
            // visible interruption.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(TARGET_FRAME_RATE, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                        Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
            } else {
                surface.setFrameRate(TARGET_FRAME_RATE, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to set the Unity surface frame-rate preference.", exception);
        }
    }
}
