/*
 * Tests two parts of BaseApplication under Robolectric: the journal of launch events, held as JSON
 * array text under one preferences key, and the lifecycle notifications it sends a listener. Each
 * test gets a new application whose creation has already added one launch event. Tests that seed
 * the journal write it through store and then either call onCreate again or read it straight back.
 * Listener calls arrive on another thread, so the listener only queues their text and expect takes
 * the entries off in order, waiting for each.
 */
package com.beldevel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    /**
     * The first test reads this key straight from the "mf_default_prefs" file, and store writes it
     * through GetUnitySp.
     */
    private static final String EVENTS_KEY = "native_app_launch_events";

    /**
     * A plain activity that is not the player, so BaseApplication reports it through the ad calls.
     */
    public static class OtherActivity extends Activity {
    }

    /**
     * Filled by the listener on its own thread and drained by expect.
     */
    private final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();

    @Test
    public void launchIsJournalledAndAcknowledged() throws Exception {
        // Reading the raw preference checks what was persisted, not just what the getter returns.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("mf_default_prefs", Context.MODE_PRIVATE).getString(EVENTS_KEY, "");
        JSONArray events = new JSONArray(stored);
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertTrue(event.getLong("log_time") > 0);
        // The getter returns the stored text unchanged.
        assertEquals(stored, BaseApplication.getPendingAppLaunchEvents());

        assertTrue(BaseApplication.acknowledgeAppLaunchEvent(event.getString("event_id")));
        assertEquals("[]", BaseApplication.getPendingAppLaunchEvents());
    }

    @Test
    public void journalKeepsTheTenNewestEvents() throws Exception {
        JSONArray stored = new JSONArray();
        // Seeds e0 to e11; onCreate adds one more, making 13, and keeping the newest ten drops e0
        // to e2, so index 0 is e3, index 8 is e11 and index 9 is the new launch.
        for (int i = 0; i < 12; i++) {
            stored.put(new JSONObject().put("event_id", "e" + i));
        }
        store(stored.toString());
        // A second onCreate stands for a new launch on top of the seeded journal.
        RuntimeEnvironment.getApplication().onCreate();

        JSONArray events = new JSONArray(BaseApplication.getPendingAppLaunchEvents());
        assertEquals(10, events.length());
        assertEquals("e3", events.getJSONObject(0).getString("event_id"));
        assertEquals("e11", events.getJSONObject(8).getString("event_id"));
    }

    @Test
    public void acknowledgeRemovesEveryMatchAndRefusesOtherIds() {
        store("[{\"event_id\":\"a\"},{\"event_id\":\"b\"},{\"event_id\":\"a\"}]");
        // Null, empty and unknown ids return false and change nothing; "a" appears twice and both
        // entries go, leaving b on its own.
        assertFalse(BaseApplication.acknowledgeAppLaunchEvent(null));
        assertFalse(BaseApplication.acknowledgeAppLaunchEvent(""));
        assertFalse(BaseApplication.acknowledgeAppLaunchEvent("c"));
        assertTrue(BaseApplication.acknowledgeAppLaunchEvent("a"));
        assertEquals("[{\"event_id\":\"b\"}]", BaseApplication.getPendingAppLaunchEvents());
    }

    @Test
    public void storedTextThatIsNotJsonReadsEmptyAndIsCleared() {
        // Text that is not JSON reads as an empty array, and the key is removed so that later
        // writes start from an empty array.
        store("not json");
        assertEquals("[]", BaseApplication.getPendingAppLaunchEvents());
        assertFalse(BaseApplication.GetUnitySp().contains(EVENTS_KEY));
    }

    @Test
    public void lifecycleIsReportedToTheListener() throws Exception {
        BaseApplication.setApplicationLifecycleListener(new ILifecycleListener() {
            public void onAdActivityStart(String name) { notifications.add("ad start " + name); }
            public void onAdActivityStop(String name) { notifications.add("ad stop " + name); }
            public void onApplicationFromBackgroundToForeground(boolean main) { notifications.add("foreground " + main); }
            public void onApplicationFromForegroundToBackground(boolean main) { notifications.add("background " + main); }
            public void onMainActivityFirstStart() { notifications.add("main first start"); }
            public void onMainActivityStart() { notifications.add("main start"); }
            public void onMainActivityStop() { notifications.add("main stop"); }
        });

        // setup() reports "main start" before "main first start".
        ActivityController<UnityPlayerActivity> player = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        expect("main start", "main first start");
        assertTrue(BaseApplication.isOnForeground());
        assertTrue(BaseApplication.isMainActivityShowing());

        // Stopping the only started activity gives "main stop" and then "background true", and
        // both flags turn false.
        player.pause().stop();
        expect("main stop", "background true");
        assertFalse(BaseApplication.isOnForeground());
        assertFalse(BaseApplication.isMainActivityShowing());

        // "main start" arrives at once, but "foreground true" only after the main looper runs what
        // is due within 150 ms.
        player.restart().resume();
        expect("main start");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        expect("foreground true");

        // While the player is showing, another activity coming and going gives only the ad calls,
        // named without the package, and both flags stay true.
        Robolectric.buildActivity(OtherActivity.class).setup().pause().stop();
        expect("ad start BaseApplicationTest$OtherActivity", "ad stop BaseApplicationTest$OtherActivity");
        assertTrue(BaseApplication.isOnForeground());
        assertTrue(BaseApplication.isMainActivityShowing());
    }

    /**
     * Waits up to five seconds for each expected entry in turn; a missing one comes back as null
     * and fails the assertion, and extra entries are left unchecked.
     */
    private void expect(String... expected) throws InterruptedException {
        for (String notification : expected) {
            assertEquals(notification, notifications.poll(5, TimeUnit.SECONDS));
        }
    }

    private static void store(String events) {
        // commit() writes synchronously, so the next BaseApplication read sees the text.
        BaseApplication.GetUnitySp().edit().putString(EVENTS_KEY, events).commit();
    }
}
