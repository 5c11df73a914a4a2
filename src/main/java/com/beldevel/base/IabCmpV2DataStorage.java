/*
 * Reads IAB TCF v2 consent values that a consent management platform stores in the app's default
 * SharedPreferences. Each getter returns one key as a string, and the id checks answer yes/no
 * questions for a single vendor or purpose. All reads go through getAsString, which turns any
 * stored type into a string. The preferences object is fetched lazily from the current Unity
 * activity, so the first call must happen after that activity exists.
 */
package com.beldevel.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class IabCmpV2DataStorage {

	/**
	 * Stays null until the first GetSharePreferences call, and is then reused for every later
	 * read.
	 */
	private static SharedPreferences defaultSharedPreferences = null;

	public static SharedPreferences GetSharePreferences()
	{
		if (defaultSharedPreferences == null)
		{
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
		}

		return defaultSharedPreferences;
	}

	public static String getConsentString() {
		return getAsString("IABTCF_TCString", "");
	}

	public static boolean isCmpPresent() {
		// Only the presence of the key counts here, so a stored empty TC string still reports a
		// CMP as present.
		return GetSharePreferences().contains("IABTCF_TCString");
	}

	public static String getVendorsString() {
		return getAsString("IABTCF_VendorConsents", "");
	}

	public static String getPurposesString() {
		return getAsString("IABTCF_PurposeConsents", "");
	}

	public static String getSdkId() {
		return getAsString("IABTCF_CmpSdkID", "");
	}

	public static String getCmpSdkVersion() {
		return getAsString("IABTCF_CmpSdkVersion", "");
	}

	public static String getPolicyVersion() {
		return getAsString("IABTCF_PolicyVersion", "");
	}

	public static String getPublisherCC() {
		// When the key is absent, this getter falls back to "AA", unlike the other getters, which
		// fall back to "".
		return getAsString("IABTCF_PublisherCC", "AA");
	}

	public static String getPurposeOneTreatment() {
		return getAsString("IABTCF_PurposeOneTreatment", "");
	}

	public static String getUseNonStandardStacks() {
		return getAsString("IABTCF_UseNonStandardStacks", "");
	}

	public static String getVendorLegitimateInterests() {
		return getAsString("IABTCF_VendorLegitimateInterests", "");
	}

	public static String getPurposeLegitimateInterests() {
		return getAsString("IABTCF_PurposeLegitimateInterests", "");
	}

	public static String getSpecialFeaturesOptIns() {
		return getAsString("IABTCF_SpecialFeaturesOptIns", "");
	}

	public static String getPublisherRestrictions() {
		return getAsString("IABTCF_PublisherRestrictions", "");
	}

	public static String getPublisherConsent() {
		return getAsString("IABTCF_PublisherConsent", "");
	}

	public static String getPublisherLegitimateInterests() {
		return getAsString("IABTCF_PublisherLegitimateInterests", "");
	}

	public static String getPublisherCustomPurposesConsents() {
		return getAsString("IABTCF_PublisherCustomPurposesConsents", "");
	}

	public static String getPublisherCustomPurposesLegitimateInterests() {
		return getAsString("IABTCF_PublisherCustomPurposesLegitimateInterests", "");
	}

	public static boolean isVendorConsentGivenForVendorId(int vendorId) {
		String vendors = getVendorsString();
		// Ids are 1-based positions in the bit string, so vendorId 3 reads charAt(2). An id of 0
		// or less, or past the end of the string, yields false instead of throwing, and so does an
		// empty string.
		return vendorId > 0 &&
				vendors.length() >= vendorId &&
				vendors.charAt(vendorId - 1) == '1';
	}

	public static boolean isVendorLegitimateInterestsGivenForVendorId(int vendorId) {
		String vendorLegitimateInterests = getVendorLegitimateInterests();
		return vendorId > 0 &&
				vendorLegitimateInterests.length() >= vendorId &&
				vendorLegitimateInterests.charAt(vendorId - 1) == '1';
	}

	public static boolean isPurposeLegitimateInterestsGivenForVendorId(int vendorId) {
		String purposeLegitimateInterests = getPurposeLegitimateInterests();
		return vendorId > 0 &&
				purposeLegitimateInterests.length() >= vendorId &&
				purposeLegitimateInterests.charAt(vendorId - 1) == '1';
	}

	public static boolean isPurposeConsentGivenForPurposeId(int purposeId) {
		String purposes = getPurposesString();
		// Uses the same 1-based bounds rule as the vendor checks.
		return purposeId > 0 &&
				purposes.length() >= purposeId &&
				purposes.charAt(purposeId - 1) == '1';
	}

	// Reads any stored type as a string; "true"/"false" strings become "1"/"0".
	private static String getAsString(String key, String defaultValue) {
		// Looking the key up in getAll copes with any stored type, so a key written as an int or a
		// boolean does not throw as getString would.
		Map<String, ?> allPrefs = GetSharePreferences().getAll();
		Object o = allPrefs.get(key);
		if (o == null) {
			return defaultValue;
		} else if (!(o instanceof String)) {
			// Non-strings go through String.valueOf, so an Integer 1 becomes "1" but a Boolean
			// true becomes "true". Only string values get the "1"/"0" mapping below.
			return String.valueOf(o);
		} else {
			String s = (String) o;
			if ("true".equals(s)) return "1";
			if ("false".equals(s)) return "0";
			return s;
		}
	}
}
