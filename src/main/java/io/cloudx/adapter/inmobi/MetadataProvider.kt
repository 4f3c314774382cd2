/*
 * Declares the version values of this InMobi adapter.
 */
package io.cloudx.adapter.inmobi

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = InMobiSdkVersion
}
