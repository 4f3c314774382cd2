package welvavik.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.os.Parcelable
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Reads a parcelable extra via the typed getter on API 33 and up, and the deprecated untyped one
 * below. An absent key or a value of another type makes the cast to T throw.
 */
internal inline fun <reified T : Any> Intent.getParcelableExtraCompat(
    key: String
): T {
    return if (SDK_INT >= TIRAMISU) getParcelableExtra(key, T::class.java) as T
    else {
        @Suppress("DEPRECATION")
        getParcelableExtra<Parcelable>(key) as T
    }
}

/**
 * Bundle counterpart of the Intent helper above, with the same API split and the same throwing
 * cast.
 */
internal inline fun <reified T : Any> Bundle.getParcelableExtraCompat(
    key: String
): T {
    return if (SDK_INT >= TIRAMISU) getParcelable(key, T::class.java) as T
    else {
        @Suppress("DEPRECATION")
        getParcelable<Parcelable>(key) as T
    }
}

/*
* Hide system chrome visually without recreating activity
* */
internal fun Activity.hideSystemUI() {
    val decorView = window.decorView
    // API 30 and up use the insets controller; older levels fall back to the deprecated visibility
    // flags.
    if (SDK_INT >= Build.VERSION_CODES.R) {
        //  Tell the window that we want to handle fitting it to system chrome.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        //  Then ask controller to hide system bars
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView);
        /*
        * Hide the system bars and let a swipe show them transiently
        * */
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    } else {
        /* Hide both the navigation bar and the status bar. */
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = (
                SYSTEM_UI_FLAG_FULLSCREEN
                        or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or SYSTEM_UI_FLAG_IMMERSIVE_STICKY // sticky mode, closest to the transient bars behavior above
                        or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
    }
}
