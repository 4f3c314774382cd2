// Stand-in for the old audience network's screen metrics (com.facebook.ads.internal.w.b.x): the density.
package com.facebook.ads.internal.w.b;

import android.content.res.Resources;

public class x {
    public static final float b = Resources.getSystem().getDisplayMetrics().density;
}
