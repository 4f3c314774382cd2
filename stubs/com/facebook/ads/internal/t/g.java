// Stand-in for the old audience network's ad image (com.facebook.ads.internal.t.g): its size in dp and pixels.
package com.facebook.ads.internal.t;

import android.graphics.Bitmap;

public class g {
    private final int width;
    private final int height;
    final Bitmap bitmap;

    public g(int width, int height) {
        this.width = width;
        this.height = height;
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public int b() {
        return width;
    }

    public int c() {
        return height;
    }
}
