package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.SdkContext

/** Where SDK initialization stands; Initialized and Failed are terminal until the next initialize. */
internal sealed class InitializationState {
    data object Uninitialized : InitializationState()
    data object Initializing : InitializationState()
    data class Initialized(val sdkContext: SdkContext) : InitializationState()
    data class Failed(val error: CloudXError) : InitializationState()
}
