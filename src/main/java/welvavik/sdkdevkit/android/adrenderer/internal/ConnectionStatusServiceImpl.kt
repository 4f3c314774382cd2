/*
 * Tracks the device's active network and publishes it as a ConnectionInfo through a StateFlow. A
 * coroutine on the main dispatcher reads the connection every three seconds, starting three
 * seconds after construction, while currentConnectionInfo reads and publishes it on demand.
 * awaitConnection builds on both, suspending until the flow holds a non-null value.
 * isNetworkAvailable answers separately by checking the active network's connection or internet
 * capability.
 */
package welvavik.sdkdevkit.android.adrenderer.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.os.Build.VERSION_CODES.Q
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import androidx.annotation.RequiresApi
import androidx.core.net.ConnectivityManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ConnectionStatusServiceImpl(context: Context) : ConnectionStatusService {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Starts at null, which also stands for no active network, so collectors see null until the
     * first read.
     */
    private val _currentConnectionInfoEvent = MutableStateFlow<ConnectionInfo?>(null)
    override val currentConnectionInfoEvent: StateFlow<ConnectionInfo?> = _currentConnectionInfoEvent

    private val scope = CoroutineScope(Dispatchers.Main)

    // Maps a mobile network subtype to its connection generation
    private fun mobileConnectionType(subtype: Int): ConnectionType = when (subtype) {
        // Example: a subtype of NETWORK_TYPE_EDGE yields Mobile2g, NETWORK_TYPE_HSPAP yields
        // Mobile3g, and any subtype not listed here yields MobileUnknown.
        NETWORK_TYPE_GPRS,
        NETWORK_TYPE_EDGE,
        NETWORK_TYPE_CDMA,
        NETWORK_TYPE_1xRTT,
        NETWORK_TYPE_IDEN -> ConnectionType.Mobile2g
        NETWORK_TYPE_UMTS,
        NETWORK_TYPE_EVDO_0,
        NETWORK_TYPE_EVDO_A,
        NETWORK_TYPE_HSDPA,
        NETWORK_TYPE_HSUPA,
        NETWORK_TYPE_HSPA,
        NETWORK_TYPE_EVDO_B,
        NETWORK_TYPE_EHRPD,
        NETWORK_TYPE_HSPAP -> ConnectionType.Mobile3g
        NETWORK_TYPE_LTE -> ConnectionType.Mobile4g

        else -> ConnectionType.MobileUnknown
    }

    private fun legacyConnectionInfo(): ConnectionInfo? {
        // No active network gives null rather than a ConnectionInfo with an Unknown type.
        val info = connectivityManager.activeNetworkInfo ?: return null
        @Suppress("DEPRECATION")
        return ConnectionInfo(
            isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager),
            type = when (info.type) {
                // Only mobile networks are refined by subtype; wifi and ethernet map straight to
                // their types.
                TYPE_MOBILE -> mobileConnectionType(info.subtype)
                TYPE_WIFI -> ConnectionType.WIFI
                TYPE_ETHERNET -> ConnectionType.Ethernet
                else -> ConnectionType.Unknown
            },
        )
    }

    @RequiresApi(M)
    private fun modernConnectionInfo(): ConnectionInfo? {
        // A missing active network or missing capabilities both give null.
        val network = connectivityManager.activeNetwork ?: return null
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(
                network
            ) ?: return null
        return ConnectionInfo(
            isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager),
            type = when {
                // The checks run in order, so a network reporting both wifi and cellular
                // transports is classed as WIFI. Cellular maps to MobileUnknown because no subtype
                // is read on this path.
                networkCapabilities.hasTransport(
                    TRANSPORT_WIFI
                ) -> ConnectionType.WIFI
                networkCapabilities.hasTransport(
                    TRANSPORT_ETHERNET
                ) -> ConnectionType.Ethernet
                networkCapabilities.hasTransport(
                    TRANSPORT_CELLULAR
                ) -> ConnectionType.MobileUnknown
                else -> ConnectionType.Unknown
            },
        )
    }

    init {
        scope.launch {
            // Until this first delay ends, the value stays null unless currentConnectionInfo has
            // already published a read.
            delay(3000)
            while (true) {
                // Each pass overwrites the published value, so a lost connection shows up as null
                // within about three seconds.
                _currentConnectionInfoEvent.value = legacyConnectionInfo()
                delay(3000)
            }
        }
    }

    /*
    * Reads the current connection and publishes it to the event flow
    * */
    override suspend fun currentConnectionInfo(): ConnectionInfo? {
        val info = legacyConnectionInfo()
        _currentConnectionInfoEvent.value = info
        return info
    }

    override suspend fun awaitConnection(): ConnectionInfo {
        // Publishing a fresh read first lets a connected device return at once; otherwise the call
        // suspends until the polling loop publishes a non-null value.
        currentConnectionInfo()
        // The predicate already excludes null, so the cast only narrows the nullable type.
        return _currentConnectionInfoEvent.first { it != null } as ConnectionInfo
    }

    override fun isNetworkAvailable(): Boolean {
        // From API 29 the active network must report the internet capability; a null capabilities
        // result counts as unavailable.
        return if (SDK_INT >= Q) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            ) ?: return false
            networkCapabilities.hasCapability(NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION") val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // A null NetworkInfo, meaning no active network, counts as unavailable.
            activeNetworkInfo?.isConnected ?: false
        }
    }

}
