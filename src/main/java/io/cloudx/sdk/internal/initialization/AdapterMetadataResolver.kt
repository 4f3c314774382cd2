/*
 * Lists version metadata for the adapters present in the app. It scans every known network, loads
 * each one's MetadataProvider object and keeps only those compatible with this SDK. A shared,
 * lazily created instance serves as the default in config-request building.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.SDK_VERSION_CODE
import io.cloudx.sdk.internal.toAdapterPackagePrefix

internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
)

/**
 * Reads each present adapter's MetadataProvider; adapters of another API version or needing a newer
 * SDK are left out (and so not announced to the server).
 */
internal class AdapterMetadataResolver {
    private val logger = CXLogger.forComponent("AdapterMetadataResolver")

    fun resolve(): List<AdapterMetadata> = AdNetwork.entries.mapNotNull { network ->
        val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
        // No telemetry tracker is passed here. Objects that are missing or are not a metadata
        // provider are skipped without a warning.
        val provider = AdapterObjectLoader.load("${prefix}MetadataProvider", logger, null)
            as? CloudXAdapterMetadataProvider ?: return@mapNotNull null
        // An adapter is kept only if its API version equals exactly 1 and its minimum SDK version
        // code is no higher than this SDK's. For example, an adapter declaring API version 2 is
        // dropped.
        if (provider.adapterApiVersion != ADAPTER_API_VERSION || provider.minimumSdkVersionCode > SDK_VERSION_CODE) {
            logger.w("${network.networkName} adapter ${provider.adapterVersion} is incompatible " +
                "(api ${provider.adapterApiVersion}, needs SDK ${provider.minimumSdkVersion})")
            return@mapNotNull null
        }
        AdapterMetadata(network, provider.adapterVersion, provider.networkSdkVersion)
    }

    companion object {
        const val ADAPTER_API_VERSION = 1
        private val shared by lazy { AdapterMetadataResolver() }
        fun getInstance(): AdapterMetadataResolver = shared
    }
}
