package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/** Publisher targeting sent with every bid request: user and app key-values and a hashed user id. */
internal object SdkKeyValueState {
    private val userKeyValues = ConcurrentHashMap<String, String>()
    private val appKeyValues = ConcurrentHashMap<String, String>()

    @Volatile
    private var hashedUserId: String? = null

    fun setUserKeyValue(key: String, value: String) { userKeyValues[key] = value }
    fun setAppKeyValue(key: String, value: String) { appKeyValues[key] = value }
    fun setHashedUserId(id: String) { hashedUserId = id }

    fun getUserKeyValues(): Map<String, String> = userKeyValues.toMap()
    fun getAppKeyValues(): Map<String, String> = appKeyValues.toMap()
    fun getHashedUserId(): String? = hashedUserId

    /** Empties both key-value maps and the hashed user id. */
    fun clear() {
        userKeyValues.clear()
        appKeyValues.clear()
        hashedUserId = null
    }
}
