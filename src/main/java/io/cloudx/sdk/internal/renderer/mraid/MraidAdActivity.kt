/*
 * Shows an MraidWebView full screen in its own activity and suspends the caller of show until the
 * ad is dismissed. The companion holds one pending view, a dismiss flag and the live activity
 * instance, so it serves one ad at a time. show stores the view, launches the activity and waits
 * on the flag. onCreate then moves the view into a black container with a close button. The close
 * button, back press or dismissCurrent set the flag, and show's finally block resets the flag,
 * finishes the activity and clears the view.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class MraidAdActivity : ComponentActivity() {

    companion object {

        private var mraidWebView: MraidWebView? = null
        /**
         * A StateFlow, so the waiting show resumes as soon as any dismiss path sets it true. It
         * must be false again before the next show.
         */
        private val dismiss = MutableStateFlow(false)
        private var currentActivity: MraidAdActivity? = null

        private fun dismiss() {
            dismiss.value = true
        }

        /**
         * Does nothing before onCreate or after onDestroy, so a show that is still launching keeps
         * waiting.
         */
        fun dismissCurrent() {
            if (currentActivity != null) {
                dismiss()
            }
        }

        internal suspend fun show(context: Context, mraidWebView: MraidWebView) {
            try {
                this.mraidWebView = mraidWebView
                val intent = Intent(context, MraidAdActivity::class.java)
                // Needed because the context passed in may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // Suspends until the flag is true; cancellation of the caller also ends here and
                // still runs the finally block.
                dismiss.first { it }
            } finally {
                dismiss.value = false
                // Covers dismissCurrent and cancellation, which do not finish the activity
                // themselves; the close and back paths already call finish.
                currentActivity?.finish()
                this.mraidWebView = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded first so dismissCurrent and show's finally block can reach this instance;
        // onDestroy clears it.
        currentActivity = this

        val webView = mraidWebView
        // With no view handed over by show (its caller was cancelled), there is nothing to show.
        if (webView == null) {
            finish()
            return
        }

        val container = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        // The view may still be attached to an earlier parent, and addView below would fail on a
        // view that already has one.
        webView.apply {
            visibility = View.VISIBLE
            fitsSystemWindows = false
            (parent as? ViewGroup)?.removeView(this)
        }
        container.addView(
            webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )

        // Close button
        val closeButton = Button(this).apply {
            text = "Close"
            setOnClickListener {
                dismiss()
                finish()
            }
        }
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END,
        )
        container.addView(closeButton, params)

        // Base values are captured once, so each insets pass adds to the originals instead of
        // stacking: a 24 px top inset applied twice still gives 24, not 48.
        val basePaddingLeft = container.paddingLeft
        val basePaddingTop = container.paddingTop
        val basePaddingRight = container.paddingRight
        val basePaddingBottom = container.paddingBottom
        val baseTopMargin = params.topMargin
        val baseRightMargin = params.rightMargin
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                basePaddingLeft + systemBars.left,
                basePaddingTop + systemBars.top,
                basePaddingRight + systemBars.right,
                basePaddingBottom + systemBars.bottom,
            )

            val closeButtonLp = closeButton.layoutParams as FrameLayout.LayoutParams
            closeButtonLp.topMargin = baseTopMargin + systemBars.top
            closeButtonLp.rightMargin = baseRightMargin + systemBars.right
            closeButton.layoutParams = closeButtonLp

            // Consuming the insets keeps them from reaching the web view, since the container's
            // padding already accounts for the system bars.
            WindowInsetsCompat.CONSUMED
        }
        // Forces an insets pass so the padding and button margins are set even if insets were
        // dispatched before the listener existed.
        ViewCompat.requestApplyInsets(container)

        setContentView(container)

        // Handle back press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dismiss()
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        currentActivity = null
    }
}
