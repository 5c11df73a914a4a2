/*
 * Receives the application's lifecycle notifications. The game's C# implements it and hands it in
 * through BaseApplication.setApplicationLifecycleListener; every call arrives on the worker thread.
 */
package com.beldevel.base;

public interface ILifecycleListener {
    void onAdActivityStart(String activityName);

    void onAdActivityStop(String activityName);

    void onApplicationFromBackgroundToForeground(boolean fromMainActivity);

    void onApplicationFromForegroundToBackground(boolean fromMainActivity);

    void onMainActivityFirstStart();

    void onMainActivityStart();

    void onMainActivityStop();
}
