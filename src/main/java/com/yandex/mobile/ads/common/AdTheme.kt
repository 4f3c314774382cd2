package com.yandex.mobile.ads.common

/**
 * Theme to request ad appearance.
 *
 * @property value theme ID
 */
public enum class AdTheme(private val value: String) {

    /**
     * Light theme.
     */
    LIGHT("light"),

    /**
     * Dark theme.
     */
    DARK("dark"),
}
