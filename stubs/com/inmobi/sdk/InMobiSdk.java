// Stand-in for the InMobi SDK's entry point (com.inmobi.sdk.InMobiSdk), written from the calls of the
// CloudX InMobi adapter: init succeeds for an account ID; it keeps the privacy settings it is given
// and hands out bid tokens once initialized.
package com.inmobi.sdk;

import android.content.Context;
import android.util.Base64;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public final class InMobiSdk {
    public interface SdkInitializationListener {
        /** errorMessage is null on success. */
        void onInitializationComplete(String errorMessage);
    }

    private static volatile String accountId;
    private static volatile JSONObject consent;
    private static volatile Boolean doNotSell;

    private InMobiSdk() {}

    public static boolean isSDKInitialized() {
        return accountId != null;
    }

    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        if (accountId == null || accountId.isEmpty()) {
            listener.onInitializationComplete("Account ID is empty");
            return;
        }
        InMobiSdk.accountId = accountId;
        if (consentObject != null) consent = consentObject;
        listener.onInitializationComplete(null);
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }

    public static JSONObject getGDPRConsent() {
        return consent;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static Boolean getDoNotSell() {
        return doNotSell;
    }

    /** A bid token for the account and the given extras; null before init. */
    public static String getToken(Map<String, String> extras, String keywords) {
        if (accountId == null) return null;
        String raw = accountId + ":" + (extras == null ? "{}" : new JSONObject(extras)) + ":" + UUID.randomUUID();
        return Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
    }
}
