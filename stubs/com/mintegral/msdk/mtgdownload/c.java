// Stand-in for the old Mintegral SDK's download handler (com.mintegral.msdk.mtgdownload.c): takes the
// download commands sent to the plugin service and keeps the URLs it was asked for.
package com.mintegral.msdk.mtgdownload;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class c {
    final List<String> urls = new ArrayList<>();

    public void handle(Intent intent) {
        if (intent != null && intent.getDataString() != null) {
            urls.add(intent.getDataString());
            Log.i("MTGDownload", "download queued: " + intent.getDataString());
        }
    }

    public void stop() {
        Log.i("MTGDownload", "stopped with " + urls.size() + " download(s)");
        urls.clear();
    }
}
