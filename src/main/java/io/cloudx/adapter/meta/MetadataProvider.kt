/*
 * Declares the version values of this Meta adapter.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MetaSdkVersion
}
