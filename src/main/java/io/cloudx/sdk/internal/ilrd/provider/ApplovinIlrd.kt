/*
 * Listens for AppLovin max_revenue_events messages and republishes each one as an
 * IlrdProviderEvent. subscribe registers one communicator subscriber, identified by the
 * snake-cased account name, and unsubscribe removes it. The _callback field is the shared state
 * that keeps registration single and lets unsubscribe find the subscriber. Each received Bundle is
 * converted by createModel on the provider's scope, emitted to _events, and read by callers
 * through events. A missing AppLovin SDK comes back as CXResult.Failure rather than a thrown
 * exception.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** AppLovin calls them max_revenue_events  */
internal class ApplovinIlrd(
    private val context: Context,
    accountName: String,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd")
) : IlrdProvider {

    override val platform = IlrdProvider.Platform.AppLovin

    /**
     * Built with no replay or buffer, so events emitted while nobody collects events are dropped,
     * not queued.
     */
    internal val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events by lazy { _events.asSharedFlow() }

    /**
     * i.e.
     * AccountName          -> account_name
     * accountNameInvoice   -> account_name_invoice
     */
    @VisibleForTesting
    val accountNameAsSnakeCase by lazy {
        // An underscore goes only between a lowercase letter and the uppercase letter after it, so
        // runs of capitals stay together: "HTTPServer" becomes "HTTP_Server" and then
        // "http_server". "Ad  Network" has its spaces collapsed to "Ad_Network" and then becomes
        // "ad_network".
        accountName
            .replace("([a-z])([A-Z])".toRegex(), "$1_$2")
            .replace("\\s+".toRegex(), "_")
            .lowercase()
    }

    /**
     * Set by subscribe and cleared by a successful unsubscribe. It guards against registering
     * twice and is the subscriber that unsubscribe hands back to the communicator.
     */
    private var _callback: AppLovinCommunicatorSubscriber? = null

    // Newer SDK versions provide getInstance() without a context.
    private val communicator by lazy {
        // This is lazy, so the version branch and getInstance first run inside subscribe or
        // unsubscribe, where the try blocks catch a missing SDK.
        if (AppLovinSdk.VERSION_CODE >= SDK_VERSION_13_2) {
            AppLovinCommunicator.getInstance()
        } else {
            AppLovinCommunicator.getInstance(context)
        }
    }

    private fun createCallback() = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId(): String = accountNameAsSnakeCase
        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Messages that arrive after the scope is cancelled are ignored instead of being
            // launched onto a dead scope.
            if (!scope.isActive) return
            scope.launch {
                _events.emit(createModel(message.messageData))
            }
        }
    }

    internal fun createModel(data: Bundle): IlrdProviderEvent {
        val adFormatRawString = data.getString("ad_format")
        // The timestamp is the time of receipt on this device, not a value from the Bundle. Absent
        // keys give null fields. Revenue needs containsKey because Bundle.getDouble returns 0.0
        // for a missing key.
        return IlrdProviderEvent(
            timestamp = System.currentTimeMillis(),
            platform = platform.name,
            revenue = if (data.containsKey("revenue")) data.getDouble("revenue") else null,
            precision = data.getString("precision"),
            countryCode = data.getString("country_code"),
            networkName = data.getString("network_name"),
            adUnitId = data.getString("max_ad_unit_id"),
            thirdPartyAdPlacementId = data.getString("third_party_ad_placement_id"),
            rawAdFormat = adFormatRawString,
            adFormat = adFormatRawString?.toAdType(),
            creativeId = data.getString("creative_id"),
            networkPlacement = data.getString("network_placement"),
            userSegment = data.getString("user_segment"),
            id = data.getString("id"),
        )
    }

    /**
     * Basically tries to reference classes from AppLovin SDK.
     *
     * Fails if the AppLovin SDK classes are missing.
     */
    private fun verifyClassesAvailable() {
        // Touching these classes loads them, so a missing AppLovin SDK throws here and
        // subscribe reports Failure.
        AppLovinSdk.VERSION
        AppLovinCommunicator::class.java
        AppLovinCommunicatorMessage::class.java
    }

    override fun subscribe(): CXResult<Unit> {
        val communicator = try {
            verifyClassesAvailable()
            this.communicator
        } catch (e: Throwable) {
            return CXResult.Failure(e.toCloudXError())
        }
        // Repeated subscribe calls return Success without registering a second subscriber.
        if (_callback == null) {
            communicator.subscribe(
                /* subscriber = */ createCallback().also { _callback = it },
                /* topic = */ MAX_REVENUE_EVENTS
            )
        }
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()
        // With no stored callback nothing is sent and the call still succeeds. If the communicator
        // throws, _callback stays set and Failure is returned, so a later unsubscribe can try
        // again.
        _callback?.let {
            communicator.unsubscribe(
                /* subscriber = */ it,
                /* topic = */ MAX_REVENUE_EVENTS
            )
        }
        _callback = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    companion object {
        private val logger = CXLogger.forComponent("ApplovinIlrd")

        private const val SDK_VERSION_13_2 = 13020000

        private fun String.startsWithIgnoreCase(prefix: String) =
            startsWith(prefix = prefix, ignoreCase = true)

        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.Banner.Standard
            startsWithIgnoreCase("mrec") -> AdType.Banner.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> {
                // log unknown ad format
                logger.w("Unknown AppLovin ad format: $this")
                null
            }
        }

        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
    }
}
