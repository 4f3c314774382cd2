package com.ixnedor.sdk.internal

/** Null-safe equality helpers for the config classes. */
object AdUtilities {
    fun objectsEqual(a: Any?, b: Any?): Boolean = a == b

    /** Equal when both are null or hold the same entries. */
    fun mapsEqual(a: Map<*, *>?, b: Map<*, *>?): Boolean = a == b
}
