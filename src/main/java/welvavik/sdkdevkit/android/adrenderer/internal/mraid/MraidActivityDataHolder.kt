/*
 * Shares the current fullscreen MRAID activity and controller through a singleton, holding both
 * weakly so the holder alone does not keep them from being garbage collected.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.mraid

import android.app.Activity
import java.lang.ref.WeakReference
import welvavik.sdkdevkit.android.adrenderer.internal.AdWebViewOptions

internal object MraidActivityDataHolder {
    private var _weakController = WeakReference<MraidFullscreenController?>(null)
    private var _weakActivity = WeakReference<Activity?>(null)
    /**
     * Held strongly, unlike the two references above, so it stays until reassigned.
     */
    var mraidOptions: AdWebViewOptions? = null

    var weakActivity: Activity?
        get() = _weakActivity.get()
        set(value) {
            _weakActivity = WeakReference(value)
        }

    var weakController: MraidFullscreenController?
        get() = _weakController.get()
        set(value) {
            _weakController = WeakReference(value)
        }
}
