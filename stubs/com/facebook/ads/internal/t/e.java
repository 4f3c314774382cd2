// Stand-in for the old audience network's image loader (com.facebook.ads.internal.t.e).
package com.facebook.ads.internal.t;

import android.widget.ImageView;

public class e {
    public static void a(g image, ImageView view) {
        view.setImageBitmap(image.bitmap);
    }
}
