/*
 * Maps a CloudX ad format to a Unity Ads format by comparing names.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.AdFormat

import io.cloudx.sdk.CloudXAdFormat

internal fun CloudXAdFormat.toUnityAdFormat(): AdFormat = when (name) {
    // Banner and MREC both map to Unity's BANNER; any other name gives UNSPECIFIED.
    CloudXAdFormat.BANNER.name, CloudXAdFormat.MREC.name -> AdFormat.BANNER
    CloudXAdFormat.INTERSTITIAL.name -> AdFormat.INTERSTITIAL
    CloudXAdFormat.REWARDED.name -> AdFormat.REWARDED
    else -> AdFormat.UNSPECIFIED
}
