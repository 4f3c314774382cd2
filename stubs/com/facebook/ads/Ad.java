// Stand-in for the audience network's ad type (com.facebook.ads.Ad): what its listeners report about.
package com.facebook.ads;

public interface Ad {
}
