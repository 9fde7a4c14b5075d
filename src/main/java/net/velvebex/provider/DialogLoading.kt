/*
 * A loading overlay fragment that, once setAutoHide runs, tells its Interaction to cancel after
 * AUTO_HIDE_DELAY, with the delay timed on the main looper. Only newInstance sets the interaction,
 * so an instance built any other way does nothing when the delay ends.
 */
package net.velvebex.provider

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

class DialogLoading : Fragment(R.layout.fragment_loading) {

    interface Interaction {
        fun onCancel()
    }

    private var interaction: Interaction? = null
    private val handler = Handler(Looper.getMainLooper())
    private val autoHide = Runnable { interaction?.onCancel() }

    // Hides the overlay by itself after AUTO_HIDE_DELAY; each call starts the delay anew
    fun setAutoHide() {
        handler.removeCallbacks(autoHide)
        handler.postDelayed(autoHide, AUTO_HIDE_DELAY)
    }

    companion object {
        const val AUTO_HIDE_DELAY = 10_000L

        fun newInstance(interaction: Interaction) = DialogLoading().apply { this.interaction = interaction }
    }
}
