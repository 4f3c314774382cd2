/*
 * Builds one privacy snapshot from IAB storage (TCF, US privacy, GPP) plus the manual settings and
 * hands it to every adapter privacy handler. Handlers are looked up once, on first use, by loading
 * a class named after each network's adapter package, unless a fixed map is injected. Once
 * startListening is called, a change to a watched IAB key or to ManualPrivacyState triggers
 * pushToAdapters, and stopListening removes both hooks. pushToAdapters can also be called
 * directly.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Forwards [CXAdapterPrivacySettings] to all discovered [CloudXAdapterPrivacyHandler]
 * implementations so that the adapted network SDKs apply the correct consent state.
 *
 * GDPR consent is resolved from a priority chain — IAB first, manual second —
 * and published as a single boolean. `CXAdapterPrivacySettings` keeps the
 * manual values separately so adapters that treat IAB and manual differently
 * can do so.
 */
internal class AdapterPrivacyForwarder(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = createIabSharedPreferences(context),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
) {

    companion object {
        /**
         * Only writes to these keys cause a push. Any other key written to the same preferences is
         * ignored by the listener.
         */
        private val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
        )
    }

    private val logger = CXLogger.forComponent("AdapterPrivacyForwarder")

    /**
     * Lazy, so loading happens on the first push rather than at construction. A non-null
     * overrideHandlers replaces discovery entirely, even when it is an empty map.
     */
    private val handlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        overrideHandlers ?: discoverHandlers()
    }

    /**
     * A network is dropped when it has no adapter package prefix, or when the loaded object is
     * missing or is not a CloudXAdapterPrivacyHandler. The map holds at most one handler per
     * network.
     */
    private fun discoverHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> =
        AdNetwork.entries.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            val handler = AdapterObjectLoader.load(
                "${prefix}PrivacyHandler", logger, tracker
            ) as? CloudXAdapterPrivacyHandler ?: return@mapNotNull null
            logger.d("Discovered privacy handler for ${network.networkName}")
            network to handler
        }.toMap()

    /**
     * Kept in a field so the same instance that was registered can be unregistered in
     * stopListening.
     */
    private val spListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in IAB_PRIVACY_KEYS) {
                logger.d("IAB privacy key changed: $key — pushing to adapters")
                pushToAdapters()
            }
        }

    /**
     * Resolve the current effective privacy state and push it to all adapters.
     *
     * GDPR priority: IAB → manual.
     */
    fun pushToAdapters() {
        // The snapshot is resolved once per push, so every handler receives identical values. The
        // raw manual values travel alongside the resolved ones.
        val settings = CXAdapterPrivacySettings(
            hasUserConsent = resolveHasUserConsent(),
            isDoNotSell = resolveIsDoNotSell(),
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualIsDoNotSell = ManualPrivacyState.isDoNotSell,
        )

        logger.d("Pushing privacy to ${handlers.size} adapters: $settings")

        // Each handler gets its own try, so one adapter throwing does not stop the remaining
        // adapters from being updated.
        handlers.forEach { (network, handler) ->
            try {
                handler.updatePrivacySettings(
                    AdapterParamsFactory.createPrivacyParams(
                        context, settings, "${network}PrivacyHandler"
                    )
                )
            } catch (e: Exception) {
                logger.e("Failed to update privacy for $network", e)
            }
        }
    }

    /**
     * The IAB result wins whenever it is non-null, including false. For example, IAB false with
     * manual true resolves to false, and manual is used only when IAB yields null.
     */
    @VisibleForTesting
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider)
            ?: ManualPrivacyState.hasUserConsent

    /**
     * The US-privacy opt-out the adapters need to see. [GppTarget.US_CA] is
     * tried first, then [GppTarget.US_NATIONAL]; a decoded GPP section decides
     * on its own. Otherwise: US privacy string → manual → null.
     */
    @VisibleForTesting
    internal fun resolveIsDoNotSell(): Boolean? {
        // If US_CA decodes, US_NATIONAL is never queried. A decoded section's answer is returned
        // even when the US privacy string or manual state would disagree.
        val gppUsConsent = gppProvider.decodeGpp(GppTarget.US_CA)
            ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        if (gppUsConsent != null) {
            return gppUsConsent.requiresPiiRemoval()
        }
        // The result is null only when neither the US privacy string nor the manual state supplies
        // a value.
        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider)
            ?: ManualPrivacyState.isDoNotSell
    }

    fun startListening() {
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // ManualPrivacyState holds a single callback slot, so this assignment replaces whatever
        // callback was there before.
        ManualPrivacyState.onChanged = { pushToAdapters() }
        logger.d("Started listening for privacy changes")
    }

    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        // Clears the slot unconditionally, including any callback that was set by other code after
        // startListening.
        ManualPrivacyState.onChanged = null
        logger.d("Stopped listening for privacy changes")
    }
}
