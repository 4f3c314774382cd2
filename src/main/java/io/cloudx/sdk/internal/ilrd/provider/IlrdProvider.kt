/*
 * Contract for a per-platform source of revenue events: subscribe starts delivery on events,
 * unsubscribe stops it, and both report errors as CXResult.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.flow.SharedFlow

internal interface IlrdProvider {

    val platform: Platform

    val events: SharedFlow<IlrdProviderEvent>

    fun subscribe(): CXResult<Unit>

    fun unsubscribe(): CXResult<Unit>

    enum class Platform {
        AppLovin,
        LevelPlay,
    }
}
