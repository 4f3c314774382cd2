/*
 * Adapter version is the Moloco SDK version plus one extra segment.
 */
package io.cloudx.adapter.moloco

/**
 * Moloco SDK metadata
 */
internal const val MolocoSdkVersion = "4.0.0"
internal const val AdapterVersion = "$MolocoSdkVersion.0"
