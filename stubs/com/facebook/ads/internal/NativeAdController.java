// Stand-in for the old audience network's native ad controller (returned by NativeAdBase.f() and g()):
// the layout the ad is shown in, its AdChoices icon and the click on it.
package com.facebook.ads.internal;

import android.util.Log;

import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.internal.t.g;

public class NativeAdController {
    private final NativeAdBase ad;
    private NativeAdLayout layout;
    private int clicks;

    public NativeAdController(NativeAdBase ad) {
        this.ad = ad;
    }

    public void a(NativeAdLayout layout) {
        this.layout = layout;
    }

    /** The AdChoices icon (16x16 dp) of a loaded ad; none before it loads. */
    public g o() {
        return ad.isAdLoaded() ? new g(16, 16) : null;
    }

    /** Whether a loaded ad shows its AdChoices. */
    public boolean g() {
        return true;
    }

    /** A click on the ad's AdChoices. */
    public void y() {
        clicks++;
        Log.i("AudienceNetwork", "AdChoices click " + clicks + " on " + ad.getPlacementId() + (layout != null ? " in its layout" : ""));
    }
}
