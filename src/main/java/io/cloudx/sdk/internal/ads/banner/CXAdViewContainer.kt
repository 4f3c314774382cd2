package io.cloudx.sdk.internal.ads.banner

import android.view.View

/** The view that holds a banner's ad views: a loaded banner adds its view, a destroyed one removes it. */
internal interface CXAdViewContainer {
    fun onAdd(view: View)
    fun onRemove(view: View)
}
