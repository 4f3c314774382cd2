// Stand-in for SafeDK's runtime (com.safedk.android.internal.partials.FilesBridge): the per-SDK file
// access gate. Files are on unless the system property "safedk.files.disabled" lists the package.
package com.safedk.android.internal.partials;

import com.safedk.android.internal.DexBridge;

public class FilesBridge {
    public static boolean isFilesEnabled(String sdkPackage) {
        return !DexBridge.listed("safedk.files.disabled", sdkPackage);
    }
}
