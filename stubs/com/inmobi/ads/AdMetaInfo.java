// Stand-in for InMobi's ad metadata (com.inmobi.ads.AdMetaInfo): what the listener of a loaded ad is handed.
package com.inmobi.ads;

public class AdMetaInfo {
    public AdMetaInfo(String creativeId) {
    }
}
