/*
 * Loads a Unity Ads banner for a CloudX ad view and reports its lifecycle to the CloudX listener.
 * load checks SDK initialization and the placement ID, maps the CloudX size, then requests a
 * banner built from the bid markup. The load callback stores the banner and posts its view to the
 * main thread, while show callbacks relay clicks, impressions and show failures. destroy sets a
 * shared flag and clears references so that late callbacks deliver nothing.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unity Ads Banner Ad Adapter implementation for CloudX
 */
class UnityAdsAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXAdViewAdapter() {

    /**
     * Holds the most recently loaded banner. It is cleared on destroy or expiry, and the
     * main-thread delivery compares against it to skip a stale result.
     */
    private var bannerAd: BannerAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read inside SDK callbacks and posted runnables to drop results that arrive after destroy;
     * load resets it to false.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Identifies the mediation layer to Unity Ads with a fixed name, the sdkVersion given to the
     * constructor, and the adapter version.
     */
    private fun mediationInfo(): MediationInfo {
        return MediationInfo(
            "cloudx",
            sdkVersion,
            AdapterVersion,
        )
    }

    override fun destroy() {
        val placementId = serverExtras.getUnityAdsPlacementId()
        logger.d("Destroying banner ad for Unity Ads placement: $placementId")
        // Once this flag is set, a later load result is ignored and any queued delivery skips
        // onAdLoaded. The listener is also nulled, so its calls become no-ops.
        destroyed.set(true)
        bannerAd = null
        listener = null
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // The flag is reset so that an adapter can load again after destroy.
        destroyed.set(false)
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // Both null and "" are rejected with ADAPTER_INVALID_SERVER_EXTRAS before any SDK call is
        // made.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Unity Ads placement ID is null or empty")
            )
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")

        // standard and MREC use fixed sizes of 320x50 and 300x250. Any other size passes its own w
        // and h, so a 728x90 size becomes BannerSize(728, 90).
        val bannerSize = when (adViewSize) {
            CloudXAdViewSize.standard -> BannerSize(320, 50)
            CloudXAdViewSize.MREC -> BannerSize(300, 250)
            else -> BannerSize(adViewSize.w, adViewSize.h)
        }

        val bannerShowListener = object : BannerShowListener {
            override fun onClicked(bannerAd: BannerAd) {
                logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError) {
                logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }

            // A single impression callback fires both the displayed and the impression events, in
            // that order.
            override fun onImpression(bannerAd: BannerAd) {
                logger.d("Banner ad shown for Unity Ads placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }
        }

        // The configuration carries the placement, size, show listener, bid markup and mediation
        // info.
        val config = BannerConfiguration.Builder(placementId, bannerSize, bannerShowListener)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        BannerAd.load(
            config,
            object : LoadListener<BannerAd> {
                override fun onAdLoaded(result: BannerAd?, error: UnityAdsError?) {
                    // Success requires a non-null result and a null error; any other combination
                    // takes the failure branch.
                    if (result != null && error == null) {
                        logger.d("Banner ad loaded for Unity Ads placement: $placementId")
                        if (destroyed.get()) {
                            logger.d("Ignoring loaded banner after adapter destroy for Unity Ads placement: $placementId")
                            return
                        }
                        bannerAd = result

                        // Drop the reference once the ad expires.
                        result.setOnAdExpired { _ ->
                            logger.d("Banner ad expired for Unity Ads placement: $placementId")
                            bannerAd = null
                        }

                        // Deliver the loaded view on the main thread, unless destroyed or replaced meanwhile.
                        mainHandler.post {
                            if (!destroyed.get() && bannerAd === result) {
                                listener?.onAdLoaded(result.getView())
                            }
                        }
                    } else {
                        // If the SDK gives no error object, a generic ADAPTER_INTERNAL_ERROR is
                        // reported instead.
                        logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                        listener?.onAdError(
                            error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                                .toCloudXError("[Unity Ads] Unknown load error")
                        )
                    }
                }
            }
        )
    }
}
