/*
 * Reports the fixed network SDK and adapter version strings for the Ixnedor adapter as constants.
 */
package io.cloudx.adapter.ixnedor

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val networkSdkVersion: String = "0.0.14"
    override val adapterVersion: String = "3.2.0"
}
