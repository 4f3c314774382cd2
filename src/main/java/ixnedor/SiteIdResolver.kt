/*
 * Finds the Ixnedor site ID in init data that does not carry it under "siteId": the other keys
 * the init data may use, in order.
 */
package ixnedor

import android.os.Bundle

object SiteIdResolver {
    private val KEYS = listOf("site_id", "appId", "app_id", "appID")

    fun resolveSiteId(serverExtras: Bundle): String? =
        KEYS.firstNotNullOfOrNull { key -> serverExtras.getString(key)?.takeIf { it.isNotEmpty() } }
}
