package welvavik.sdkdevkit.android.adrenderer.internal.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

/**
 * Animates the View's appearance over 250ms with a scaling
 * from 0 to 1.05, and then back to 1.0 over another 750ms.
 * After this scaling animation, the view begins a 'breathing'
 * animation where it oscillates a scale of 1 to 1.05, back
 * to 1.0 continuously, 'breathing' in and out, until the View is detached from its window.
 */
fun View.animateAppearanceAndOscillation() {
    val oscillateX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.05f).apply {
        duration = 750
        // REVERSE with INFINITE makes each 750ms pass go 1 to 1.05, the next back to 1, forever.
        repeatMode = ObjectAnimator.REVERSE
        repeatCount = ObjectAnimator.INFINITE
    }
    val oscillateY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.05f).apply {
        duration = 750
        repeatMode = ObjectAnimator.REVERSE
        repeatCount = ObjectAnimator.INFINITE
    }

    val settleX =
        ObjectAnimator.ofFloat(this, "scaleX", 1.05f, 1f).apply {
            duration = 750
        }
    val settleY =
        ObjectAnimator.ofFloat(this, "scaleY", 1.05f, 1f).apply {
            duration = 750
        }

    val expandX =
        ObjectAnimator.ofFloat(this, "scaleX", 0f, 1.05f).apply {
            duration = 250
        }
    val expandY =
        ObjectAnimator.ofFloat(this, "scaleY", 0f, 1.05f).apply {
            duration = 250
        }

    val expand =
        AnimatorSet().apply {
            play(expandX).with(expandY)
        }

    val settle =
        AnimatorSet().apply {
            play(settleX).with(settleY)
        }

    val oscillate =
        AnimatorSet().apply {
            play(oscillateX).with(oscillateY)
        }

    AnimatorSet().apply {
        addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // Scale is set to 0 here, the value the expand stage begins from.
                    scaleX = 0f
                    scaleY = 0f
                    visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animator: Animator) = Unit

                override fun onAnimationCancel(animator: Animator) = Unit

                override fun onAnimationRepeat(animator: Animator) = Unit
            },
        )
        // Stages run in order: 250ms grow 0 to 1.05, 750ms settle to 1, then endless pulses, so
        // this set never ends.
        playSequentially(expand, settle, oscillate)
        // The whole sequence begins 1000ms after start().
        startDelay = 1000
        start()
        // The endless pulses are cancelled when the view leaves its window, so they don't keep it
        // (and its activity) alive.
        val animatorSet = this
        addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit

                override fun onViewDetachedFromWindow(view: View) {
                    view.removeOnAttachStateChangeListener(this)
                    animatorSet.cancel()
                }
            },
        )
    }
}
