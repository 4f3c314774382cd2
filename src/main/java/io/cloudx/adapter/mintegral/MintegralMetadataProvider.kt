/*
 * Declares the adapter version and Mintegral SDK version as top-level string constants.
 */
package io.cloudx.adapter.mintegral

const val AdapterVersion: String = "17.1.51.0"
const val MintegralSdkVersion: String = "17.1.51"
