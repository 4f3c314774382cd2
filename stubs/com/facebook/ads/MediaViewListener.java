// Stand-in for the audience network's media view listener (com.facebook.ads.MediaViewListener).
package com.facebook.ads;

public interface MediaViewListener {
    void onVolumeChange(MediaView mediaView, float volume);
    void onPlay(MediaView mediaView);
    void onPause(MediaView mediaView);
    void onComplete(MediaView mediaView);
    void onEnterFullscreen(MediaView mediaView);
    void onExitFullscreen(MediaView mediaView);
    void onFullscreenBackground(MediaView mediaView);
    void onFullscreenForeground(MediaView mediaView);
}
