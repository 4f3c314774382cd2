/*
 * Plays a video full screen from a URL passed in the launching intent's extras, and resumes from a
 * saved position when the activity is recreated. Construction and onCreate are timed with
 * StartTimeStats, and onCreate finishes the activity at once if DexBridge reports the SDK
 * disabled. Otherwise performOnCreate does the real setup: it reads the saved position, attaches a
 * media controller, sets the path, seeks and plays. onResume restarts playback, onStop pauses it,
 * and onSaveInstanceState stores the position under "currentPosition" for the next
 * performOnCreate.
 */
package com.bridano.sdkandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.VoodooAdsVideoBridge;
import com.safedk.android.utils.Logger;

public class FullScreenPlayerActivity extends Activity {
    private VideoView videoView;
    /**
     * Milliseconds to seek to before playback starts; 0 means no seek, so a saved position of
     * exactly 0 also starts from the beginning.
     */
    private int resumePosition = 0;

    public FullScreenPlayerActivity() {
        // The private constructor starts the construction measurement and this one stops it after
        // the chain returns, so the timed span covers Activity construction.
        this(StartTimeStats.getInstance());
        Logger.d("VoodooAds|SafeDK: Execution> Lcom/bridano/sdkandroid/FullScreenPlayerActivity;-><init>()V");
        StartTimeStats.getInstance().stopMeasure("Lcom/bridano/sdkandroid/FullScreenPlayerActivity;-><init>()V");
    }

    // Starts the construction time measurement when the SDK is enabled
    private FullScreenPlayerActivity(StartTimeStats stats) {
        super();
        Logger.d("VoodooAds|SafeDK: Execution> Lcom/bridano/sdkandroid/FullScreenPlayerActivity;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.bridano|Lcom/bridano/sdkandroid/FullScreenPlayerActivity;-><init>()V");
    }

    public static Bundle extrasOf(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getExtras()Landroid/os/Bundle;");
        // A null intent yields an object from DexBridge.generateEmptyObject instead of a null
        // dereference; a non-null intent without extras still returns null.
        if (intent == null) {
            return (Bundle) DexBridge.generateEmptyObject("Landroid/os/Bundle;");
        }
        return intent.getExtras();
    }

    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        DexBridge.isSDKEnabled("com.bridano");
        // Every touch is reported to DetectTouchUtils and then dispatched normally, whatever
        // isSDKEnabled returns.
        DetectTouchUtils.activityOnTouch(ev);
        return super.dispatchTouchEvent(ev);
    }


protected void onCreate(Bundle savedInstanceState) {
        Logger.d("VoodooAds|SafeDK: Execution> Lcom/bridano/sdkandroid/FullScreenPlayerActivity;->onCreate(Landroid/os/Bundle;)V");
        if (!DexBridge.isSDKEnabled("com.bridano")) {
            // Activity.onCreate must still be called before finishing, because the framework
            // rejects an onCreate that skips the superclass call.
            super.onCreate(savedInstanceState);
            this.finish();
            return;
        }

        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.bridano", "Lcom/bridano/sdkandroid/FullScreenPlayerActivity;->onCreate(Landroid/os/Bundle;)V");
        // performOnCreate makes the super.onCreate call itself, so it happens exactly once on
        // either branch.
        this.performOnCreate(savedInstanceState);
        stats.stopMeasure("Lcom/bridano/sdkandroid/FullScreenPlayerActivity;->onCreate(Landroid/os/Bundle;)V");
        return;
    }


    protected void onResume() {
        super.onResume();
        // videoView stays null when the SDK was disabled, because performOnCreate never ran.
        if(videoView != null) {
            VoodooAdsVideoBridge.VideoViewPlay(videoView);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPosition", videoView.getCurrentPosition());
    }

    protected void onStop() {
        super.onStop();
        if( videoView != null) {
            videoView.pause();
        }
    }

    protected void performOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vc__activity_full_screen_player);
        videoView = findViewById(R.id.vc__fullscreen_player_video_view);
        // getInt returns 0 for a missing key, which leaves playback starting at the beginning.
        if (savedInstanceState != null) {
            resumePosition = savedInstanceState.getInt("currentPosition");
        }
        // The activity finishes without playing when there is no intent, no extras or no
        // "urlOfcampaignToPlay" string; extrasOf is called again for each check.
        if (this.getIntent() == null || FullScreenPlayerActivity.extrasOf(this.getIntent()) == null || FullScreenPlayerActivity.extrasOf(this.getIntent()).getString("urlOfcampaignToPlay") == null) {
            this.finish();
        } else {
            String urlOfcampaignToPlay = FullScreenPlayerActivity.extrasOf(this.getIntent()).getString("urlOfcampaignToPlay");
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            VoodooAdsVideoBridge.VideoViewSetVideoPath(videoView, urlOfcampaignToPlay);
            // After a rotation at 12500 ms, the saved state holds 12500, so the video seeks there
            // before play starts.
            if (this.resumePosition != 0) {
                this.videoView.seekTo(this.resumePosition);
            }

            VoodooAdsVideoBridge.VideoViewPlay(videoView);
        }
    }
}
