/*
 * Reports version facts for the Verve adapter. The network SDK version is read from VerveUtils on
 * every access, while the other values are fixed constants.
 */
package io.cloudx.adapter.verve

import adapters.VerveUtils

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val networkSdkVersion: String
        get() = VerveUtils.getSdkVersion()
    override val adapterVersion: String = "3.8.1.0"
    override val adapterApiVersion: Int = 1
    override val minimumSdkVersion: String = "4.1.0"
    override val minimumSdkVersionCode: Int = 4001000
}
