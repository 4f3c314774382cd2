/*
 * Builds a small ad disclosure badge for a native ad and animates it open and shut on touch. Each
 * public constructor forwards through private overloads that log the call and start timing, ending
 * in the full constructor. The full constructor leaves an empty layout when DexBridge reports the
 * SDK disabled. With an icon, the view starts collapsed to the icon and a zero-width label; a
 * touch widens both over 300 ms and, three seconds after that ends, shrinks them again. The shared
 * expanded flag decides whether a touch expands the view or goes to the ad's f().y().
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.internal.t.e;
import com.facebook.ads.internal.t.g;
import com.facebook.ads.internal.w.b.j;
import com.facebook.ads.internal.w.b.x;
import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * An AdChoices label, optionally shown next to its icon.
 * <p>
 * Touching the collapsed view slides the label out and back in after three
 * seconds; touching the expanded view is passed on to the native ad.
 */
@Deprecated
public class AdChoicesView extends RelativeLayout {

  /**
   * Label added in the full constructor; its width is driven by the expand and collapse
   * animations.
   */
  private TextView textView;
  /**
   * Scale factor copied from x.b and multiplied into every size and margin below.
   */
  private float density;
  /**
   * Text shown in the label and measured with a Paint to size the expansion; falls back to
   * "AdChoices" when the ad gives none.
   */
  private String adChoicesText;
  /**
   * True while the label is shown or expanding; read by the touch listener and the delayed
   * collapse, and set by the animations.
   */
  private boolean expanded;
  /**
   * Ad the view was built for; its f() object receives the layout and handles touches on an
   * expanded view.
   */
  private NativeAdBase nativeAd;

  @Deprecated
  public AdChoicesView(Context context, NativeAdBase nativeAdBase) {
    // The argument logs and fetches the stats before the delegated constructors run, and
    // stopMeasure runs only after the whole chain returns, so the measured span covers it.
    this(context, nativeAdBase, logAndGetStartTimeStats("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;)V"));
    StartTimeStats.getInstance().stopMeasure("Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;)V");
  }

  @Deprecated
  public AdChoicesView(Context context, NativeAdBase nativeAdBase, @Nullable NativeAdLayout nativeAdLayout) {
    this(context, nativeAdBase, nativeAdLayout, logAndGetStartTimeStats("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Lcom/facebook/ads/NativeAdLayout;)V"));
    StartTimeStats.getInstance().stopMeasure("Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Lcom/facebook/ads/NativeAdLayout;)V");
  }

  /**
   * The trailing StartTimeStats parameter only gives this private overload a signature distinct
   * from the public one. logAndStartMeasure runs as an argument, so logging and the measurement
   * start come before delegation to the public four-argument constructor with shouldShowText
   * false.
   */
  private AdChoicesView(Context context, NativeAdBase nativeAdBase, NativeAdLayout nativeAdLayout, StartTimeStats startTimeStats) {
    this(logAndStartMeasure(context,
        "FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Lcom/facebook/ads/NativeAdLayout;)V",
        "com.facebook.ads|Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Lcom/facebook/ads/NativeAdLayout;)V"),
        nativeAdBase, false, nativeAdLayout);
  }

  private AdChoicesView(Context context, NativeAdBase nativeAdBase, StartTimeStats startTimeStats) {
    // Forwards to the public three-argument constructor with shouldShowText false, so the
    // two-argument constructors never add an icon and the view starts expanded.
    this(logAndStartMeasure(context,
        "FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;)V",
        "com.facebook.ads|Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;)V"),
        nativeAdBase, false);
  }

  @Deprecated
  public AdChoicesView(Context context, NativeAdBase nativeAdBase, boolean shouldShowText) {
    this(context, nativeAdBase, shouldShowText, logAndGetStartTimeStats("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Z)V"));
    StartTimeStats.getInstance().stopMeasure("Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Z)V");
  }

  @Deprecated
  public AdChoicesView(Context context, NativeAdBase nativeAdBase, boolean shouldShowText, @Nullable NativeAdLayout nativeAdLayout) {
    this(context, nativeAdBase, shouldShowText, nativeAdLayout, logAndGetStartTimeStats("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;ZLcom/facebook/ads/NativeAdLayout;)V"));
    StartTimeStats.getInstance().stopMeasure("Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;ZLcom/facebook/ads/NativeAdLayout;)V");
  }

  private AdChoicesView(Context context, NativeAdBase nativeAdBase, boolean shouldShowText, NativeAdLayout nativeAdLayout, StartTimeStats startTimeStats) {
    super(context);
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;ZLcom/facebook/ads/NativeAdLayout;)V");
    // Without the SDK the view stays an empty layout.
    if (!DexBridge.startMeasureIfSDKEnabled("com.facebook.ads|Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;ZLcom/facebook/ads/NativeAdLayout;)V")) {
      return;
    }
    expanded = false;
    nativeAd = nativeAdBase;
    density = x.b;
    // Hands the optional layout, possibly null, to the ad's f() object before any check on load
    // state.
    nativeAd.f().a(nativeAdLayout);
    // The badge is built when the ad is not yet loaded or when g().g() returns true. Otherwise the
    // view is hidden with GONE and has no children or touch listener.
    if (!nativeAd.isAdLoaded() || nativeAd.g().g()) {
      adChoicesText = nativeAd.getAdChoicesText();
      if (TextUtils.isEmpty(adChoicesText)) {
        adChoicesText = "AdChoices";
      }
      // May be null; a null icon takes the text-only branch below even when shouldShowText is
      // true.
      final g adChoicesIcon = nativeAd.f().o();
      // Starts as wrap-content; the icon branch overwrites both dimensions with the icon size plus
      // padding.
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only ACTION_DOWN is consumed, and other actions return false. An expanded view forwards
      // the touch to the ad's f().y(), and a collapsed one starts the expand animation. That
      // animation sets expanded at once, so a second tap during it goes to the ad.
      setOnTouchListener(new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isExpanded(AdChoicesView.this)) {
              getNativeAd(AdChoicesView.this).f().y();
            } else {
              expand(AdChoicesView.this);
            }
            return true;
          }
          return false;
        }

      });
      textView = new TextView(getContext());
      if (null != textView) {
        addView(textView);
      }
      RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Example with density 2 and an icon whose b() and c() are 16: the icon is 32 by 32 px with
      // margins 8, 4, 4, 4. The view becomes round(20 * 2) = 40 px wide and round(18 * 2) = 36 px
      // tall, which is the icon plus its left or top margin.
      if (shouldShowText && adChoicesIcon != null) {
        ImageView icon = new ImageView(getContext());
        if (null != icon) {
          addView(icon);
        }
        RelativeLayout.LayoutParams iconLayoutParams =
            new RelativeLayout.LayoutParams(
                Math.round(adChoicesIcon.b() * density),
                Math.round(adChoicesIcon.c() * density));
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iconLayoutParams.setMargins(
            Math.round(4 * density),
            Math.round(2 * density),
            Math.round(2 * density),
            Math.round(2 * density));
        icon.setLayoutParams(iconLayoutParams);
        e.a(adChoicesIcon, icon);
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, icon.getId());
        // A zero-width label keeps the collapsed view showing only the icon; the expand animation
        // grows this width.
        textLayoutParams.width = 0;
        layoutParams.width = Math.round((adChoicesIcon.b() + 4) * density);
        layoutParams.height = Math.round((adChoicesIcon.c() + 2) * density);
        expanded = false;
      } else {
        // Without an icon, or when shouldShowText is false, the label keeps wrap-content width and
        // the view counts as expanded. Every tap then goes straight to the ad instead of
        // animating.
        expanded = true;
      }
      // Applied after both branches, so the icon branch's fixed size takes effect, or wrap-content
      // when that branch was skipped.
      setLayoutParams(layoutParams);
      textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      textView.setLayoutParams(textLayoutParams);
      textView.setSingleLine();
      textView.setText(adChoicesText);
      textView.setTextSize(10);
      textView.setTextColor(-4341303);
      j.a(this, j.m);
      j.a(textView, j.m);
    } else {
      setVisibility(GONE);
    }
  }

  private AdChoicesView(Context context, NativeAdBase nativeAdBase, boolean shouldShowText, StartTimeStats startTimeStats) {
    // Reaches the full constructor with a null layout, so callers without a NativeAdLayout still
    // pass through f().a.
    this(logAndStartMeasure(context,
        "FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Z)V",
        "com.facebook.ads|Lcom/facebook/ads/AdChoicesView;-><init>(Landroid/content/Context;Lcom/facebook/ads/NativeAdBase;Z)V"),
        nativeAdBase, shouldShowText, (NativeAdLayout) null);
  }

  // Logs a constructor call and returns the shared stats that time it.
  private static StartTimeStats logAndGetStartTimeStats(String message) {
    Logger.d(message);
    return StartTimeStats.getInstance();
  }

  // Logs a constructor call and starts its measurement; the context is passed on unchanged.
  private static Context logAndStartMeasure(Context context, String message, String measureKey) {
    Logger.d(message);
    // The boolean result is ignored; the context is returned whether or not measurement started.
    DexBridge.startMeasureIfSDKEnabled(measureKey);
    return context;
  }

  /**
   * Reports false when the SDK is disabled. That makes the touch listener choose expand, and the
   * delayed task skip its collapse.
   */
  static boolean isExpanded(AdChoicesView view) {
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;->a(Lcom/facebook/ads/AdChoicesView;)Z");
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      return false;
    }
    StartTimeStats instance = StartTimeStats.getInstance();
    instance.startMeasure("com.facebook.ads",
        "Lcom/facebook/ads/AdChoicesView;->a(Lcom/facebook/ads/AdChoicesView;)Z");
    boolean result = readExpanded(view);
    instance.stopMeasure("Lcom/facebook/ads/AdChoicesView;->a(Lcom/facebook/ads/AdChoicesView;)Z");
    return result;
  }

  /**
   * Returns the stored value on success. When the SDK is disabled it returns false and leaves the
   * flag unchanged, so a finished collapse then does not clear expanded.
   */
  static boolean setExpanded(AdChoicesView view, boolean expanded) {
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;->a(Lcom/facebook/ads/AdChoicesView;Z)Z");
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      return false;
    }
    StartTimeStats instance = StartTimeStats.getInstance();
    instance.startMeasure("com.facebook.ads",
        "Lcom/facebook/ads/AdChoicesView;->a(Lcom/facebook/ads/AdChoicesView;Z)Z");
    boolean result = writeExpanded(view, expanded);
    instance.stopMeasure("Lcom/facebook/ads/AdChoicesView;->a(Lcom/facebook/ads/AdChoicesView;Z)Z");
    return result;
  }

  /**
   * Returns null instead of the ad when the SDK is disabled.
   */
  static NativeAdBase getNativeAd(AdChoicesView view) {
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;->b(Lcom/facebook/ads/AdChoicesView;)Lcom/facebook/ads/NativeAdBase;");
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      return null;
    }
    StartTimeStats instance = StartTimeStats.getInstance();
    instance.startMeasure("com.facebook.ads",
        "Lcom/facebook/ads/AdChoicesView;->b(Lcom/facebook/ads/AdChoicesView;)Lcom/facebook/ads/NativeAdBase;");
    NativeAdBase result = readNativeAd(view);
    instance.stopMeasure("Lcom/facebook/ads/AdChoicesView;->b(Lcom/facebook/ads/AdChoicesView;)Lcom/facebook/ads/NativeAdBase;");
    return result;
  }

  /**
   * Timed wrapper; when the SDK is disabled it does nothing, so there is no width change and no
   * update to the expanded flag.
   */
  static void expand(AdChoicesView view) {
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;->c(Lcom/facebook/ads/AdChoicesView;)V");
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      return;
    }
    StartTimeStats instance = StartTimeStats.getInstance();
    instance.startMeasure("com.facebook.ads",
        "Lcom/facebook/ads/AdChoicesView;->c(Lcom/facebook/ads/AdChoicesView;)V");
    runExpandAnimation(view);
    instance.stopMeasure("Lcom/facebook/ads/AdChoicesView;->c(Lcom/facebook/ads/AdChoicesView;)V");
  }

  /**
   * Called inside each animation frame. When the SDK is disabled it returns a new TextView built
   * on the application context rather than the label.
   */
  static TextView getTextView(AdChoicesView view) {
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;->d(Lcom/facebook/ads/AdChoicesView;)Landroid/widget/TextView;");
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      return new TextView(SafeDK.getInstance().getApplicationContext());
    }
    StartTimeStats instance = StartTimeStats.getInstance();
    instance.startMeasure("com.facebook.ads",
        "Lcom/facebook/ads/AdChoicesView;->d(Lcom/facebook/ads/AdChoicesView;)Landroid/widget/TextView;");
    TextView result = readTextView(view);
    instance.stopMeasure("Lcom/facebook/ads/AdChoicesView;->d(Lcom/facebook/ads/AdChoicesView;)Landroid/widget/TextView;");
    return result;
  }

  /**
   * Timed wrapper run by the delayed task; when the SDK is disabled it does nothing, which leaves
   * expanded true.
   */
  static void collapse(AdChoicesView view) {
    Logger.d("FacebookAudienceNetwork|SafeDK: Execution> Lcom/facebook/ads/AdChoicesView;->e(Lcom/facebook/ads/AdChoicesView;)V");
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      return;
    }
    StartTimeStats instance = StartTimeStats.getInstance();
    instance.startMeasure("com.facebook.ads",
        "Lcom/facebook/ads/AdChoicesView;->e(Lcom/facebook/ads/AdChoicesView;)V");
    runCollapseAnimation(view);
    instance.stopMeasure("Lcom/facebook/ads/AdChoicesView;->e(Lcom/facebook/ads/AdChoicesView;)V");
  }

  /**
   * Returning the value lets setExpanded pass it through unchanged.
   */
  static boolean writeExpanded(AdChoicesView view, boolean expanded) {
    view.expanded = expanded;
    return expanded;
  }

  static boolean readExpanded(AdChoicesView view) {
    return view.expanded;
  }

  static NativeAdBase readNativeAd(AdChoicesView view) {
    return view.nativeAd;
  }

  // Widens the view by the label's width, then collapses it again after three seconds.
  static void runExpandAnimation(final AdChoicesView view) {
    Paint paint = new Paint();
    paint.setTextSize(view.textView.getTextSize());
    // Expansion adds the measured label width plus a 4-unit density-scaled gap. Example: density
    // 2, a collapsed width of 40 and a label measuring 50 px give round(50 + 8) = 58, so endWidth
    // is 98.
    final int targetTextSpace = Math.round(paint.measureText(view.adChoicesText) + (4 * view.density));
    final int startWidth = view.getWidth();
    final int endWidth = startWidth + targetTextSpace;
    // Set before the animation starts, so touches during the 300 ms go to the ad and the delayed
    // check sees the view as open.
    view.expanded = true;
    Animation animation = new Animation() {
      @Override
      protected void applyTransformation(
          float interpolatedTime,
              Transformation transformation) {
        // Linear interpolation of the total width, with the label given the width added beyond
        // startWidth. Halfway through the example, the width is 40 + 58 * 0.5 = 69 and the label
        // is 29.
        int width = (int) (startWidth + ((endWidth - startWidth) * interpolatedTime));
        view.getLayoutParams().width = width;
        view.requestLayout();
        getTextView(view).getLayoutParams().width = width - startWidth;
        getTextView(view).requestLayout();
      }

      @Override
      public boolean willChangeBounds() { return true; }
    };
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        // Handler() binds to the looper of the thread running this listener. The collapse is
        // posted 3000 ms after the expansion ends and is skipped if the view is no longer marked
        // expanded.
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            if (!isExpanded(view)) {
              return;
            }
            collapse(view);
          }

        }, 3000);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationStart(Animation animation) {}
    });
    // Each animation runs for 300 ms, and fill-after keeps its final state once it ends.
    animation.setDuration(300);
    animation.setFillAfter(true);
    view.startAnimation(animation);
  }

  static TextView readTextView(AdChoicesView view) {
    return view.textView;
  }

  // Shrinks the view by the label's width and marks it collapsed when done.
  static void runCollapseAnimation(final AdChoicesView view) {
    Paint paint = new Paint();
    paint.setTextSize(view.textView.getTextSize());
    // Uses the same measurement as expansion, so for an unchanged label and text size the collapse
    // removes exactly the width the expansion added, for example 98 back to 40.
    final int targetTextSpace = Math.round(paint.measureText(view.adChoicesText) + (4 * view.density));
    final int startWidth = view.getWidth();
    final int endWidth = startWidth - targetTextSpace;
    Animation animation = new Animation() {
      @Override
      protected void applyTransformation(
          float interpolatedTime,
              Transformation transformation) {
        int width = (int) (startWidth + ((endWidth - startWidth) * interpolatedTime));
        view.getLayoutParams().width = width;
        view.requestLayout();
        // The label keeps the width left above endWidth: 58 at the start, 29 halfway in the
        // example and 0 at the end.
        getTextView(view).getLayoutParams().width = width - endWidth;
        getTextView(view).requestLayout();
      }

      @Override
      public boolean willChangeBounds() { return true; }
    };
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        // expanded is cleared only after the shrink finishes, so a tap during the collapse still
        // goes to the ad.
        setExpanded(view, false);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationStart(Animation animation) {}
    });
    animation.setDuration(300);
    animation.setFillAfter(true);
    view.startAnimation(animation);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // When the SDK is disabled the view measures 0 by 0, so the empty layout left by the
    // constructor takes no space.
    if (!DexBridge.isSDKEnabled("com.facebook.ads")) {
      setMeasuredDimension(0, 0);
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
