/*
 * Hosts the steps of a purchase flow as child fragments and switches between them as the shared
 * PurchaseModel changes state. The view supplies an error text area and a dimmed background image.
 * While the fragment is started, it subscribes to four model streams: the step, error messages,
 * geo-block errors and the login prompt. Each stream drives one handler that updates the screen,
 * shows a dialog or opens the login prompt. Moving to a new step removes every current child and
 * puts the new one in the dialog_content container.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.ng.model.DialogUtil
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog
import com.welvofen.privirel.ng.ui.UiUtility
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.ng.ui.picasso.transformations.AlphaTransformation
import com.welvofen.privirel.tv.R
import com.squareup.picasso.Picasso

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Optional

import privirel.model.Utility

class PurchaseRootFragment : Fragment() {
    /**
     * Bound in onViewCreated and set back to null in onDestroyView, so handlers must check for
     * null before using it.
     */
    private var errorText: TextView? = null
    private var background: ImageView? = null
    /**
     * Scoped to the activity, so any fragment of the same activity that asks for this model gets
     * the same instance and state.
     */
    private val model: PurchaseModel by activityViewModels()
    /**
     * Filled in onStart and cleared in onStop; clear() rather than dispose() keeps the container
     * usable for the next onStart.
     */
    private val disposables = CompositeDisposable()

    companion object {
        private val TAG = PurchaseRootFragment::class.java.simpleName
        fun newInstance(): PurchaseRootFragment {
            return PurchaseRootFragment()
        }
    }

    /**
     * Every time a child fragment's view is created (the next step), any error from the previous step is cleared;
     * an error that arrived while the screen was covered (a payment page's return) stays when it starts again.
     */
    private val lifecycleCallbacks: FragmentManager.FragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            // Ensure there is no error text on screen when navigating to next fragment
            model.clearError()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registered with recursive set to false, so only direct children trigger it. Pairing this
        // with the unregister in onDestroyView keeps the callback from being added twice when the
        // view is recreated.
        childFragmentManager.registerFragmentLifecycleCallbacks(
            lifecycleCallbacks, false
        )
        return inflater.inflate(R.layout.purchase_root_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        errorText = view.findViewById<TextView>(R.id.error_text)
        background = view.findViewById<ImageView>(R.id.background)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        childFragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks)

        errorText = null
        background = null
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start; a null background or a missing view is skipped quietly.
        setBackgroundImage(model.backgroundImage)

        val stateChanges = model.observeState()
            .subscribe(this::onStateChanged)

        // Observe error messages to be displayed below the current fragment
        val errorMessages = model
            .observeErrorMessage()
            .subscribe { m: Optional<Int> ->
                onErrorMessageUpdated(
                    m.orElse(null)
                )
            }

        // Observe geo block error message
        val geoBlockErrorMessages = model
            .observeGeoBlockError()
            .subscribe { e: Optional<GeoBlockErrorDialog.Builder> ->
                onGeoBlockErrorUpdated(
                    e.orElse(null)
                )
            }

        // Observe login prompt
        val showLoginPrompt = model
            .observeShouldShowLogin()
            .subscribe { t: Optional<Pair<Boolean, PurchaseOption>> ->
                onShowLoginPromptUpdated(
                    t.isPresent, t.orElse(null)
                )
            }

        disposables.addAll(
            stateChanges,
            errorMessages,
            geoBlockErrorMessages,
            showLoginPrompt
        )
    }

    override fun onStop() {
        super.onStop()

        // Stops all four subscriptions while the fragment is not visible.
        disposables.clear()
    }

    /**
     * Asks the background for a URL sized to the screen, then fits the image to that size. For
     * example, on a 1920×1080 screen the image is resized and center-cropped to fill 1920×1080
     * exactly, then drawn through AlphaTransformation(0.65f).
     */
    private fun setBackgroundImage(background: PurchaseDialogBackground?) {
        if (background != null && this.background != null) {
            val screenHeight = UiUtility.getScreenHeight(requireActivity())
            val screenWidth = UiUtility.getScreenWidth(requireActivity())
            val uri = background.getUrl(screenWidth, screenHeight)

            Picasso.get().load(uri)
                .resize(screenWidth, screenHeight)
                .centerCrop()
                .transform(AlphaTransformation(0.65f))
                .into(this.background)
        }
    }

    /**
     * Maps each known state to one child step. A null state or any other value is only logged, so
     * the current child stays on screen.
     */
    private fun onStateChanged(state: PurchaseModel.State?) {
        when (state) {
            PurchaseModel.State.PURCHASE_OPTION_SELECTION -> showSelection()
            PurchaseModel.State.PURCHASE_CONFIRM -> showConfirmation()
            PurchaseModel.State.EVV_THANKS -> showEvvThanks()

            else -> {
                Utility.Log.d(
                    TAG,
                    "Ignoring state change (state=$state)"
                )
            }
        }
    }

    private fun showConfirmation() {
        // The guard makes repeated emissions of the same state harmless: an existing confirmation
        // child is kept with its state rather than replaced.
        val hasConfirmation = childFragmentManager.fragments.any { f ->
            f is PurchaseConfirmationFragment
        }
        if (hasConfirmation) {
            return
        }
        clearAllAndShow(PurchaseConfirmationFragment.newInstance())
    }

    private fun showSelection() {
        val hasSelection = childFragmentManager.fragments.any {
            it is PurchaseOptionSelectionFragment
        }
        if (hasSelection) {
            return
        }
        clearAllAndShow(PurchaseOptionSelectionFragment.newInstance())
    }

    private fun showEvvThanks() {
        val hasEvvThanksShowing = childFragmentManager.fragments.any {
            it is ViaplayThanksFragment
        }
        if (hasEvvThanksShowing) {
            return
        }
        clearAllAndShow(ViaplayThanksFragment.newInstance())
    }

    /**
     * Removes every child, not only the one in dialog_content. This includes a
     * GeoBlockErrorDialog, since it is shown on the same childFragmentManager.
     */
    private fun clearAllAndShow(frag: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        // Clear all other fragments if such exist
        childFragmentManager.fragments.forEach {
            transaction.remove(it)
        }
        transaction.replace(
            R.id.dialog_content,
            frag
        ).commit()
    }

    /**
     * A null id hides the text area. Any other value is used as a string resource id. The view is
     * returned, and it is null once the view has been destroyed.
     */
    private fun onErrorMessageUpdated(id: Int?): TextView? {
        if (errorText != null) {
            if (id == null) {
                errorText!!.visibility = View.GONE
            } else {
                errorText!!.visibility = View.VISIBLE
                errorText!!.setText(id)
            }
        }
        return errorText
    }

    private fun onGeoBlockErrorUpdated(builder: GeoBlockErrorDialog.Builder?) {
        // A null builder, or a builder that yields no dialog, shows nothing. The dialog is tagged
        // with GeoBlockErrorDialog.TAG on the child manager.
        builder?.createDialog()?.let { dialog ->
            dialog.show(childFragmentManager, GeoBlockErrorDialog.TAG)
        }
    }

    private fun onShowLoginPromptUpdated(shouldShow: Boolean, pair: Pair<Boolean, PurchaseOption>?) {
        // shouldShow is true only when the model's Optional held a value, so an empty emission
        // does nothing.
        if (!shouldShow || pair == null) {
            return
        }
        val (subscribed, option) = pair

        val activity = requireActivity()
        // This changes the activity's own intent in place rather than a copy, adding
        // from_login=true and FLAG_ACTIVITY_CLEAR_TOP. That intent is then handed to the
        // promotional dialog along with the login text and the view URL of the option's service
        // product.
        val intent = activity.intent
        intent.putExtra(
            "from_login",
            true
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        DialogUtil.displayPromotionalInformationDialog(
            requireContext(),
            AppUtility.getLoginPromptTextId(),
            WatchablePurchaseUtil.getViewUrlForProduct(option.serviceProduct),
            intent
        )
    }
}
