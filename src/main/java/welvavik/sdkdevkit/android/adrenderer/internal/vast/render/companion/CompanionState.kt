package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.Companion

/**
 *
 * Saved state of a companion creative.
 * */
@Parcelize
internal class CompanionState(
    val companion: Companion
) : Parcelable
