package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** Converts this [CloudXErrorCode] into a [CXResult.Failure]. */
@JvmOverloads
internal fun CloudXErrorCode.toFailure(
    message: String? = null,
    cause: Throwable? = null,
): CXResult.Failure = this.toCloudXError(message, cause).toFailure()

/** Converts this [CloudXError] into a [CXResult.Failure]. */
internal fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

/** Converts this value into a [CXResult.Success]. */
internal fun <R> R.toSuccess(): CXResult.Success<R> = CXResult.Success(this)
