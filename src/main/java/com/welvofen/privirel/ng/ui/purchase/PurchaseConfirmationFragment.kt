/*
 * Shows the confirmation step of a purchase: it lists the cart's payment methods that are usable
 * on TV and lets the user confirm one, either with a single click or with a PIN code. In onStart
 * the fragment subscribes to the cart and the selected purchase option from the activity-scoped
 * PurchaseModel. Each consistent pair updates the titles, refills the adapter, and may open a
 * terms dialog or send the user to the product's web view. The adapter turns the method list into
 * typed rows: payment rows, an empty row, a row with a link and QR code, and an omnibus terms row.
 * It calls back into the fragment to start the purchase or to set or clear an error. The
 * subscription lives from onStart to onStop.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.ng.analytics.Analytics
import com.welvofen.privirel.ng.ui.GenericViewHolder
import com.welvofen.privirel.ng.ui.UiUtility
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.ng.ui.tv.util.ImageUtils
import com.welvofen.privirel.ng.ui.vod.TvodPurchaseHelper
import com.welvofen.privirel.ng.ui.vod.VodUtil
import com.welvofen.privirel.tv.R
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlin.comparisons.compareValues
import privirel.model.Utility
import privirel.ng.mediamorph.data.Cart
import privirel.ng.mediamorph.data.PaymentMethod
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.ServiceProduct

class PurchaseConfirmationFragment : Fragment() {
    /**
     * Views are looked up in onViewCreated and stay null before that, so every access goes through
     * a safe call.
     */
    private var list: RecyclerView? = null
    private var loadingView: View? = null

    private var title: TextView? = null
    private var subTitle: TextView? = null
    private var errorText: TextView? = null
    /**
     * Created in onViewCreated; cartChanged pushes each new list of methods into it.
     */
    private var methodAdapter: PaymentMethodAdapter? = null

    companion object {
        fun newInstance(): Fragment {
            return PurchaseConfirmationFragment()
        }
    }

    /**
     * Scoped to the activity, so the cart, selected option, errors and the purchase itself are
     * shared with the other screens of that activity.
     */
    private val model: PurchaseModel by activityViewModels( )

    /**
     * Holds the cart subscription, which is added in onStart and cleared in onStop; clear keeps
     * the container usable for the next onStart.
     */
    private val disposables = CompositeDisposable()
    private val itemDecoration = PurchaseItemDecoration()

    /**
     * Called by the adapter with the chosen method and, for PIN rows, the trimmed PIN text; for
     * single-click rows pinCode is null. Any error already shown is hidden before the model starts
     * the purchase.
     */
    internal fun confirmPurchase(paymentMethod: PaymentMethod, pinCode: String?) {
        errorText?.visibility = View.GONE
        model.doPurchase(requireActivity(), paymentMethod, pinCode, false)
    }

    /**
     * Adapter callback: a null error clears the model's error, and any other value is stored in
     * the model.
     */
    internal fun setErrorMessage(errorMessage: TvodPurchaseHelper.PurchaseError?) {
        if (errorMessage == null) {
            model.clearError()
        } else {
            model.setErrorMessage(errorMessage)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.vod_purchase_item_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = view.findViewById(R.id.part_title)
        subTitle = view.findViewById(R.id.title)
        errorText = view.findViewById(R.id.error_text)
        loadingView = view.findViewById(R.id.progress)
        list = view.findViewById(R.id.options_list) as RecyclerView
        // Read once here and handed to the adapter for the link-and-QR row; later changes in the
        // model don't reach the adapter.
        val watchableUrl = model.watchableOnlineUrl
        // The bound method references route the adapter's confirm and error events back through
        // this fragment to the model.
        methodAdapter = PaymentMethodAdapter(::confirmPurchase, ::setErrorMessage,watchableUrl)
        list?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        list?.adapter = methodAdapter
        list?.addItemDecoration(itemDecoration)
    }

    override fun onStart() {
        super.onStart()
        errorText?.visibility = View.GONE
        // combineLatest re-emits whenever either source changes, pairing the newest cart with the
        // newest option; empty Optionals become nulls. The filter passes a pair only when both are
        // present and their coupon state agrees: no cart coupons with no option coupon, or some
        // cart coupons with an option coupon. For example, a cart still without coupons while the
        // option already has one is dropped until the cart catches up.
        disposables.add(Observable
                .combineLatest(
                        model.observeCart(),
                        model.observeSelectedPurchaseOption(),
                        { cart, purchaseOption -> Pair(cart.orElse(null), purchaseOption.orElse(null)) })
                .filter { (cart, option) -> cart != null && option != null && cart.coupons.isEmpty().equals(option.coupon == null) } // Make sure we have consistent data
                .subscribe { (cart, selectedOption) ->
                    selectedOptionUpdated(selectedOption)
                    // Runs on every consistent emission, so the adapter is rebuilt and the terms
                    // checks repeat each time the cart or option changes.
                    cartChanged(cart, selectedOption)
                })
    }

    override fun onStop() {
        super.onStop()
        // No view updates arrive while the fragment is stopped; onStart subscribes again.
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, so returning to this screen logs another view.
        Analytics.screenView("purchase-confirm-view").send()
    }

    private fun cartChanged(cart: Cart, selectedOption: PurchaseOption) {
        // If the option has no service product, the let yields null and the subtitle is emptied.
        subTitle?.text = selectedOption.serviceProduct?.let { getPurchasableText(it, cart.price) }
        // The list is built synchronously with blockingGet. The sort compares "has requirements"
        // as Booleans, false before true, so methods without payment requirements come first; for
        // example, [A with AGE_ADULT, B with none] becomes [B, A]. Methods failing the TV rule are
        // then dropped.
        methodAdapter?.setMethods(Observable
                .fromIterable<PaymentMethod>(cart.paymentMethods)
                .sorted { paymentMethod, t1 ->
                    compareValues(!Utility.isEmpty(paymentMethod.paymentRequirements), !Utility.isEmpty(t1.paymentRequirements))
                }
                .filter { paymentMethod -> isPaymentMethodValidForTv(paymentMethod) }
                .toList().blockingGet(), cart.omnibusTerms)
        // Hidden once the first consistent cart and option arrive; nothing here shows it again.
        loadingView?.visibility = View.GONE
        // Only one branch runs per emission: unaccepted EST terms take precedence over legal
        // information, which takes precedence over the entertainment-service check.
        if (selectedOption.isEst && !cart.isCustomerAcceptedLatestEstTerms) {
            showTermsDialog(cart.estTerms)
        } else if (!Utility.isEmpty(cart.legalInformation)) {
            showTermsDialog(cart.legalInformation)
        } else if (!Utility.isEmpty(selectedOption.entertainmentService)) {
            // Checks the unfiltered cart methods against the same TV rule used for the list; if
            // none pass, the purchase can't be completed on this screen.
            if (cart.paymentMethods.none { paymentMethod -> isPaymentMethodValidForTv(paymentMethod) }) {
                // No payment method usable on TV, open the product's web view instead
                val url = WatchablePurchaseUtil.getViewUrlForProduct(selectedOption.serviceProduct)

                WatchableUtil.openWatchableDetails(url, null, requireActivity(), null)
                // Ends this screen after the web details have been opened.
                requireActivity().finish()
            }
        }
    }

    /**
     * Cart updates can arrive repeatedly, so an existing dialog under the tag prevents a second
     * one from stacking. showNow adds the dialog at once, so the next emission already finds it.
     */
    private fun showTermsDialog(terms: String) {
        val fragmentManager = childFragmentManager
        val fragment = fragmentManager.findFragmentByTag("terms_dialog")
        if (fragment != null) {
            return
        }
        val est = EstTermsDialog.newInstance(terms)
        est.showNow(fragmentManager, "terms_dialog")
    }

    /**
     * SVOD products show only their action title. Other purchasables show action title, quality,
     * and then the cart price formatted by VodUtil, or the product's sub-title when the cart price
     * is null. Non-purchasable products show their name and their own price text.
     */
    private fun getPurchasableText(product: ServiceProduct, price: Double?): CharSequence {
        var text: String
        if (product is Purchasable) {
            if (product.type == Purchasable.Type.SVOD) {
                text = product.actionTitle
            } else {
                text = product.actionTitle + " " + product.quality + " "

                text += if (price != null) VodUtil.convertDoubleToPrice(price) else product.actionSubTitle
            }
        } else {
            text = product.name + " " + product.getPrice(requireContext())
        }
        return text
    }

    private fun selectedOptionUpdated(purchaseOption: PurchaseOption) {
        title?.text = purchaseOption.name
        title?.visibility = View.VISIBLE
    }

    /**
     * A method is usable on TV only if its type is not plain creditCard and STRONG_IDENTIFICATION
     * is not among its requirements. A null or empty requirement list counts as no strong
     * identification, and creditCardAgreement is a different type, so it passes.
     */
    private fun isPaymentMethodValidForTv(paymentMethod: PaymentMethod): Boolean {
        val credit = paymentMethod.paymentType == PaymentMethod.PaymentType.creditCard
        val strong = paymentMethod.paymentRequirements != null && paymentMethod.paymentRequirements.size > 0 && paymentMethod.paymentRequirements.contains(PaymentMethod.PaymentRequirement.STRONG_IDENTIFICATION)
        return !credit && !strong
    }

    /**
     * Rows come from setMethods; the two listeners are the fragment's confirm and error callbacks,
     * and contentUrl fills the link-and-QR row.
     */
    private class PaymentMethodAdapter(private val confirmListener: (method: PaymentMethod, pinCode: String?) -> Unit,
                         private val errorListener: (error: TvodPurchaseHelper.PurchaseError?) -> Unit,
                         private val contentUrl:String?
                         ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One entry per row; its type picks both the layout and the binding.
         */
        private val methods = ArrayList<PaymentMethodHolder>()

        /**
         * Single-click rows carry their PaymentMethod in the view tag set during binding.
         */
        private fun oneClick(view: View) {
            val method = view.tag as PaymentMethod
            confirmListener(method, null)
        }


        /**
         * The confirm button carries the method as its tag and the row's PIN EditText under
         * R.id.pin_code; both are set in onBindViewHolder.
         */
        private fun pinConfirm(view: View) {
            val pinCode = view.getTag(R.id.pin_code) as EditText
            val method = view.tag as PaymentMethod
            confirmListener(method, pinCode.text.toString().trim())
        }

        /**
         * Listeners are attached once per created holder and read the row's data from view tags,
         * so a recycled holder acts for whichever method was bound last. The literals 0 and 1
         * equal TYPE_PIN_CODE and TYPE_CREDIT_CARD.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view: View
            when (viewType) {
                0 -> {
                    view = inflate(parent, R.layout.vod_purchase_pin_confirm)
                    val viewHolder = PinViewHolder(view)
                    viewHolder.confirmButton.setOnClickListener { pinConfirm(it) }
                    viewHolder.pinCode.setOnEditorActionListener { view, actionId, event -> onEditorAction(view, actionId, event, viewHolder.confirmButton) }
                    viewHolder.pinCode.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onPinFocusChange(v as EditText, hasFocus) }
                    return viewHolder
                }
                1 -> {
                    view = inflate(parent, R.layout.vod_purchase_credit_card)
                    val viewHolder = SingleClickViewHolder(view)
                    viewHolder.button.setOnClickListener { oneClick(it) }
                    viewHolder.header.visibility = View.GONE
                    return viewHolder
                }
                TYPE_CREDIT_CARD_AGREEMENT -> {
                    view = inflate(parent, R.layout.vod_purchase_credit_card)
                    val viewHolder = SingleClickViewHolder(view)
                    viewHolder.button.setOnClickListener { oneClick(it) }
                    // Agreement rows share the credit-card layout but show the credit header.
                    viewHolder.header.visibility = View.VISIBLE
                    return viewHolder
                }
                TYPE_EMPTY -> {
                    view = inflate(parent, R.layout.vod_purchase_empty)
                    return GenericViewHolder(view)
                }

                TYPE_EMPTY_WITH_CODE -> {
                    view = inflate(parent, R.layout.vod_purchase_empty_with_code)
                    return EmptyHolderWithCode(view)
                }

                TYPE_OMNIBUS_TERMS -> {
                    view = inflate(parent, R.layout.omnibus_layout)
                    return OmnibusViewHolder(view)
                }
                else -> {
                }
            }
            // Reached by any view type not handled above.
            throw IndexOutOfBoundsException()
        }

        /**
         * The IME Done action or either Enter key counts as done: the keyboard is hidden and the
         * event is consumed. With a non-blank PIN, focus also moves to the confirm button so the
         * next press confirms. Other actions return false and keep their default handling.
         */
        private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?, confirmButton: View): Boolean {
            val isActionDone = actionId == EditorInfo.IME_ACTION_DONE
            val isKeyEnter = event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            val isDone = isActionDone || isKeyEnter
            if (isDone) {
                UiUtility.hideSoftInput(view)
            }
            if (isDone && view.text.toString().trim().isNotEmpty()) {
                confirmButton.requestFocus()
                return true
            }
            return isDone
        }

        /**
         * InputType.TYPE_NULL is 0, the input type set during binding for methods with payment
         * requirements, so focusing such a field reports why it can't be used. Only the first
         * requirement decides the error; for example, [CREDIBILITY_UNPAID_INVOICES, AGE_ADULT]
         * gives the unpaid-invoices error. Every other path clears the error.
         */
        private fun onPinFocusChange(view: EditText, hasFocus: Boolean) {
            if (hasFocus && view.inputType == 0) {
                // Input is disabled, report why the method can't be used
                val paymentMethod = view.tag
                if (paymentMethod is PaymentMethod) {
                    if (!Utility.isEmpty(paymentMethod.paymentRequirements)) {
                        when (paymentMethod.paymentRequirements[0]) {
                            PaymentMethod.PaymentRequirement.AGE_ADULT -> {
                                errorListener(TvodPurchaseHelper.PurchaseError.CredibilityFailUnderage)
                            }
                            PaymentMethod.PaymentRequirement.CREDIBILITY_UNDER_SUPERVISION -> {
                                errorListener(TvodPurchaseHelper.PurchaseError.CredibilityFailUnderSupervision)
                            }
                            PaymentMethod.PaymentRequirement.CREDIBILITY_UNPAID_INVOICES -> {
                                errorListener(TvodPurchaseHelper.PurchaseError.CredibilityFailUnpaidInvoices)
                            }
                            PaymentMethod.PaymentRequirement.CREDIBILITY -> {
                                errorListener(TvodPurchaseHelper.PurchaseError.CredibilityFailGeneral)
                            }
                            else -> errorListener(null)
                        }
                        return
                    }
                }
            }
            errorListener(null)
        }

        /**
         * Empty rows need no binding. The QR row renders contentUrl, or clears its text and image
         * when the URL is null. The omnibus row shows its terms, and all other rows bind a payment
         * method.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val data = methods[position]
            if (data.type == TYPE_EMPTY) {
                return
            } else if (data.type == TYPE_EMPTY_WITH_CODE) {
                if (holder is EmptyHolderWithCode) {
                    if (contentUrl == null) {
                        holder.urlView.text = null
                        holder.qrCodeView.setImageBitmap(null)
                    } else {
                        holder.urlView.text = contentUrl
                        holder.qrCodeView.setImageBitmap(ImageUtils.createQRCodeWithColors(contentUrl,
                        holder.qrCodeView.getResources().getDimensionPixelSize(R.dimen.smart_login_qr_code_width),
                        holder.qrCodeView.getResources().getDimensionPixelSize(R.dimen.smart_login_qr_code_height),
                        holder.qrCodeView.getResources().getColor(R.color.tv_white),
                        holder.qrCodeView.getResources().getColor(R.color.tv_bg_blue)
                        ))

                    }
                }
            } else if(data.type == TYPE_OMNIBUS_TERMS){
                if (holder is OmnibusViewHolder) {
                    val omnibusTextView = holder.omnibusTextview
                    data.omnibusTerms?.let {
                        omnibusTextView.setText(it)
                    }
                }
            }
            else {

                // True when the method lists any payment requirement; such a PIN row is shown
                // disabled.
                val iSpaymentRequirementsUsable = data.method != null && !Utility.isEmpty(data.method.paymentRequirements)
                val methodName = PaymentMethod.getPaymentMethodName(data.method, holder.itemView.context)

                if (holder is PinViewHolder) {


                    holder.title.text = methodName
                    // Tags are reset on every bind because holders are recycled; the focus
                    // listener and pinConfirm read them.
                    holder.pinCode.tag = data.method
                    holder.pinCode.setTag(R.id.pin_code, holder.pinCode)
                    holder.confirmButton.setTag(R.id.pin_code, holder.pinCode)
                    holder.confirmButton.tag = data.method
                    holder.confirmButton.isEnabled = !iSpaymentRequirementsUsable
                    holder.title.isEnabled = !iSpaymentRequirementsUsable
                    holder.pinAdvice.isEnabled = !iSpaymentRequirementsUsable
                    holder.pinCode.setBackgroundResource(
                            if (iSpaymentRequirementsUsable)
                                R.drawable.memo_tv_purchase_pin_background_disabled
                            else
                                R.drawable.memo_tv_purchase_pin_background)
                    // When the method has requirements, TYPE_NULL blocks the soft keyboard and the
                    // filter below replaces any inserted text with nothing; a null result from the
                    // filter keeps input unchanged.
                    holder.pinCode.inputType = if (iSpaymentRequirementsUsable) InputType.TYPE_NULL else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    holder.pinCode.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend -> if (iSpaymentRequirementsUsable) "" else null })
                } else if (holder is SingleClickViewHolder) {
                    // Free methods get the generic confirm label instead of the method name.
                    if (data.method!!.paymentType == PaymentMethod.PaymentType.free) {
                        holder.button.setText(R.string.product_confirm)
                    } else {
                        holder.button.text = methodName
                    }
                    holder.button.tag = data.method
                }
            }
        }

        override fun getItemCount(): Int {
            return methods.size
        }

        override fun getItemViewType(position: Int): Int {
            return methods[position].type
        }


        /**
         * Three constructors: a bare type for empty rows, a type with terms text for the omnibus
         * row, and a payment method whose row type is derived from it.
         */
        private class PaymentMethodHolder {
            val type: Int
            val method: PaymentMethod?
            val omnibusTerms: String?
            constructor(type: Int) {
                this.type = type
                this.method = null
                omnibusTerms = null
            }

            constructor(type: Int, omnibusTerms:String?) {
                this.type = type
                this.method = null
                this.omnibusTerms = omnibusTerms
            }

            constructor(method: PaymentMethod) {
                // The agreement type is checked first, so an agreement whose method type is
                // pinCode still gets the agreement row. A non-agreement PIN method gets the PIN
                // row, and anything else gets the credit-card row.
                this.type = if (method.paymentType == PaymentMethod.PaymentType.creditCardAgreement)
                    TYPE_CREDIT_CARD_AGREEMENT
                else if (method.paymentMethodType == PaymentMethod.PaymentMethodType.pinCode)
                    TYPE_PIN_CODE
                else
                    TYPE_CREDIT_CARD
                this.method = method
                omnibusTerms = null
            }
        }

        /**
         * Rebuilds every row from the list cartChanged has already sorted and filtered.
         */
        fun setMethods(methods: List<PaymentMethod>, omnibusTerms: String?) {
            val items = ArrayList<PaymentMethodHolder>()
            for (method in methods) {
                items.add(PaymentMethodHolder(method))
            }

            // A lone method with requirements is replaced by the link-and-QR row; for example, [A
            // with CREDIBILITY] becomes [EMPTY_WITH_CODE]. This runs before the empty check, so
            // that case doesn't also get the empty row.
            if (items.size == 1 && !Utility.isEmpty(items[0].method!!.paymentRequirements)) {
                items.clear()
                items.add(PaymentMethodHolder(TYPE_EMPTY_WITH_CODE))
            }

            if (items.size == 0) {
                items.add(PaymentMethodHolder(TYPE_EMPTY))
            }

            // Terms go last, after any method or empty row; with no methods and some terms, the
            // list is [EMPTY, OMNIBUS_TERMS].
            if(!omnibusTerms.isNullOrEmpty()) {
                items.add(PaymentMethodHolder(TYPE_OMNIBUS_TERMS, omnibusTerms))
            }

            this.methods.clear()
            this.methods.addAll(items)
            // All rows are rebound, since both the length and the row types may have changed.
            notifyDataSetChanged()
        }

        companion object {
            /**
             * These values double as the RecyclerView view types returned by getItemViewType.
             */
            private const val TYPE_PIN_CODE = 0
            private const val TYPE_CREDIT_CARD = 1
            private const val TYPE_CREDIT_CARD_AGREEMENT = 2
            private const val TYPE_EMPTY = 3
            private const val TYPE_EMPTY_WITH_CODE = 4
            private const val TYPE_OMNIBUS_TERMS = 5

            private fun inflate(parent: ViewGroup, layout: Int): View {
                return LayoutInflater.from(parent.context).inflate(layout, parent, false)
            }
        }
    }

    class OmnibusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val omnibusTextview: TextView = itemView.findViewById(R.id.omnibus_textview)
    }

    class PinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val pinAdvice: TextView = itemView.findViewById(R.id.pin_advice)
        val pinCode: EditText = itemView.findViewById(R.id.pin_code)
        val confirmButton: Button = itemView.findViewById(R.id.confirm)
    }

    class SingleClickViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val header: TextView = itemView.findViewById(R.id.credit_header)
        val button: Button = itemView.findViewById(R.id.button)
    }

    class EmptyHolderWithCode(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val urlView: TextView = itemView.findViewById(R.id.link_view)
        val qrCodeView: ImageView = itemView.findViewById(R.id.qr_code)
    }
}
