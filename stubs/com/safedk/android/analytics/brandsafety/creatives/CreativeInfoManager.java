// Stand-in for SafeDK's runtime (com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager):
// notes the files and network resources an SDK reads and writes, handing the streams back (network
// input wrapped to count its bytes).
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {
    private static void note(String sdkPackage, String what) {
        Logger.d("CreativeInfo", sdkPackage + " " + what);
    }

    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream stream) {
        note(sdkPackage, "writes " + path);
        return stream;
    }

    public static void a(String sdkPackage, FileInputStream stream, FileDescriptor fd) {
        note(sdkPackage, "reads " + fd);
    }

    public static void a(String sdkPackage, FileInputStream stream, String path) {
        note(sdkPackage, "reads " + path);
    }

    public static InputStream a(String sdkPackage, String url, InputStream stream, Map<String, List<String>> headers) {
        note(sdkPackage, "receives " + url + " " + headers.get("Content-Type"));
        return new f(stream, sdkPackage, url);
    }

    public static OutputStream a(String sdkPackage, String url, OutputStream stream) {
        note(sdkPackage, "sends to " + url);
        return stream;
    }

    public static void a(String sdkPackage, String url) {
        note(sdkPackage, "requests " + url);
    }
}
