// Stand-in for SafeDK's runtime (com.safedk.android.internal.partials.VoodooAdsVideoBridge): a video
// view's path and start for com.bridano, noted, with the start behind its network gate.
package com.safedk.android.internal.partials;

import android.widget.VideoView;

import com.safedk.android.utils.Logger;

public class VoodooAdsVideoBridge {
    public static void VideoViewSetVideoPath(VideoView view, String path) {
        Logger.d("VoodooAdsVideo", "setVideoPath " + path);
        view.setVideoPath(path);
    }

    public static void VideoViewPlay(VideoView view) {
        Logger.d("VoodooAdsVideo", "play");
        if (NetworkBridge.isNetworkEnabled("com.bridano")) view.start();
    }
}
