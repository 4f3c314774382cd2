/*
 * The per-network objects the SDK loads by name besides the factories: the initializer, the
 * bid-request extras provider, the privacy handler and the metadata provider.
 */
package io.cloudx.sdk.adapter

/** The thread the SDK calls an initializer or extras provider on; ANY means the caller's. */
enum class CloudXAdapterThreadRequirement { MAIN, BACKGROUND, ANY }

abstract class CloudXAdapterInitializer {
    open val initThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND
    abstract fun initialize(params: CloudXAdapterInitParams)
}

abstract class CloudXAdapterBidRequestExtrasProvider {
    open val extrasThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND
    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)
}

abstract class CloudXAdapterPrivacyHandler {
    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}

abstract class CloudXAdapterMetadataProvider {
    abstract val networkSdkVersion: String
    abstract val adapterVersion: String
    open val adapterApiVersion: Int = 1
    open val minimumSdkVersion: String = "4.1.0"
    open val minimumSdkVersionCode: Int = 4_001_000
}
