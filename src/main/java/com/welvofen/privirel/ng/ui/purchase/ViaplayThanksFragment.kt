/*
 * Shows a thank-you screen with a close button. The button pops the parent fragment back stack
 * when it has entries, and otherwise finishes the activity.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welvofen.privirel.tv.R

class ViaplayThanksFragment : Fragment() {
    companion object {
        fun newInstance(): Fragment {
            return ViaplayThanksFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.viaplay_thanks, container, false)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.close_button).setOnClickListener {
            parentFragmentManager.let {
                // A count of 0 means nothing is left to return to, so the whole activity closes.
                if (it.backStackEntryCount > 0) {
                    it.popBackStack()
                } else {
                    requireActivity().finish()
                }
            }
        }
    }
}
