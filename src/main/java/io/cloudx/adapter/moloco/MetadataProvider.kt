/*
 * Declares fixed version values that the CloudX SDK reads about this Moloco adapter. All of them
 * are constants, so they change only by editing them here.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterApiVersion: Int = 1
    override val minimumSdkVersion: String = "4.1.0"
    override val minimumSdkVersionCode: Int = 4_001_000
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MolocoSdkVersion
}
