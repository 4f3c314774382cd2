// Stand-in for the old Mintegral SDK's log (com.mintegral.msdk.base.utils.h).
package com.mintegral.msdk.base.utils;

import android.util.Log;

public class h {
    public static void c(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
