package com.melneren.ballmayhem.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The example's `page` and `js` lines: what the browser engine and an ad's script do for the SDK's
 * web views, which Robolectric's WebView does not (it runs no page and no script).
 */
public final class WebViews {
    /** The bridge object's name in the ad's script (window.CloudXMRAIDBridge). */
    private static final String BRIDGE = "CloudXMRAIDBridge";
    private static ActivityController<? extends Activity> launched;

    private WebViews() {}

    /**
     * Remembers the web views given a page, newest last, and which of them finished it; measures
     * and places a web view as the browser engine does (Robolectric's stays 0x0): it takes the space offered.
     */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        public static final List<WebView> loaded = new ArrayList<>();
        static final List<WebView> finished = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            loaded.remove(real);
            finished.remove(real);
            loaded.add(real);
        }

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                    ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }

        /** Forgets them all (a test's start). */
        public static void reset() {
            ShadowWebView.reset();
            loaded.clear();
            finished.clear();
            launched = null;
        }
    }

    /** `page`: the newest web view still loading finishes its page, as its WebViewClient hears it. */
    public static String page() {
        for (int i = Recorder.loaded.size() - 1; i >= 0; i--) {
            WebView view = Recorder.loaded.get(i);
            if (Recorder.finished.contains(view)) continue;
            Recorder.finished.add(view);
            String url = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
            shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
            return "page " + view.getClass().getSimpleName() + " " + url;
        }
        return "page: no web view is loading";
    }

    /**
     * `js <message>`: the ad's script posts the message (a JSON, or an action word such as close)
     * through the bridge object the SDK gave the web view: the one shown in an activity the app
     * started (launched here, as Android would), else in the current activity, else the newest one.
     */
    public static String js(Activity current, String message) throws Exception {
        launchStarted();
        WebView view = launched != null ? find(launched.get().getWindow().getDecorView()) : null;
        if (view == null && current != null) view = find(current.getWindow().getDecorView());
        for (int i = Recorder.loaded.size() - 1; view == null && i >= 0; i--) {
            if (shadowOf(Recorder.loaded.get(i)).getJavascriptInterface(BRIDGE) != null) view = Recorder.loaded.get(i);
        }
        if (view == null) return "js: no web view has the bridge";
        Object bridge = shadowOf(view).getJavascriptInterface(BRIDGE);
        String json = message.startsWith("{") ? message : "{\"action\":\"" + message + "\"}";
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals("postMessage") && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.invoke(bridge, json);
                shadowOf(Looper.getMainLooper()).idle();
                String result = "js " + json;
                if (launched != null && launched.get().isFinishing()) {
                    launched.pause().stop().destroy();
                    result += "\nactivity " + launched.get().getClass().getSimpleName() + " finished";
                    launched = null;
                }
                return result;
            }
        }
        return "js: the bridge has no @JavascriptInterface postMessage";
    }

    /** Launches the activities that the app started by class name, as Android would. */
    public static void launchStarted() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) continue;
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                launched = Robolectric.buildActivity(type, intent).setup();
                windowShown(launched.get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Tells the activity's window it is on screen, as the window manager does (Robolectric's stays GONE). */
    public static void windowShown(Activity activity) {
        Object root = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView find(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface(BRIDGE) != null) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = find(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
