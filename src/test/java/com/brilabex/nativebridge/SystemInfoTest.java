/*
 * Tests SystemInfo's device lookups under Robolectric. Each test sets the default locale, font
 * scale, telephony country codes or the package's signing certificate, then compares each getter
 * with the value set or with one computed independently. The language and setting-country getters
 * take no context; the SIM country, font scale and signature getters read through the application.
 */
package com.brilabex.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceFactsAreRead() {
        // fr-CA gives "fr" and "CA"; the SIM country comes back in the same case as it was set.
        Locale.setDefault(new Locale("fr", "CA"));
        RuntimeEnvironment.setFontScale(1.3f);
        telephony().setSimCountryIso("ca");
        assertEquals("fr", SystemInfo.getLanguage());
        assertEquals("CA", SystemInfo.getSettingCountryCode());
        assertEquals("ca", SystemInfo.getSimCountryCode(context));
        assertEquals(1.3f, SystemInfo.getFontScale(context), 0f);
    }

    @Test
    public void signingCertificateIsDigested() throws Exception {
        // The expected values are digests of these certificate bytes, computed here and written as
        // hex.
        byte[] certificate = {1, 2, 3, (byte) 0xff};
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = signingInfo;
        assertEquals(hex("SHA-1", certificate), SystemInfo.getSignatureSHA1(context));
        assertEquals(hex("SHA-256", certificate), SystemInfo.getSignatureSHA256(context));
    }

    @Test
    public void chineseLocalesMapToTheirScript() {
        // zh-TW and zh-HK both give "zh-hk", and zh-CN gives "zh-cn".
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("zh-hk", SystemInfo.getLanguage());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zh-hk", SystemInfo.getLanguage());
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh-cn", SystemInfo.getLanguage());
    }

    @Test
    public void simCountryFallsBackToTheNetwork() {
        // An empty SIM country falls back to the network country.
        telephony().setSimCountryIso("");
        telephony().setNetworkCountryIso("de");
        assertEquals("de", SystemInfo.getSimCountryCode(context));
    }

    private org.robolectric.shadows.ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex with no separators, which the getters must match.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}
