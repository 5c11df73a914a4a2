/*
 * Records launch events and turns activity lifecycle events into foreground, background,
 * main-activity and per-activity notifications for one static listener. onCreate opens the
 * "mf_default_prefs" store, registers the frame-rate controller, stores a launch event, starts a
 * worker thread, and only then registers lifecycle callbacks. That order matters because each
 * notification is posted to the worker handler. Started and stopped activity counters are
 * process-wide statics that never reset, so their difference tracks visibility. Launch events are
 * kept as a JSON array string capped at ten entries, read and written under the class lock, and
 * removed when acknowledged by id.
 */
package com.beldevel.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseApplication extends Application {
    private static final String TAG = "-->>";
    private static final String APP_LAUNCH_EVENTS_KEY = "native_app_launch_events";
    private static final String APP_LAUNCH_LOG_TAG = "BaseApplication";
    /**
     * Upper bound on stored launch events; appending drops the oldest entries to stay within it.
     */
    private static final int MAX_APP_LAUNCH_EVENT_COUNT = 10;
    /**
     * Opened in onCreate. Every launch-event method treats null as not yet initialised and returns
     * an empty or false result.
     */
    private static SharedPreferences sUnitySp;
    private static Context sBaseContext;
    private static boolean sIsMainActivityShowing = false;
    /**
     * Incremented on each started or stopped activity and never reset. Start count minus stop
     * count is the number of activities currently between onStart and onStop.
     */
    private static int sOnStartActivityCount = 0;
    private static int sOnStopActivityCount = 0;
    /**
     * One listener shared by the whole process. Notify methods check it again inside the worker
     * task, because it can be replaced or cleared between posting and running.
     */
    private static ILifecycleListener sLifecycleListener;
    private static String sGoogleAdvertisingId = "";

    /**
     * Maps activity class names to a provider label and is filled in onCreate. Lookups use the
     * activity's local class name.
     */
    private final Map<String, String> mAdActivityList = new HashMap<>();
    /**
     * Created in onCreate. runInThread posts to it, so no notification may be delivered before
     * onCreate has run.
     */
    private Handler workerHandler;

    public static SharedPreferences GetUnitySp() {
        return sUnitySp;
    }

    /**
     * Rebuilds the array without every entry whose event_id matches, so duplicates sharing an id
     * all go. The store is rewritten only when something matched. False covers a missing store, an
     * empty id, no match, or any error.
     */
    public static synchronized boolean acknowledgeAppLaunchEvent(String eventId) {
        if (sUnitySp == null || eventId == null || eventId.length() == 0) {
            return false;
        }
        try {
            JSONArray source = readAppLaunchEventArray();
            JSONArray pending = new JSONArray();
            boolean acknowledged = false;
            // Elements that are not JSON objects are skipped, so they also disappear from the
            // store whenever a match causes a rewrite.
            for (int i = 0; i < source.length(); i++) {
                JSONObject event = source.optJSONObject(i);
                if (event != null && eventId.equals(event.optString("event_id", ""))) {
                    acknowledged = true;
                } else if (event != null) {
                    pending.put(event);
                }
            }
            if (acknowledged) {
                sUnitySp.edit().putString(APP_LAUNCH_EVENTS_KEY, pending.toString()).apply();
            }
            return acknowledged;
        } catch (Throwable throwable) {
            Log.e(APP_LAUNCH_LOG_TAG, "acknowledgeAppLaunchEvent failed", throwable);
            return false;
        }
    }

    private static synchronized void appendAppLaunchEvent(JSONObject event) {
        if (sUnitySp == null) {
            return;
        }
        try {
            JSONArray source = readAppLaunchEventArray();
            JSONArray pending = new JSONArray();
            // Keeps at most nine old entries so that, with the new one, the total stays at ten.
            // Example: with 12 stored, start is max(0, 12 - 10 + 1) = 3, so indices 3 to 11 are
            // copied and the new event makes ten.
            int start = Math.max(0, source.length() - MAX_APP_LAUNCH_EVENT_COUNT + 1);
            for (int i = start; i < source.length(); i++) {
                pending.put(source.get(i));
            }
            pending.put(event);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next read under the lock already sees this array.
            sUnitySp.edit().putString(APP_LAUNCH_EVENTS_KEY, pending.toString()).apply();
        } catch (Throwable throwable) {
            Log.e(APP_LAUNCH_LOG_TAG, "appendAppLaunchEvent failed", throwable);
        }
    }

    public static Context getContext() {
        return sBaseContext;
    }

    public static String getGoogleAdvertisingId() {
        return sGoogleAdvertisingId;
    }

    /**
     * Returns the stored array as JSON text, or "[]" when nothing is stored, the store is missing,
     * or reading fails.
     */
    public static synchronized String getPendingAppLaunchEvents() {
        try {
            return readAppLaunchEventArray().toString();
        } catch (Throwable throwable) {
            Log.e(APP_LAUNCH_LOG_TAG, "getPendingAppLaunchEvents failed", throwable);
            return "[]";
        }
    }

    static Map<String, String> getAdActivityList(BaseApplication application) {
        return application.mAdActivityList;
    }

    public static boolean isMainActivityShowing() {
        return sIsMainActivityShowing;
    }

    /**
     * True while at least one activity has started and not yet stopped.
     */
    public static boolean isOnForeground() {
        return sOnStartActivityCount > sOnStopActivityCount;
    }

    /**
     * Static bridges let the anonymous lifecycle callback reach the private notify methods of a
     * given instance.
     */
    static void invokeAdActivityStart(BaseApplication application, String activityName) {
        application.onAdActivityStart(activityName);
    }

    static void invokeAdActivityStop(BaseApplication application, String activityName) {
        application.onAdActivityStop(activityName);
    }

    static void invokeApplicationToForeground(BaseApplication application, boolean fromMainActivity) {
        application.onApplicationFromBackgroundToForeground(fromMainActivity);
    }

    static void invokeApplicationToBackground(BaseApplication application, boolean fromMainActivity) {
        application.onApplicationFromForegroundToBackground(fromMainActivity);
    }

    static void invokeMainActivityFirstStart(BaseApplication application) {
        application.onMainActivityFirstStart();
    }

    static void invokeMainActivityStart(BaseApplication application) {
        application.onMainActivityStart();
    }

    /**
     * Posting is skipped when no listener is set. The task copies the field into a local, so a
     * listener cleared after posting is not called.
     */
    private void onAdActivityStart(String activityName) {
        if (sLifecycleListener != null) {
            runInThread(() -> {
                ILifecycleListener listener = sLifecycleListener;
                if (listener != null) {
                    listener.onAdActivityStart(activityName);
                }
            });
        }
    }

    private void onAdActivityStop(String activityName) {
        if (sLifecycleListener != null) {
            runInThread(() -> {
                ILifecycleListener listener = sLifecycleListener;
                if (listener != null) {
                    listener.onAdActivityStop(activityName);
                }
            });
        }
    }

    private void onApplicationFromBackgroundToForeground(boolean fromMainActivity) {
        // Report after a short delay on the calling thread's looper.
        new Handler().postDelayed(() -> {
            // The listener is checked only when the delayed task runs, so a listener set during
            // the 150 ms wait still receives this event.
            if (sLifecycleListener != null) {
                runInThread(() -> {
                    ILifecycleListener listener = sLifecycleListener;
                    if (listener != null) {
                        Log.d("SessionDebug", "BaseApplication onApplicationFromBackgroundToForeground: ");
                        listener.onApplicationFromBackgroundToForeground(fromMainActivity);
                    }
                });
            }
        }, 150);
    }

    private void onApplicationFromForegroundToBackground(boolean fromMainActivity) {
        if (sLifecycleListener != null) {
            runInThread(() -> {
                ILifecycleListener listener = sLifecycleListener;
                if (listener != null) {
                    Log.d("SessionDebug", "BaseApplication onApplicationFromForegroundToBackground: ");
                    listener.onApplicationFromForegroundToBackground(fromMainActivity);
                }
            });
        }
    }

    private void onMainActivityFirstStart() {
        if (sLifecycleListener != null) {
            runInThread(() -> {
                ILifecycleListener listener = sLifecycleListener;
                if (listener != null) {
                    listener.onMainActivityFirstStart();
                }
            });
        }
    }

    private void onMainActivityStart() {
        if (sLifecycleListener != null) {
            runInThread(() -> {
                ILifecycleListener listener = sLifecycleListener;
                if (listener != null) {
                    listener.onMainActivityStart();
                }
            });
        }
    }

    private void onMainActivityStop() {
        if (sLifecycleListener != null) {
            runInThread(() -> {
                ILifecycleListener listener = sLifecycleListener;
                if (listener != null) {
                    listener.onMainActivityStop();
                }
            });
        }
    }

    static void invokeMainActivityStop(BaseApplication application) {
        application.onMainActivityStop();
    }

    static int getOnStartActivityCount() {
        return sOnStartActivityCount;
    }

    static int getOnStopActivityCount() {
        return sOnStopActivityCount;
    }

    /**
     * Returns an empty array when the store is missing or the text is empty. Text that cannot be
     * parsed is logged and its key removed, so later reads start empty instead of failing each
     * time.
     */
    private static JSONArray readAppLaunchEventArray() {
        if (sUnitySp == null) {
            return new JSONArray();
        }
        String rawEvents = sUnitySp.getString(APP_LAUNCH_EVENTS_KEY, "");
        if (rawEvents == null || rawEvents.length() == 0) {
            return new JSONArray();
        }
        try {
            return new JSONArray(rawEvents);
        } catch (Throwable throwable) {
            Log.e(APP_LAUNCH_LOG_TAG, "readAppLaunchEventArray corrupted, reset", throwable);
            sUnitySp.edit().remove(APP_LAUNCH_EVENTS_KEY).apply();
            return new JSONArray();
        }
    }

    private String readAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable throwable) {
            Log.e(APP_LAUNCH_LOG_TAG, "readAppVersionName failed", throwable);
            return "";
        }
    }

    /**
     * Each launch gets a random UUID as event_id, the time captured at the start of onCreate, and
     * the version name, which is "" if the lookup fails. Any failure is logged and the launch is
     * simply not recorded.
     */
    private void recordAppLaunchEvent(long recordStartedAt) {
        try {
            JSONObject event = new JSONObject();
            event.put("event_id", UUID.randomUUID().toString());
            event.put("log_time", recordStartedAt);
            event.put("app_version", readAppVersionName());
            appendAppLaunchEvent(event);
        } catch (Throwable throwable) {
            Log.e(APP_LAUNCH_LOG_TAG, "recordAppLaunchEvent failed", throwable);
        }
    }

    /**
     * All notifications go to one worker looper, so listener calls run one at a time, in posting
     * order, away from the thread that delivered the lifecycle event.
     */
    private void runInThread(Runnable action) {
        workerHandler.post(action);
    }

    static void setMainActivityShowing(boolean isShowing) {
        sIsMainActivityShowing = isShowing;
    }

    public static void setApplicationLifecycleListener(ILifecycleListener lifecycleListener) {
        sLifecycleListener = lifecycleListener;
    }

    static void setOnStartActivityCount(int count) {
        sOnStartActivityCount = count;
    }

    static void setOnStopActivityCount(int count) {
        sOnStopActivityCount = count;
    }

    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // attachBaseContext runs before onCreate, so getContext already returns this context
        // during onCreate.
        sBaseContext = context;
    }

    public void getGoogleAdInfo() {
    }

    public void onCreate() {
        // The time is taken before super.onCreate so the recorded launch time comes before any
        // framework setup.
        long recordStartedAt = System.currentTimeMillis();
        super.onCreate();
        Log.d("BaseApplication", "onCreate: " + System.currentTimeMillis());
        sUnitySp = getSharedPreferences("mf_default_prefs", MODE_PRIVATE);
        // The frame-rate controller adds its own lifecycle callbacks here, ahead of the ones
        // registered below.
        GameFrameRateController.register(this);
        recordAppLaunchEvent(recordStartedAt);
        // The worker thread is started and its handler created before lifecycle callbacks are
        // registered, so runInThread always has a handler to post to.
        HandlerThread workerThread = new HandlerThread("Unity-Lifecycle");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Keys are fully qualified class names, matching what getLocalClassName returns for
        // classes outside the app's package.
        mAdActivityList.put("com.mopub.mobileads.MoPubActivity", "mopub");
        mAdActivityList.put("com.mopub.mobileads.MraidActivity", "mopub");
        mAdActivityList.put("com.mopub.common.MoPubBrowser", "mopub");
        mAdActivityList.put("com.mopub.mobileads.MraidVideoPlayerActivity", "mopub");
        mAdActivityList.put("com.mopub.mobileads.RewardedMraidActivity", "mopub");
        mAdActivityList.put("com.mopub.common.privacy.ConsentDialogActivity", "mopub");

        mAdActivityList.put("com.google.android.gms.ads.AdActivity", "google");

        mAdActivityList.put("com.applovin.adview.AppLovinInterstitialActivity", "applovin");
        mAdActivityList.put("com.applovin.adview.AppLovinConfirmationActivity", "applovin");

        mAdActivityList.put("com.facebook.ads.AudienceNetworkActivity", "facebook");

        mAdActivityList.put("com.ironsource.sdk.controller.ControllerActivity", "ironsource");
        mAdActivityList.put("com.ironsource.sdk.controller.InterstitialActivity", "ironsource");
        mAdActivityList.put("com.ironsource.sdk.controller.OpenUrlActivity", "ironsource");

        mAdActivityList.put("com.tapjoy.TJAdUnitActivity", "tapjoy");
        mAdActivityList.put("com.tapjoy.mraid.view.ActionHandler", "tapjoy");
        mAdActivityList.put("com.tapjoy.mraid.view.Browser", "tapjoy");
        mAdActivityList.put("com.tapjoy.TJContentActivity", "tapjoy");

        mAdActivityList.put("com.unity3d.ads.android.view.UnityAdsFullscreenActivity", "unity");
        mAdActivityList.put("com.unity3d.services.ads.adunit.AdUnitActivity", "unity");
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityStarted(Activity activity) {
                // The counter is updated before the checks below, so the very first start reads 1.
                setOnStartActivityCount(getOnStartActivityCount() + 1);
                // getLocalClassName drops the app's package prefix only for classes inside that
                // package, so third-party classes keep their full names.
                String activityName = activity.getLocalClassName();
                // The Unity main activity is recognised by identity with
                // UnityPlayer.currentActivity. Every other activity, listed or not, is reported
                // through the ad start notification.
                if (activity == UnityPlayer.currentActivity) {
                    setMainActivityShowing(true);
                    invokeMainActivityStart(BaseApplication.this);
                } else if (getAdActivityList(BaseApplication.this).containsKey(activityName)) {
                    invokeAdActivityStart(BaseApplication.this, activityName);
                } else {
                    invokeAdActivityStart(BaseApplication.this, activityName);
                }
                // The first start of the process is reported as the main first start instead of a
                // move to foreground. Later, a start that makes the difference 1 means nothing was
                // visible before it, for example 3 starts and 2 stops.
                if (getOnStartActivityCount() == 1) {
                    invokeMainActivityFirstStart(BaseApplication.this);
                } else if (getOnStartActivityCount() - getOnStopActivityCount() == 1) {
                    invokeApplicationToForeground(BaseApplication.this, activity == UnityPlayer.currentActivity);
                }
            }

            public void onActivityStopped(Activity activity) {
                setOnStopActivityCount(getOnStopActivityCount() + 1);
                String activityName = activity.getLocalClassName();
                if (activity == UnityPlayer.currentActivity) {
                    setMainActivityShowing(false);
                    invokeMainActivityStop(BaseApplication.this);
                } else if (getAdActivityList(BaseApplication.this).containsKey(activityName)) {
                    invokeAdActivityStop(BaseApplication.this, activityName);
                } else {
                    invokeAdActivityStop(BaseApplication.this, activityName);
                }
                // Equal counts after the increment mean the last visible activity has stopped, for
                // example 3 starts and 3 stops. fromMainActivity is true only when that activity
                // is the Unity one.
                if (getOnStartActivityCount() == getOnStopActivityCount()) {
                    invokeApplicationToBackground(BaseApplication.this, activity == UnityPlayer.currentActivity);
                }
            }
        });

        getGoogleAdInfo();
    }
}
