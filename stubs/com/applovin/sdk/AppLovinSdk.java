// Stand-in for the AppLovin SDK's AppLovinSdk: only the version the ILRD provider reads.
package com.applovin.sdk;

public final class AppLovinSdk {
    public static final String VERSION = "13.2.0";
    public static final int VERSION_CODE = 13020000;

    private AppLovinSdk() {}
}
