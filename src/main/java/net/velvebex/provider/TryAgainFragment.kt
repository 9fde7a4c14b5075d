/*
 * Shared base of the error and no-internet overlays; subclasses fill onTry in newInstance, and
 * until then a click does nothing.
 */
package net.velvebex.provider

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

// An overlay whose Try-again button (btnTry) calls onTry
open class TryAgainFragment(layout: Int) : Fragment(layout) {

    protected var onTry: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnTry).setOnClickListener { onTry?.invoke() }
    }
}
