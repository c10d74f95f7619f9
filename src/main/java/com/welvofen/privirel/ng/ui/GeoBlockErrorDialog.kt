/*
 * Frameless dialog showing a geo-block title and description, passed as string resource ids in its
 * arguments, with one OK button that dismisses it. The arguments come from newInstance, or from a
 * Serializable Builder that can be kept and turned into the dialog later. What dismissal does
 * depends on the hosting activity. A player activity is finished. A purchase activity's shared
 * PurchaseModel is notified instead.
 */
package com.welvofen.privirel.ng.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

import com.welvofen.privirel.ng.model.ActivityUtil
import com.welvofen.privirel.ng.ui.controls.IconButton
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.tv.R

import java.io.Serializable

class GeoBlockErrorDialog : DialogFragment() {

    /**
     * Scoped to the activity, so geoBlockErrorDismissed reaches the same model instance the
     * activity and its other fragments get.
     */
    private val model: PurchaseModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.geoblock_dialog_layout, container, false)

        // Throws if the dialog was created without arguments, for example without going through
        // newInstance.
        val args = arguments!!

        val title = args.getInt("key_title")
        val description = args.getInt("key_description")
        val shouldUseInAppTunnistus = args.getBoolean("in_app_tunnistus")

        val titleView = root.findViewById<TextView>(R.id.dialog_title)
        titleView.setText(title)

        val messageView = root.findViewById<TextView>(R.id.description)
        messageView.setText(description)

        val cancelButton = root.findViewById<IconButton>(R.id.cancel_button)
        val customButton = root.findViewById<IconButton>(R.id.custom_button)

        // INVISIBLE hides the button but keeps its space in the layout.
        cancelButton.visibility = View.INVISIBLE

        customButton.setText(R.string.ok_button)
        customButton.setOnClickListener { dismiss() }

        return root
    }

    /**
     * Runs for every dismissal, whether from the OK button or a cancel such as the back key.
     * requireActivity assumes the dialog is still attached.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val currentActivity = requireActivity()
        if (ActivityUtil.isPlayerActivity(currentActivity)) {
            currentActivity.finish()
        } else if (ActivityUtil.isPurchaseActivity(currentActivity)) {
            model.geoBlockErrorDismissed()
        }
    }

    /**
     * Holds only the three values; being Serializable lets it be put into a Bundle or Intent.
     */
    class Builder(
        @param:StringRes private val title: Int,
        @param:StringRes private val description: Int,
        private val shouldUseInAppTunnistus: Boolean
    ) : Serializable {
        fun createDialog(): GeoBlockErrorDialog {
            return newInstance(title, description, shouldUseInAppTunnistus)
        }
    }

    companion object {
        val TAG = GeoBlockErrorDialog::class.java.simpleName

        fun newInstance(
            @StringRes title: Int,
            @StringRes description: Int,
            shouldUseInAppTunnistus: Boolean
        ): GeoBlockErrorDialog {
            val dialog = GeoBlockErrorDialog()

            // These keys must match the ones onCreateView reads.
            val args = Bundle().apply {
                putInt("key_title", title)
                putInt("key_description", description)
                putBoolean("in_app_tunnistus", shouldUseInAppTunnistus)
            }

            dialog.arguments = args

            return dialog
        }
    }
}
