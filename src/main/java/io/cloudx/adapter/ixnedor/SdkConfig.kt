/*
 * Keeps the Ixnedor account, site and zone settings from the init data for the ad adapters.
 */
package io.cloudx.adapter.ixnedor

object SdkConfig {
    @Volatile var accountId: String? = null
        private set
    @Volatile var siteId: String? = null
        private set
    @Volatile var zoneIds: List<String> = emptyList()
        private set

    fun configure(accountId: String?, siteId: String, zoneIds: List<String>) {
        this.accountId = accountId
        this.siteId = siteId
        this.zoneIds = zoneIds
    }
}
