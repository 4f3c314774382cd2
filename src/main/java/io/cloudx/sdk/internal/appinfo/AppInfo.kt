/*
 * Carries the package name, app version and version code, all stored as strings.
 */
package io.cloudx.sdk.internal.appinfo

data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val versionCode: String
)
