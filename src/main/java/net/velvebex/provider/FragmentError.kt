/*
 * Error overlay whose Try-again button forwards to the Interaction given to newInstance.
 */
package net.velvebex.provider

class FragmentError : TryAgainFragment(R.layout.fragment_error) {

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentError().apply { onTry = interaction::onTry }
    }
}
