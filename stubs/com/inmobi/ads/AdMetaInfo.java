// Stand-in for InMobi's ad metadata (com.inmobi.ads.AdMetaInfo): the creative of a loaded ad.
package com.inmobi.ads;

public class AdMetaInfo {
    private final String creativeId;

    public AdMetaInfo(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeID() {
        return creativeId;
    }
}
