/*
 * Gathers device and app facts for callers: font scale, locale language and country, SIM or
 * network country, the default web user agent, and hex digests of the app's signing certificate.
 * Every method is static and keeps no state, so each call reads the system again. Both signature
 * methods share one lookup that picks the certificate source by API level, hashes the first
 * certificate and turns the digest into lowercase hex. Failures return an empty string, null or
 * "unknown", depending on the method, rather than throwing.
 */
package com.brilabex.nativebridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SystemInfo {

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xFF stops negative bytes from
     * sign-extending, so -1 gives "ff" and not "ffffffff". A byte of 0x0A gives "a", which the
     * padding below turns into "0a".
     */
    private static String bytesToHexString(byte[] digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            String hex = Integer.toHexString(b & 0xFF).toLowerCase(Locale.US);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }

        String localeString = locale.toString();
        // Matching runs on the full locale text, so "zh_TW" and "zh_HK" map to "zh-hk". A bare
        // "zh" has no underscore, so it falls through to the plain language code "zh".
        if (localeString.contains("zh_")) {
            if (localeString.contains("zh_TW") || localeString.contains("zh_HK")) {
                return "zh-hk";
            } else {
                return "zh-cn"; // 默认简体中文（包括zh_CN和其他zh_前缀的语言）
            }
        } else {
            // For locales other than Chinese only the language part is returned, so "en_US" gives
            // "en".
            return Locale.getDefault().getLanguage();
        }
    }

    public static String getSettingCountryCode() {
        return Locale.getDefault().getCountry().trim();
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static String getSignatureHash(Context context, String algorithm) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            Signature[] signatures;

            // From API 28 the signingInfo field is read. A package with several signers reports
            // its current APK signers; otherwise the certificate history is used. Earlier levels
            // read the older signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo.signingInfo == null) {
                    return "";
                }
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }

            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed, so the result reflects a single signer even
            // when several are present.
            Signature signature = signatures[0];
            return bytesToHexString(MessageDigest.getInstance(algorithm).digest(signature.toByteArray()));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSignatureSHA1(Context context) {
        return getSignatureHash(context, "SHA-1");
    }

    public static String getSignatureSHA256(Context context) {
        return getSignatureHash(context, "SHA-256");
    }

    /**
     * 获取SIM卡归属地(国家)
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM country is preferred. When it is empty, the registered network's country is
            // tried. If both are empty, the network value is returned as it stands.
            String simCountryCode = tm.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountryCode)) {
                return simCountryCode.trim();
            } else {
                simCountryCode = tm.getNetworkCountryIso();
                if (!TextUtils.isEmpty(simCountryCode)) {
                    return simCountryCode.trim();
                }
            }
            return simCountryCode;
        } else {
            // Null means the telephony service itself is unavailable, which is distinct from an
            // empty country.
            return null;
        }
    }

    public static String getStoreCountryCode() {
        return "";
    }

    @SuppressLint("NewApi")
    public static String getUserAgent(Context context) {
        try {
            // Any exception from the user agent lookup yields the literal "unknown".
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return "unknown";
        }
    }

}
