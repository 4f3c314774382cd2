// Stand-in for InMobi's full-screen ad (com.inmobi.ads.InMobiInterstitial), written from the calls of
// the CloudX InMobi adapters: a load of a bid response succeeds on the main looper and fails for an
// empty one; a show reports will-display, display, impression, the rewards the response names
// ("rewards" object), click and dismissal in that order.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class InMobiInterstitial {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras = new HashMap<>();
    private Map<Object, Object> rewards = new HashMap<>();
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void load(byte[] response) {
        MAIN.post(() -> {
            if (!InMobiSdk.isSDKInitialized()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR, "SDK not initialized"));
            } else if (response == null || response.length == 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "Empty bid response"));
            } else {
                rewards = parseRewards(new String(response, StandardCharsets.UTF_8));
                ready = true;
                AdMetaInfo info = new AdMetaInfo(placementId + "-" + extras.get("tp-ver"));
                listener.onAdFetchSuccessful(this, info);
                listener.onAdLoadSucceeded(this, info);
            }
        });
    }

    private static Map<Object, Object> parseRewards(String response) {
        Map<Object, Object> result = new HashMap<>();
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(response).optJSONObject("rewards");
        } catch (Exception ignored) {
            // A response that is not JSON names no rewards.
        }
        if (json == null) return result;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, json.opt(key));
        }
        return result;
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            MAIN.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        ready = false;
        // Every callback here fires in one posted run and nothing is displayed. The InMobi SDK
        // shows the ad on screen, reports a click only when the user taps it, and reports
        // dismissal only when the user closes it.
        MAIN.post(() -> {
            AdMetaInfo info = new AdMetaInfo(String.valueOf(placementId));
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this, info);
            listener.onAdImpression(this);
            if (!rewards.isEmpty()) listener.onRewardsUnlocked(this, rewards);
            listener.onAdClicked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
