/*
 * Shows purchase terms as a full-screen, frameless dialog and records whether the user accepts or
 * cancels them. The terms HTML is passed in through newInstance, kept in the fragment arguments,
 * and rendered into the text view each time the dialog starts. A blurred, faded background image
 * comes from the PurchaseModel shared with the host activity. Cancelling also tells that model to
 * drop the selected purchase option, while accepting only logs an event and closes.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.welvofen.privirel.ng.analytics.Analytics
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.ui.UiUtility
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground
import com.welvofen.privirel.ng.ui.picasso.transformations.AlphaTransformation
import com.welvofen.privirel.ng.ui.picasso.transformations.BlurTransformation
import com.welvofen.privirel.tv.R
import com.squareup.picasso.Picasso
import io.reactivex.rxjava3.disposables.CompositeDisposable

class EstTermsDialog : DialogFragment() {

    /**
     * Scoped to the hosting activity, so this dialog reads and updates the same model instance
     * that the activity holds.
     */
    private val model: PurchaseModel by activityViewModels()
    private val disposable = CompositeDisposable()

    /**
     * These views are nullable because they are looked up in onViewCreated and used later in
     * onStart. The safe calls skip any view that is missing.
     */
    private var termsText: TextView? = null
    private var background: ImageView? = null

    companion object {
        private val TAG = EstTermsDialog::class.java.simpleName
        /**
         * The terms go into the arguments Bundle under "arg_terms", which is the key that onStart
         * reads back, so they survive fragment recreation.
         */
        fun newInstance(terms: String): EstTermsDialog {
            return EstTermsDialog().apply {
                arguments = Bundle().apply {
                    putString("arg_terms", terms)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The frameless style, combined with the MATCH_PARENT window layout set in onStart, makes
        // the dialog cover the whole screen.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tv_est_terms_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        termsText = view.findViewById(R.id.est_terms_text)
        background = view.findViewById(R.id.background)
        view.findViewById<View>(R.id.continue_button).setOnClickListener { accept() }
        view.findViewById<View>(R.id.cancel_button).setOnClickListener { cancel() }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // If the argument is absent, the text view keeps whatever its layout defines. Requesting
        // focus makes the terms text the first focused element.
        arguments?.getString("arg_terms")?.let {
            termsText?.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
            termsText?.requestFocus()
        }
        // This runs on every start, so the background is loaded again after each stop and start.
        setBackgroundImage(model.backgroundImage)
    }

    override fun onResume() {
        super.onResume()
        Analytics.screenView("est-terms-view").send()
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    /**
     * A null background leaves the image view untouched. Otherwise the URL is requested at screen
     * size, for example 1920x1080, then resized and center-cropped to exactly that before it is
     * blurred and faded.
     */
    private fun setBackgroundImage(dialogBackground: PurchaseDialogBackground?) {

        var toBlurRadius = 6
        var toAlphaPercentage = 0.3f
        if (dialogBackground != null) {
            val screenHeight = UiUtility.getScreenHeight(requireActivity())
            val screenWidth = UiUtility.getScreenWidth(requireActivity())

            val uri = dialogBackground.getUrl(screenWidth, screenHeight)
            Picasso.get()
                .load(uri)
                .resize(screenWidth, screenHeight)
                .centerCrop()
                .transform(BlurTransformation(activity, toBlurRadius, 4, 0))
                .transform(AlphaTransformation(toAlphaPercentage))
                .into(background)
        }
    }

    private fun accept() {
        AnalyticsHelpers.addDimensions(Analytics.event("e-commerce", "accept-purchase-terms"), model.paymentDimensions).send()
        dismiss()
    }

    /**
     * Unlike accept, this clears the model's chosen purchase option before closing, so the flow
     * returns to the unselected state.
     */
    private fun cancel() {
        AnalyticsHelpers.addDimensions(Analytics.event("e-commerce", "cancel-purchase-terms"), model.paymentDimensions).send()
        model.purchaseOptionUnselected()
        dismiss()
    }
}
