/*
 * Tests IabCmpV2DataStorage, which reads the IAB TCF v2 keys that a consent platform writes into
 * the application's default shared preferences. Before each test the class's static preference
 * cache is emptied by reflection and a Unity player activity is built. Each test then writes keys
 * with commit and reads them back through the static getters. The tests cover the consent and
 * country strings, how stored values become strings, and lookups by id in the bit strings.
 */
package com.beldevel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabCmpV2DataStorageTest {
    // Each test has a new application, as each process has, so the preferences cached from an
    // earlier test's application are dropped.
    @Before
    public void startPlayer() throws Exception {
        // The field is static, so set is given a null receiver.
        java.lang.reflect.Field cached = IabCmpV2DataStorage.class.getDeclaredField("defaultSharedPreferences");
        cached.setAccessible(true);
        cached.set(null, null);
        // On creation the stub activity becomes UnityPlayer.currentActivity.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void consentWrittenByTheCmpIsRead() {
        cmpPreferences().edit()
                .putString("IABTCF_TCString", "CPtc")
                .putString("IABTCF_VendorConsents", "0110")
                .putString("IABTCF_PurposeConsents", "101")
                .putString("IABTCF_PublisherCC", "DE")
                .commit();
        assertTrue(IabCmpV2DataStorage.isCmpPresent());
        assertEquals("CPtc", IabCmpV2DataStorage.getConsentString());
        assertEquals("DE", IabCmpV2DataStorage.getPublisherCC());
        // Id n reads character n-1: in "0110", vendor 2 is '1' and vendor 4 is '0'; in "101",
        // purpose 3 is '1' and purpose 2 is '0'.
        assertTrue(IabCmpV2DataStorage.isVendorConsentGivenForVendorId(2));
        assertFalse(IabCmpV2DataStorage.isVendorConsentGivenForVendorId(4));
        assertTrue(IabCmpV2DataStorage.isPurposeConsentGivenForPurposeId(3));
        assertFalse(IabCmpV2DataStorage.isPurposeConsentGivenForPurposeId(2));
    }

    @Test
    public void storedValuesAreTurnedIntoStrings() {
        cmpPreferences().edit()
                .putString("IABTCF_UseNonStandardStacks", "true")
                .putString("IABTCF_PurposeOneTreatment", "false")
                .putInt("IABTCF_CmpSdkID", 300)
                .putBoolean("IABTCF_PolicyVersion", true)
                .commit();
        // The strings "true" and "false" come back as "1" and "0", the int 300 as "300", and a
        // boolean as "true"; a missing publisher country reads "AA".
        assertEquals("1", IabCmpV2DataStorage.getUseNonStandardStacks());
        assertEquals("0", IabCmpV2DataStorage.getPurposeOneTreatment());
        assertEquals("300", IabCmpV2DataStorage.getSdkId());
        assertEquals("true", IabCmpV2DataStorage.getPolicyVersion());
        assertEquals("AA", IabCmpV2DataStorage.getPublisherCC());
    }

    @Test
    public void idsOutsideTheBitStringAreRefused() {
        // "11" covers only ids 1 and 2, so ids 0 and 3 fall outside it and return false rather
        // than failing.
        cmpPreferences().edit().putString("IABTCF_VendorConsents", "11").commit();
        assertFalse(IabCmpV2DataStorage.isVendorConsentGivenForVendorId(0));
        assertFalse(IabCmpV2DataStorage.isVendorConsentGivenForVendorId(3));
    }

    private static SharedPreferences cmpPreferences() {
        // The application's default preferences, where the storage class reads.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
