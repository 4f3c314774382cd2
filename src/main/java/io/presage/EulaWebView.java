/*
 * Shows caller-supplied HTML in a WebView loaded against a fixed http base URL, with JavaScript on
 * and universal access from file URLs off. Navigation goes through an EulaWebViewClient built
 * around this view, which is also told of visibility changes. onSizeChanged, onVisibilityChanged,
 * dismiss, openExternalUrl and the public constructor each check DexBridge.isSDKEnabled first,
 * then time the real work with StartTimeStats while a companion method (sizeChanged,
 * visibilityChanged, closeAndNotify, openUrl) does it. Closing finishes the hosting Activity and
 * sends a broadcast two seconds later; opening a URL starts an ACTION_VIEW intent after click
 * detection.
 */
package io.presage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.OguryCameraBridge;
import com.safedk.android.internal.partials.OguryNetworkBridge;
import com.safedk.android.utils.Logger;

public class EulaWebView extends WebView {
    /**
     * Set only on the enabled path of the constructor; it stays null when the SDK is disabled.
     */
    public String appKey;
    /**
     * closeAndNotify casts this to Activity, so the view must be created with an Activity context.
     */
    private Context context;
    /**
     * Created only when the SDK is enabled; visibilityChanged forwards each visibility change to
     * it.
     */
    private EulaWebViewClient client;

public boolean dispatchTouchEvent(MotionEvent ev)
    {
        DexBridge.isSDKEnabled("io.presage");
        // Touches are always reported to DetectTouchUtils and then dispatched normally, whatever
        // isSDKEnabled returns.
        DetectTouchUtils.webViewOnTouch(this,ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!DexBridge.isSDKEnabled("io.presage"))
        {
            // With the SDK disabled, the view measures 0 by 0 and takes no layout space.
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Only sets up the view when the SDK is enabled
    private EulaWebView(Context context, String html, String appKey, StartTimeStats stats) {
        // The stats parameter is not read; it gives this constructor a signature distinct from the
        // public one that chains here.
        super(context);
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/ChinGentsai;-><init>(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;)V");
        // When disabled, construction stops here with context, appKey and client all null, so
        // later uses of them must stay behind the same enabled check.
        if (!DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/ChinGentsai;-><init>(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;)V")) {
            return;
        }
        this.context = context;
        this.appKey = appKey;
        this.client = new EulaWebViewClient(this);
        this.setWebViewClient(this.client);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // The XML declaration is prepended to the HTML, relative links resolve against the base
        // URL, and a null MIME type lets WebView treat the data as text/html.
        OguryNetworkBridge.webviewLoadDataWithBaseURL(this, "http://eula.ogury.com/", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + html, null, "UTF-8", null);
    }

    public void closeAndNotify() {
        ((Activity)this.context).finish();
        // The broadcast is posted on the main looper 2000 ms after finish() is requested; the
        // Runnable keeps this view and its context reachable until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            public void run() {
                                                                sendBroadcastLogged(EulaWebView.this.context, new Intent("io.presage.receiver.action.UPDATE_PROFIG"));
                                                            }
                                                        }, 2000);
    }

    public static void sendBroadcastLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->sendBroadcast(Landroid/content/Intent;)V");
        // A null intent is only logged; otherwise the intent goes out as an ordinary broadcast.
        if (intent == null) {
            return;
        }
        context.sendBroadcast(intent);
    }


    public void visibilityChanged(View changedView, int visibility) {
        // Runs the base-class handling first, then passes the new visibility to the client.
        super.onVisibilityChanged(changedView, visibility);
        this.client.onVisibilityChanged(visibility);
    }


    public void sizeChanged(int w, int h, int oldw, int oldh) {
        // Only the base-class handling runs here; onSizeChanged times this call on its enabled
        // path.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        setIntentData(intent, Uri.parse(url));
        startActivityWithClickDetection(context, intent);
    }

    public static void startActivityWithClickDetection(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // The intent is reported to BrandSafetyUtils.detectAdClick before OguryCameraBridge starts
        // the activity.
        BrandSafetyUtils.detectAdClick(intent,"io.presage");
        OguryCameraBridge.activityStartActivity(context, intent);
    }

    public static Intent setIntentData(Intent intent, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->setData(Landroid/net/Uri;)Landroid/content/Intent;");
        // A null intent gets an empty Intent from DexBridge; otherwise setData returns the same
        // intent it was given.
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.setData(uri);
    }


public void onSizeChanged(int w, int h, int oldw, int oldh)
{
    Logger.d("Ogury|SafeDK: Execution> Lio/presage/ChinGentsai;->onSizeChanged(IIII)V");

    // Disabled: only the base handling runs, untimed; enabled: the same super call is reached
    // through sizeChanged inside the measurement.
    if(!DexBridge.isSDKEnabled("io.presage"))
    {
        super.onSizeChanged(w,h,oldw,oldh);
        return;
    }

    StartTimeStats stats = StartTimeStats.getInstance();
    stats.startMeasure("io.presage","Lio/presage/ChinGentsai;->onSizeChanged(IIII)V");

    this.sizeChanged(w, h, oldw, oldh);
    stats.stopMeasure("Lio/presage/ChinGentsai;->onSizeChanged(IIII)V");
}


public void onVisibilityChanged(View changedView, int visibility)
{
    Logger.d("Ogury|SafeDK: Execution> Lio/presage/ChinGentsai;->onVisibilityChanged(Landroid/view/View;I)V");

    // Disabled: only the base handling runs, and the client, null in that state, is skipped.
    if(!DexBridge.isSDKEnabled("io.presage"))
    {
        super.onVisibilityChanged(changedView, visibility);
        return;
    }

    StartTimeStats stats = StartTimeStats.getInstance();
    stats.startMeasure("io.presage","Lio/presage/ChinGentsai;->onVisibilityChanged(Landroid/view/View;I)V");

    this.visibilityChanged(changedView, visibility);
    stats.stopMeasure("Lio/presage/ChinGentsai;->onVisibilityChanged(Landroid/view/View;I)V");
}


public void dismiss()
{
    Logger.d("Ogury|SafeDK: Execution> Lio/presage/ChinGentsai;->a()V");

    // Disabled: nothing happens; the activity is not finished and no broadcast is sent.
    if(!DexBridge.isSDKEnabled("io.presage"))
    {
        return;
    }

    StartTimeStats stats = StartTimeStats.getInstance();
    stats.startMeasure("io.presage","Lio/presage/ChinGentsai;->a()V");

    this.closeAndNotify();
    stats.stopMeasure("Lio/presage/ChinGentsai;->a()V");
}


public void openExternalUrl(String url)
{
    Logger.d("Ogury|SafeDK: Execution> Lio/presage/ChinGentsai;->a(Ljava/lang/String;)V");

    // Disabled: the URL is ignored and no activity is started.
    if(!DexBridge.isSDKEnabled("io.presage"))
    {
        return;
    }

    StartTimeStats stats = StartTimeStats.getInstance();
    stats.startMeasure("io.presage","Lio/presage/ChinGentsai;->a(Ljava/lang/String;)V");

    this.openUrl(url);
    stats.stopMeasure("Lio/presage/ChinGentsai;->a(Ljava/lang/String;)V");
}

public EulaWebView(Context context, String html, String appKey)
{
    // Chains to the private constructor, which starts the measurement when enabled, and then stops
    // it here.
    this(context, html, appKey, StartTimeStats.getInstance());
    Logger.d("Ogury|SafeDK: Execution> Lio/presage/ChinGentsai;-><init>(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;)V");
    StartTimeStats.getInstance().stopMeasure("Lio/presage/ChinGentsai;-><init>(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;)V");
}
}
