package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.renderer.FullscreenAd

/**
 * Creates an MRAID interstitial for the given [adm] markup.
 */
internal fun MraidFullscreenAd(
    context: Context,
    adm: String,
    listener: FullscreenAd.Listener?,
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
): FullscreenAd<FullscreenAd.Listener> = MraidFullscreenAdImpl(
    context = context,
    adm = adm,
    listener = listener,
    advertisingIdProvider = advertisingIdProvider,
)
