// Stand-in for the audience network's native ad base (com.facebook.ads.NativeAdBase) with the old internals
// the deprecated AdChoicesView calls (f(), g()). Subclasses (the current SDK's NativeAd) extend it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.internal.NativeAdController;

public class NativeAdBase {
    public enum MediaCacheFlag { ALL }

    private final Context context;
    private final String placementId;
    private final NativeAdController controller = new NativeAdController(this);
    private volatile boolean loaded;

    public NativeAdBase(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    /** Loads on the main looper: succeeds for a placement, fails for an empty one. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = !TextUtils.isEmpty(placementId);
            Log.i("AudienceNetwork", (loaded ? "native ad loaded for " : "no fill for empty placement ") + placementId);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** The label of a loaded ad's AdChoices; none before it loads. */
    public String getAdChoicesText() {
        return loaded ? "AdChoices" : null;
    }

    public NativeAdController f() {
        return controller;
    }

    public NativeAdController g() {
        return controller;
    }
}
