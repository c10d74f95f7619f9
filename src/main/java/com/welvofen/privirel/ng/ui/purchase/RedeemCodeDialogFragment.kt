/*
 * Shows a full-screen dialog where the user types a redeem code, passes it to the activity-scoped
 * PurchaseModel and reacts to the model's replies. The text watcher keeps the latest text in code
 * and turns the OK button on or off. The OK button and the keyboard Done action both go to
 * handleRedeemCode, which locks the input, shows progress and calls newCoupon. Streams subscribed
 * in onStart either show an error and unlock the field, or dismiss the dialog when the redeemed
 * code matches the one entered. Dismissing clears the model's error.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.tv.R
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Acts as the edit field's editor-action listener so that the keyboard Done action submits the
 * code like the OK button.
 */
class RedeemCodeDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    companion object {
        fun newInstance() = RedeemCodeDialogFragment()
    }

    private var pinCodeEditText: EditText? = null
    private var okButton: Button? = null
    private var cancelButton: Button? = null

    private var progressBar: ProgressBar? = null
    private var errorTextView: TextView? = null

    private val model: PurchaseModel by activityViewModels()

    private val disposable = CompositeDisposable()

    /**
     * Holds the field's latest text, updated on every change, and is compared with redeemed codes
     * to decide whether to dismiss.
     */
    private var code: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_FRAME,
            R.style.fragmentDialog
        )
    }

    private val textChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // OK is usable only from six characters: "12345" keeps it disabled, and "123456"
            // enables it.
            okButton?.let { setViewEnabled(it, (s?.length ?: 0) >= 6) }
            code = s.toString()
        }

    }

    override fun onStart() {
        super.onStart()

        // The dialog window is available by onStart, so the full-screen size is applied here.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Observe error messages and show them; 0 means no error
        val disposableErrors = model.observeErrorMessage().subscribe {
            // The optional holds a string resource id, and empty maps to 0, so only a nonzero id
            // reaches onErrorResponse.
            it.orElse(0)?.takeIf { errorResId -> errorResId != 0 }?.let { errorResId ->
                onErrorResponse(errorResId)
            }
        }
        // Observe newly redeemed codes and if code is the one entered dismiss this fragment
        val disposableRedeemed = model.observeCouponRedeemed().subscribe {
            // A code redeemed with different text, for example one left from earlier, does not
            // close this dialog.
            it.orElse(null)?.let { redeemedCode ->
                if (redeemedCode == code) {
                    dismiss()
                }
            }
        }

        // Both subscriptions are kept in one container so they can be disposed together.
        disposable.addAll(disposableErrors, disposableRedeemed)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.ng_fragment_redeem_code_dialog, container, false)

        pinCodeEditText = layout.findViewById(R.id.pin_code)
        cancelButton = layout.findViewById(R.id.cancel_button)
        okButton = layout.findViewById(R.id.add_button)

        progressBar = layout.findViewById(R.id.redeem_code_indicator)
        errorTextView = layout.findViewById(R.id.error_text)

        pinCodeEditText?.addTextChangedListener(textChangeListener)
        pinCodeEditText?.setOnEditorActionListener(this)

        cancelButton?.setOnClickListener {
            dismiss()
        }

        okButton?.setOnClickListener {
            handleRedeemCode()
        }

        return layout
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

        // Other editor actions return false, so their default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handleRedeemCode()
            return true
        }

        return false
    }

    private fun handleRedeemCode() {
        // code stays null until the field has changed at least once.
        if (code != null) {
            // The input stays locked while the request runs; only onErrorResponse unlocks the edit
            // field.
            setViewEnabled(pinCodeEditText, false)
            setViewEnabled(okButton, false)

            progressBar?.visibility = View.VISIBLE
            errorTextView?.text = ""

            // Any earlier error is cleared in the model before the new request is sent.
            model.clearError()

            code?.let { model.newCoupon(it) }
        }
    }

    /**
     * message is a string resource id, not text.
     */
    private fun onErrorResponse(message: Int) {
        setViewEnabled(pinCodeEditText, true)

        progressBar?.visibility = View.GONE
        errorTextView?.setText(message)
    }

    /**
     * Focus is also removed, so focus navigation skips views that are disabled.
     */
    private fun setViewEnabled(view: View?, enabled: Boolean) {
        view?.isEnabled = enabled
        view?.isFocusable = enabled
        view?.isFocusableInTouchMode = enabled
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // No error is left in the shared model once the dialog closes.
        model.clearError()
    }
}
