// Stand-in for the audience network's native ad listener (com.facebook.ads.NativeAdListener).
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
