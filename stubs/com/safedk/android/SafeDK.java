// Stand-in for SafeDK's runtime (com.safedk.android.SafeDK): the application context it holds.
package com.safedk.android;

import android.content.Context;

public class SafeDK {
    private static final SafeDK instance = new SafeDK();

    public static SafeDK getInstance() {
        return instance;
    }

    /** The running application, as the framework reports it. */
    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
