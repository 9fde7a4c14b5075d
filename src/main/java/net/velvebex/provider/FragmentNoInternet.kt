/*
 * No-internet overlay; newInstance wires its Try-again button to the given Interaction's onTry.
 */
package net.velvebex.provider

class FragmentNoInternet : TryAgainFragment(R.layout.fragment_no_internet) {

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().apply { onTry = interaction::onTry }
    }
}
