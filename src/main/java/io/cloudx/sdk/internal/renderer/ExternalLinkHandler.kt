package io.cloudx.sdk.internal.renderer

/**
 * Opens a click URL outside the ad. Failures come back as a failed Result.
 */
internal interface ExternalLinkHandler {
    operator fun invoke(uri: String): Result<Unit>
}
