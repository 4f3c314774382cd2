// Stand-in for the old audience network's view marker (com.facebook.ads.internal.w.b.j): names a view by
// its role in the ad.
package com.facebook.ads.internal.w.b;

import android.view.View;

public class j {
    public static final String m = "AdChoices";

    public static void a(View view, String role) {
        view.setContentDescription(role);
    }
}
