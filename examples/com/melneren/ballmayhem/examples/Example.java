/*
 * main passes the optional script path to the single test through a system property, runs the test
 * with JUnitCore, and exits with 1 if it fails. The test maps script words to handlers, registers
 * the manifest's content providers, starts the optional local server and a plain Activity, then
 * reads the script line by line. A registered word runs its handler; any other first word is
 * matched by reflection to the bridge class's method of that name. Handlers share the current
 * activity, the last view added, a loaded native ad and one printing listener per listener
 * interface, so later lines rely on what earlier ones left behind.
 */
package com.melneren.ballmayhem.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.NativeAdBase;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the game engine's part: starts the app under Robolectric, makes an Activity the engine's
 * current one, and runs the lines of a script (the file named by the first argument, else standard
 * input). See the README for the lines. No test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViews.Recorder.class)
public class Example {
    /**
     * JUnitCore creates the test instance itself, so the script path goes through the system
     * property and not a constructor; each failure's trace is printed before the exit code is
     * chosen.
     */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("example.script", args[0]);
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Handler for one script word; it receives the whole split line, with the command itself at
     * words[0].
     */
    interface Line {
        void run(String[] words) throws Exception;
    }

    /** The script's own words; any other first word is a UnityBridge method. */
    private final Map<String, Line> lines = new HashMap<>();
    /**
     * One printing proxy per listener interface, built on first need and then reused, so native
     * lines and bridge calls that take the same interface all get the same object.
     */
    private final Map<Class<?>, Object> listeners = new HashMap<>();
    /**
     * The current activity; it changes only when an activity line launches one that does not
     * finish at once.
     */
    private Activity activity;
    /**
     * Set by view and native lines and tapped by touch; while it is still null, touch throws and
     * the script prints an error line.
     */
    private View lastView;
    /**
     * Cleared at the start of each view line, so every constructor tried within that one line
     * shares a single loaded ad.
     */
    private NativeAdBase nativeAd;

    @Test
    public void run() throws Exception {
        // The argument is in milliseconds; a missing or non-numeric argument throws, and the main
        // loop reports it as an error.
        lines.put("sleep", w -> sleep(Long.parseLong(w[1])));
        lines.put("activity", this::activity);
        lines.put("service", this::service);
        lines.put("view", this::view);
        lines.put("touch", w -> touch());
        // The activity field is kept even when the back press finishes the activity; the output
        // only adds " finishing".
        lines.put("back", w -> { activity.onBackPressed(); idle(); say("back: " + name(activity) + (activity.isFinishing() ? " finishing" : "")); });
        lines.put("dump", w -> dump(activity.getWindow().getDecorView(), ""));
        lines.put("page", w -> { say(WebViews.page()); idle(); });
        // Rejoins the words after js with single spaces, so runs of spaces inside the message
        // shrink to one.
        lines.put("js", w -> say(WebViews.js(activity, String.join(" ", Arrays.asList(w).subList(1, w.length)))));
        lines.put("native", this::nativeAdLine);

        Application app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " started");
        // Android creates the manifest's content providers as the app starts; Robolectric does not.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider class must load and be a ContentProvider; this runs outside the
            // per-line catch, so a failure here fails the whole test before any script line runs.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // Null when the server class is not on the class path; checked again at the end before
        // stopping.
        Object server = startServer();
        // Gives the script a current activity from the start, so view, service and native lines
        // have a Context before any activity line.
        activity(new String[] {"activity", Activity.class.getName()});
        String script = System.getProperty("example.script");
        // Reads standard input when no path was given or the path is "-".
        try (BufferedReader in = new BufferedReader(script == null || script.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            for (String text; (text = in.readLine()) != null; ) {
                // A blank line trims and splits to a single empty word, which the next check
                // skips.
                String[] words = text.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) continue;
                say("> " + text.trim());
                try {
                    Line line = lines.get(words[0]);
                    // Registered words win over a bridge method of the same name.
                    if (line != null) line.run(words); else bridge(words);
                    // Runs only after a line succeeds; it launches the activities the app asked to
                    // start during that line.
                    WebViews.launchStarted();
                } catch (Exception e) {
                    // Reflective calls wrap the callee's exception in InvocationTargetException,
                    // so the real cause is printed; the loop then goes on to the next line.
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    say("error: " + cause);
                }
            }
        }
        // Stops the server only after the whole script is read and only if it was started.
        if (server != null) server.getClass().getMethod("stop").invoke(server);
    }

    /**
     * Flushing after each line keeps the output in order and visible at once when piped.
     */
    private static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }

    private static String name(Object o) {
        return o.getClass().getSimpleName();
    }

    /** The stand-in server, when it is on the class path. */
    private Object startServer() throws Exception {
        Class<?> type;
        try {
            type = Class.forName("standin.server.StandInServer");
        } catch (ClassNotFoundException e) {
            return null;
        }
        Object server = type.getMethod("start", File.class).invoke(null, new File("stubs/standin/server/settings.json"));
        String url = type.getMethod("baseUrl").invoke(server) + "/config";
        System.setProperty("cloudx.initServerUrl", url);
        say("server " + url);
        return server;
    }

    /** Runs the main looper's due work. */
    private static void idle() {
        // Runs only the main-looper tasks already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and background work run for ms milliseconds. */
    private static void sleep(long ms) throws InterruptedException {
        // Advances in 10 ms steps, sleeping on the real clock for background threads and idling
        // the looper clock by the same amount; 25 gives steps of 10, 10 and 5, and 0 or less does
        // nothing.
        for (long left = ms; left > 0; left -= 10) {
            Thread.sleep(Math.min(10, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
        }
    }

    /**
     * words[1] names the Activity class; each later word is key=value, split at its first '=' into
     * a string extra, so name=a=b gives name -> "a=b". A word with no '=' makes substring throw.
     */
    private void activity(String[] words) throws Exception {
        Class<? extends Activity> type = Class.forName(words[1]).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        // Takes the activity through create, start, resume and visible; windowShown then marks its
        // window as shown and drains the looper.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start().resume().visible();
        WebViews.windowShown(controller.get());
        if (controller.get().isFinishing()) {
            // It ends at once, as on a device: the one before stays current.
            controller.pause().stop().destroy();
            say("activity " + name(controller.get()) + " finished");
            return;
        }
        // Only an activity that survived its start becomes current, and it is written to the
        // engine's static currentActivity field when that class loads.
        activity = controller.get();
        try {
            Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").set(null, activity);
        } catch (ClassNotFoundException e) {
            // no engine stand-in on the class path
        }
        say("activity " + name(activity) + " resumed");
    }

    /** `native <adUnitId>`: the SDK's native loader loads an ad and renders it into a native ad view here. */
    private void nativeAdLine(String[] words) throws Exception {
        Class<?> viewType = Class.forName("io.cloudx.sdk.CloudXNativeAdView");
        ViewGroup view = (ViewGroup) viewType.getConstructor(Context.class).newInstance(activity);
        android.widget.LinearLayout column = new android.widget.LinearLayout(activity);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        view.addView(column);
        for (String slot : new String[] {"TitleView", "BodyView", "AdvertiserView", "CallToActionView"}) {
            TextView text = new TextView(activity);
            column.addView(text);
            // The setter name is "set" plus the slot; setCallToActionView takes a View, and the
            // other three take a TextView.
            viewType.getMethod("set" + slot, slot.startsWith("Call") ? View.class : TextView.class).invoke(view, text);
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
        activity.addContentView(view, new ViewGroup.LayoutParams(-1, -2));
        Class<?> loaderType = Class.forName("io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader");
        Object loader = loaderType.getConstructor(String.class).newInstance(words[1]);
        for (String kind : new String[] {"NativeAdListener", "RevenueListener"}) {
            Class<?> type = Class.forName(kind.startsWith("Native") ? "io.cloudx.sdk.CloudXNativeAdListener" : "io.cloudx.sdk.CloudXAdRevenueListener");
            // Both listeners come from the shared map, so bridge calls and native lines print
            // through the same objects.
            loaderType.getMethod("set" + kind, type).invoke(loader, listeners.computeIfAbsent(type, Example::listener));
        }
        loaderType.getMethod("loadAd", viewType).invoke(loader, view);
        lastView = view;
        say("native " + words[1] + " loading into " + name(view));
    }

    private void service(String[] words) throws Exception {
        Class<? extends Service> type = Class.forName(words[1]).asSubclass(Service.class);
        // Runs create, then onStartCommand with flags 0 and startId 1, then bind; the intent is
        // built on the current activity.
        Service service = Robolectric.buildService(type, new Intent(activity, type)).create().startCommand(0, 1).bind().get();
        idle();
        say("service " + name(service) + " created, started and bound");
    }

    /** Builds the view from its constructor that takes the line's words (a NativeAdBase gets a loaded ad). */
    private void view(String[] words) throws Exception {
        List<String> args = Arrays.asList(words).subList(2, words.length);
        nativeAd = null;
        Constructor<?>[] constructors = Class.forName(words[1]).getConstructors();
        // Descending parameter count: b minus a.
        Arrays.sort(constructors, (a, b) -> b.getParameterCount() - a.getParameterCount());
        for (Constructor<?> constructor : constructors) {
            Object[] values = viewArguments(constructor.getParameterTypes(), args);
            if (values == null) continue;
            View view = (View) constructor.newInstance(values);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            activity.addContentView(view, params != null ? params : new ViewGroup.LayoutParams(-1, -1));
            // A web view's client hears started and finished for its last URL, because Robolectric
            // runs no page.
            if (view instanceof WebView) pageLoaded((WebView) view);
            idle();
            lastView = view;
            say("view " + name(view) + " " + view.getWidth() + "x" + view.getHeight());
            return;
        }
        say("no constructor of " + words[1] + " takes " + args);
    }

    /** What the browser engine does once a web view's page is in: the client hears it. */
    private static void pageLoaded(WebView view) {
        String url = url(view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null || url == null) return;
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    /**
     * Prefers the last loadUrl URL, then the base URL of the last loadDataWithBaseURL, else null.
     */
    private static String url(WebView view) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return shadowOf(view).getLastLoadedUrl() != null ? shadowOf(view).getLastLoadedUrl() : data != null ? data.baseUrl : null;
    }

    /**
     * Context gets the activity, NativeAdBase gets the shared loaded ad, boolean takes the next
     * word or true once words run out, and String or int takes the next word. Any other type, a
     * missing word, or leftover words give null, which rejects the constructor. For (Context,
     * String, boolean) and words [a, b], the result is activity, "a", false. A non-numeric word
     * for int throws instead of trying the next constructor.
     */
    private Object[] viewArguments(Class<?>[] types, List<String> words) throws Exception {
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class) values[i] = activity;
            else if (types[i] == NativeAdBase.class) values[i] = nativeAd != null ? nativeAd : (nativeAd = loadedNativeAd());
            else if (types[i] == boolean.class) values[i] = next < words.size() ? Boolean.parseBoolean(words.get(next++)) : true;
            else if (next < words.size() && (types[i] == String.class || types[i] == int.class)) values[i] = convert(words.get(next++), types[i]);
            else return null;
        }
        return next == words.size() ? values : null;
    }

    /**
     * Loads with the current activity as Context and drains the looper so load callbacks due on
     * the main thread run before the ad is used.
     */
    private NativeAdBase loadedNativeAd() {
        NativeAdBase ad = new NativeAdBase(activity, "native-1");
        ad.loadAd();
        idle();
        return ad;
    }

    /** A tap (down, then up) at the last view's centre, through the activity's window. */
    private void touch() throws Exception {
        int[] at = new int[2];
        lastView.getLocationInWindow(at);
        float x = at[0] + lastView.getWidth() / 2f, y = at[1] + lastView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        say("touch " + name(lastView) + " at " + (int) x + "," + (int) y);
        sleep(400);
    }

    /**
     * Prints one line per view, with each level indented by two more spaces. An id that is not a
     * resource name prints in hex, because getResourceEntryName throws. Any visibility other than
     * VISIBLE or GONE prints as invisible.
     */
    private void dump(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " @" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " @" + Integer.toHexString(view.getId());
            }
        }
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof VideoView ? " " + shadowOf((VideoView) view).getVideoPath()
                : view instanceof WebView ? " " + url((WebView) view) : "";
        say(indent + view.getClass().getName() + id + " " + visibility + " " + view.getWidth() + "x" + view.getHeight()
                + " at " + view.getLeft() + "," + view.getTop() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }

    /** Calls UnityBridge's method as the engine would: listener parameters get a printing listener. */
    private void bridge(String[] words) throws Exception {
        Class<?> bridge = Class.forName("io.cloudx.sdk.jni_bridge.UnityBridge");
        Method method = null;
        for (Method m : bridge.getMethods()) {
            if (!m.getName().equals(words[0])) continue;
            long plain = Arrays.stream(m.getParameterTypes()).filter(t -> !t.isInterface()).count();
            if (method == null || plain == words.length - 1) method = m;
        }
        if (method == null) throw new NoSuchMethodException("UnityBridge." + words[0]);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 1, last = -1;
        // Index of the last non-interface parameter, or -1 when every parameter is an interface.
        for (int i = 0; i < types.length; i++) if (!types[i].isInterface()) last = i;
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInterface()) {
                values[i] = listeners.computeIfAbsent(types[i], Example::listener);
            } else {
                // The last plain parameter takes the rest of the line (e.g. a JSON with spaces).
                String word = i == last ? String.join(" ", Arrays.asList(words).subList(Math.min(next, words.length), words.length))
                        : next < words.length ? words[next++] : "-";
                // "-" or an empty word means null; a null for a primitive parameter makes invoke
                // throw, and the script reports it as an error.
                values[i] = word.equals("-") || word.isEmpty() ? null : convert(word, types[i]);
            }
        }
        // Static methods are called without a target; instance methods are called on the class's
        // static INSTANCE field.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : bridge.getField("INSTANCE").get(null);
        Object result = method.invoke(target, values);
        // Void methods print nothing here.
        if (method.getReturnType() != void.class) say(words[0] + " -> " + result);
        idle(); // the main thread runs between the engine's calls
    }

    /**
     * Parses int, long, boolean, double and float, boxed or primitive; every other type gets the
     * word itself. Bad numbers throw NumberFormatException; parseBoolean gives false for anything
     * except "true", ignoring case.
     */
    private static Object convert(String word, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(word);
        if (type == long.class || type == Long.class) return Long.parseLong(word);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(word);
        if (type == double.class || type == Double.class) return Double.parseDouble(word);
        if (type == float.class || type == Float.class) return Float.parseFloat(word);
        return word;
    }

    /** A listener that prints each callback with its arguments. */
    private static Object listener(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString": if (method.getParameterCount() == 0) return type.getSimpleName() + " printer"; break;
                case "hashCode": if (method.getParameterCount() == 0) return System.identityHashCode(proxy); break;
                case "equals": if (method.getParameterCount() == 1) return proxy == args[0]; break;
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) shown.add(show(arg));
            say(method.getName() + (shown.isEmpty() ? "" : " " + String.join(" ", shown)));
            Class<?> r = method.getReturnType();
            // Returns false for boolean, zero of the right type for the other primitives (an int
            // method gets 0), and null for void and object types.
            return r == boolean.class ? (Object) false : r.isPrimitive() && r != void.class ? convert("0", r) : null;
        });
    }

    /**
     * Prints the argument's getAdUnitId() when it has one, else its String.valueOf.
     */
    private static String show(Object arg) {
        if (arg == null) return "null";
        try {
            return String.valueOf(arg.getClass().getMethod("getAdUnitId").invoke(arg));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return String.valueOf(arg);
        }
    }
}
