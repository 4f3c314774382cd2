/*
 * Shows the privacy icon button through GenericIconButton, enabled only when privacyAvailable is
 * true. A click runs onPrivacy and then the optional extraOnClick.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import welvavik.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton

@Composable
internal fun AnimatedVisibilityScope.PrivacyButtonContent(
    icon: Painter?,
    onPrivacy: () -> Unit,
    extraOnClick: (() -> Unit)?,
    privacyAvailable: Boolean,
    color: Color,
    size: DpSize
) {
    // The combined lambda is remembered and keyed on onPrivacy and extraOnClick, so a new one is
    // built only when either of them changes.
    GenericIconButton(
        icon = icon,
        onClick = remember(onPrivacy, extraOnClick) { { onPrivacy(); extraOnClick?.invoke() } },
        enabled = privacyAvailable,
        iconColor = color,
        size = size
    )
}
