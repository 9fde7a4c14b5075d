package net.velvebex.provider

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

class FragmentNoInternet : Fragment(R.layout.fragment_no_internet) {

    interface Interaction {
        fun onTry()
    }

    private var interaction: Interaction? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnTry).setOnClickListener { interaction?.onTry() }
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().apply { this.interaction = interaction }
    }
}
