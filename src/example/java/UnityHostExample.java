/*
 * The start: does the Unity host's part under Robolectric, which creates BaseApplication from the
 * manifest, and prints what the plug-in reports. Run it with: mvn -q test -Dtest=UnityHostExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.beldevel.base.BaseApplication;
import com.beldevel.base.IabCmpV2DataStorage;
import com.beldevel.base.ILifecycleListener;
import com.brilabex.nativebridge.SystemInfo;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Runs as a JUnit test so that Robolectric supplies the Android framework; it asserts nothing and
 * only prints, so what it shows has to be read from standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Any activity other than the Unity player; BaseApplicationTest shows such an activity
     * reported to the listener through the ad start and stop calls, named by its class.
     */
    public static class AdActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        // Printing the class shows which application class the manifest made Robolectric create.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Registered before any activity is built so that the very first start of the player is
        // reported; each method only prints with a "listener: " prefix.
        BaseApplication.setApplicationLifecycleListener(new ILifecycleListener() {
            public void onAdActivityStart(String name) { print("onAdActivityStart " + name); }
            public void onAdActivityStop(String name) { print("onAdActivityStop " + name); }
            public void onApplicationFromBackgroundToForeground(boolean main) { print("toForeground " + main); }
            public void onApplicationFromForegroundToBackground(boolean main) { print("toBackground " + main); }
            public void onMainActivityFirstStart() { print("onMainActivityFirstStart"); }
            public void onMainActivityStart() { print("onMainActivityStart"); }
            public void onMainActivityStop() { print("onMainActivityStop"); }
        });

        // setup() drives the player through create, start and resume; the sequence then sends it
        // to the background, opens and closes the ad activity while nothing else is started, and
        // brings the player back.
        ActivityController<UnityPlayerActivity> player =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        player.pause().stop();
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
        ad.pause().stop();
        // BaseApplicationTest shows "main start" at once on restart, but the return to the
        // foreground only after the main looper's clock moves on by 150 ms, which the next line
        // does.
        player.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Listener calls are delivered off this thread, so the fixed wait gives queued prints time
        // to appear before the state below is read.
        Thread.sleep(500);

        System.out.println("isOnForeground: " + BaseApplication.isOnForeground());
        System.out.println("isMainActivityShowing: " + BaseApplication.isMainActivityShowing());
        // GameFrameRateControllerTest shows a resumed player asking for 60 here, while other
        // activities keep 0.
        System.out.println("preferredRefreshRate: "
                + player.get().getWindow().getAttributes().preferredRefreshRate);

        String events = BaseApplication.getPendingAppLaunchEvents();
        System.out.println("launch events: " + events);
        // The launch recorded when the application was created gives the array at least one entry,
        // so index 0 exists; each entry carries an event_id.
        String eventId = new JSONArray(events).getJSONObject(0).getString("event_id");
        // Acknowledging removes every entry with that id and returns true, so the next print shows
        // what is left, "[]" when this was the only entry.
        System.out.println("acknowledge " + eventId + ": " + BaseApplication.acknowledgeAppLaunchEvent(eventId));
        System.out.println("launch events: " + BaseApplication.getPendingAppLaunchEvents());

        // apply() updates the in-memory preferences at once and writes to disk later, so the reads
        // below already see these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IABTCF_TCString", "CPexample")
                .putInt("IABTCF_CmpSdkID", 300)
                .putString("IABTCF_VendorConsents", "0110")
                .putString("IABTCF_PurposeConsents", "101")
                .putString("IABTCF_UseNonStandardStacks", "false")
                .apply();
        System.out.println("isCmpPresent: " + IabCmpV2DataStorage.isCmpPresent());
        System.out.println("consent string: " + IabCmpV2DataStorage.getConsentString());
        System.out.println("cmp sdk id: " + IabCmpV2DataStorage.getSdkId());
        // The stored text "false" prints as "0", by the mapping IabCmpV2DataStorageTest checks.
        System.out.println("non-standard stacks: " + IabCmpV2DataStorage.getUseNonStandardStacks());
        System.out.println("publisher CC: " + IabCmpV2DataStorage.getPublisherCC());
        // Id n reads character n-1 of the bit string: vendor 2 in "0110" is '1', so true; purpose
        // 2 in "101" is '0', so false.
        System.out.println("vendor 2 consent: " + IabCmpV2DataStorage.isVendorConsentGivenForVendorId(2));
        System.out.println("purpose 2 consent: " + IabCmpV2DataStorage.isPurposeConsentGivenForPurposeId(2));

        Context context = BaseApplication.getContext();
        // Shadow builds the SigningInfo and sets one certificate of three bytes on it; placing it
        // on the package's mutable PackageInfo is what the two signature getters then digest and
        // print as hex.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signingInfo;
        System.out.println("language: " + SystemInfo.getLanguage());
        System.out.println("setting country: " + SystemInfo.getSettingCountryCode());
        // SystemInfoTest shows that an empty SIM country falls back to the network country.
        System.out.println("SIM country: " + SystemInfo.getSimCountryCode(context));
        System.out.println("font scale: " + SystemInfo.getFontScale(context));
        System.out.println("user agent: " + SystemInfo.getUserAgent(context));
        System.out.println("signature SHA-1: " + SystemInfo.getSignatureSHA1(context));
        System.out.println("signature SHA-256: " + SystemInfo.getSignatureSHA256(context));
    }

    private static void print(String line) {
        System.out.println("listener: " + line);
    }
}
