/*
 * Shows the purchase options that the shared model emits, with a progress view until the options
 * are there. Each emission replaces the adapter's whole list and moves focus to it. The adapter
 * adds a redeem-code row after the options when the user had credentials at view creation. The
 * subscription ends when the view is destroyed.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.tv.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import privirel.model.CredentialManager

/**
 * The first step of a purchase: the title and the options the model offers, one button each; picking one tells
 * the model. A signed-in user also gets a button that opens the dialog for redeeming a campaign code.
 */
class PurchaseOptionSelectionFragment : Fragment() {

    companion object {
        fun newInstance(): Fragment = PurchaseOptionSelectionFragment()
    }

    /**
     * The model is scoped to the activity, so a picked option reaches the steps that follow.
     */
    private val model: PurchaseModel by activityViewModels()
    /**
     * Cleared in onDestroyView, so no emission touches a destroyed view.
     */
    private val disposables = CompositeDisposable()
    private val adapter = OptionsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.vod_purchase_item_select, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val progress = view.findViewById<View>(R.id.progress)
        view.findViewById<TextView>(R.id.part_title).text = model.analyticsProductProperties?.name
        // Read once per view creation; signing in later adds no redeem row until the view is made
        // again.
        adapter.redeemable = CredentialManager.getInstance(view.context).hasCredentials()
        val list = view.findViewById<RecyclerView>(R.id.options_list)
        list.layoutManager = LinearLayoutManager(view.context)
        list.addItemDecoration(PurchaseItemDecoration())
        list.adapter = adapter
        // An absent Optional shows the progress view and an empty list; a present one, even if
        // empty, hides it.
        disposables.add(model.observePurchaseOptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { options ->
                progress.visibility = if (options.isPresent) View.GONE else View.VISIBLE
                adapter.options = options.orElse(emptyList())
                adapter.notifyDataSetChanged()
                list.requestFocus()
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    private inner class OptionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var options: List<PurchaseOption> = emptyList()
        var redeemable = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.watchable_details_button, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val button = holder.itemView as TextView
            // The position just past the options is the redeem row, which exists only when
            // getItemCount added it.
            if (position == options.size) {
                button.setText(R.string.redeem_code_title)
                button.setOnClickListener { RedeemCodeDialogFragment.newInstance().show(childFragmentManager, "redeem_code") }
                return
            }
            val option = options[position]
            button.text = option.getOptionText(holder.itemView.context)
            button.setOnClickListener { model.purchaseOptionSelected(option) }
        }

        /**
         * Example: 3 options signed in give 4 rows, 3 options signed out give 3 rows, and no
         * options give 0 rows even when signed in.
         */
        override fun getItemCount(): Int = if (options.isEmpty() || !redeemable) options.size else options.size + 1
    }
}
