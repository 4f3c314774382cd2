/*
 * Holds constant version strings for this adapter and its SDK.
 */
package io.cloudx.adapter.inmobi

const val AdapterVersion = "11.2.0.0"

/** Provide the version name of the underlying SDK for this adapter. */
const val InMobiSdkVersion = "11.2.0"

/** The CloudX SDK version, sent to InMobi as the partner version ("tp-ver"). */
const val CloudXSdkVersion = "4.1.1"
