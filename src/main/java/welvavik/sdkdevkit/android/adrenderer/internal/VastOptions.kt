/*
 * Holds the settings passed to VastFullscreenAdImpl.show and on to VastActivity.showAd, so each
 * show call can use its own values; both delays default to 5 seconds and rendering defaults to
 * defaultVastRenderer.
 */
package welvavik.sdkdevkit.android.adrenderer.internal

import android.content.Context
import android.view.View
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastRenderer

class VastOptions(
    val overrideSkipEnabled: Boolean? = null,
    val overrideSkipEnabledDelaySeconds: Int = 5,
    val overrideIconEnabled: Boolean? = null,
    val closeDelaySeconds: Int = 5,
    val privacyUrl: String? = null,
    // builds the view that renders the ad
    val VastRenderer: (context: Context, model: AdViewModel) -> View = defaultVastRenderer(),
)
