/*
 * Classifies the transport of the active network and maps it to OpenRTB connection-type codes for
 * requests. One provider per context is kept through a context-keyed singleton.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.cloudx.sdk.internal.util.ContextSingleton

internal enum class ConnectionType { WIFI, ETHERNET, CELLULAR, OTHER }

internal data class ConnectionInfo(val type: ConnectionType)

/** The transport of the active network, or null when there is none or it cannot be read. */
internal class ConnectionInfoProvider(private val context: Context) {

    /**
     * Transports are checked in the order Wi-Fi, Ethernet, cellular, so a network reporting both
     * Wi-Fi and cellular is classed as WIFI. A SecurityException gives null, the same as having no
     * active network.
     */
    fun getConnectionInfo(): ConnectionInfo? = try {
        // If the connectivity service is unavailable, the cast yields null and so does the method.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.getNetworkCapabilities(cm.activeNetwork)?.let { caps ->
            ConnectionInfo(
                when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
                    else -> ConnectionType.OTHER
                }
            )
        }
    } catch (e: SecurityException) {
        null
    }

    companion object {
        private val singleton = ContextSingleton { ConnectionInfoProvider(it) }
        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)
    }
}

/** OpenRTB connection types: 0 unknown, 1 ethernet, 2 wifi, 3 cellular of unknown generation. */
internal fun ConnectionType?.toOrtbConnectionType(): Int = when (this) {
    ConnectionType.ETHERNET -> 1
    ConnectionType.WIFI -> 2
    ConnectionType.CELLULAR -> 3
    ConnectionType.OTHER, null -> 0
}
