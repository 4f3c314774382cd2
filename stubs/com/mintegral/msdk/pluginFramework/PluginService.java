// Stand-in for the old Mintegral plugin framework (com.mintegral.msdk.pluginFramework.PluginService): a
// service that builds its plugin when created.
package com.mintegral.msdk.pluginFramework;

import android.app.Service;

public abstract class PluginService extends Service {
    private a plugin;

    public abstract a a();

    @Override
    public void onCreate() {
        super.onCreate();
        plugin = a();
    }
}
