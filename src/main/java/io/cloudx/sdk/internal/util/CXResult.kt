/*
 * Models an SDK operation's outcome as either a success carrying a value or a failure carrying a
 * CloudXError, with helpers for chaining. onSuccess and onFailure return the same instance so they
 * can be chained. map and flatMap pass a Failure through untouched, because Failure is a
 * CXResult<Nothing> and R is covariant. The accessor and require helpers pull out one side, and
 * the require forms throw when the result holds the other.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/**
 * Internal result holder for SDK operations that can either succeed with a value
 * or fail with a specific [CloudXError].
 */
internal sealed class CXResult<out R> {

    /** Successful operation with its resulting [value]. */
    internal data class Success<out R>(val value: R) : CXResult<R>()

    /** Failed operation described by a non-null [error]. */
    internal data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /** Runs [action] for success values and returns this result unchanged. */
    fun onSuccess(action: (R) -> Unit): CXResult<R> {
        /**
         * The smart cast to Success exposes value, and a Failure skips the action, so
         * result.onSuccess{...}.onFailure{...} runs exactly one callback.
         */
        if (this is Success) action(this.value)
        return this
    }

    /**
     * Runs the success or failure callback matching this result.
     */
    fun handle(onSuccess: (R) -> Unit, onFailure: (CloudXError) -> Unit) {
        // Exactly one callback runs and nothing is returned, so unlike onSuccess and onFailure
        // this call ends a chain.
        when (this) {
            is Success -> onSuccess(this.value)
            is Failure -> onFailure(this.error)
        }
    }

    /** Runs [action] for failures and returns this result unchanged. */
    fun onFailure(action: (CloudXError) -> Unit): CXResult<R> {
        if (this is Failure) action(this.error)
        return this
    }

    /** Maps success values to a new result while preserving failures. */
    fun <T> map(transform: (R) -> T): CXResult<T> = when (this) {
        is Success -> Success(transform(this.value))
        is Failure -> this
    }

    /**
     * Maps success value into another [CXResult], preserving existing failure.
     */
    fun <T> flatMap(transform: (R) -> CXResult<T>): CXResult<T> = when (this) {
        is Success -> transform(this.value)
        is Failure -> this
    }

    /**
     * These are type checks only: Success(null) still reports isSuccess true even though
     * successOrNull() returns null, so use them rather than null checks to tell the cases apart.
     */
    val isSuccess: Boolean
        get() = this is Success

    val isFailure: Boolean
        get() = this is Failure

    /** Returns the success value, or null if this result is failure. */
    fun successOrNull(): R? = when (this) {
        is Success -> value
        is Failure -> null
    }

    /** Returns the failure error, or null if this result is success. */
    fun failureOrNull(): CloudXError? = when (this) {
        is Success -> null
        is Failure -> error
    }

    /**
     * Returns the success value or throws [IllegalStateException].
     */
    fun requireSuccess(): R = when (this) {
        is Success -> this.value
        is Failure -> error("Expected Success but was Failure: ${this.error}")
    }

    /**
     * Returns the failure error or throws [IllegalStateException].
     */
    fun requireFailure(): CloudXError = when (this) {
        is Success -> error("Expected Failure but was Success: $value")
        is Failure -> this.error
    }

}
