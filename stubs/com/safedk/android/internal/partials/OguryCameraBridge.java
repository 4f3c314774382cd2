// Stand-in for SafeDK's runtime (com.safedk.android.internal.partials.OguryCameraBridge): starts an
// activity for io.presage, noting it.
package com.safedk.android.internal.partials;

import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

public class OguryCameraBridge {
    public static void activityStartActivity(Context context, Intent intent) {
        Logger.d("OguryCamera", "startActivity " + intent);
        context.startActivity(intent);
    }
}
