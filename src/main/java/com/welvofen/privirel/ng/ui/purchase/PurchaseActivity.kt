/*
 * Hosts the purchase flow in a single fragment container, driven by an activity-scoped
 * PurchaseModel that is initialized from the "params" intent extra. On each start it adds the root
 * fragment if absent, closes itself once the model's state reaches FINISH, and may ask the model
 * to refresh data. Back presses are handed to the model while the root fragment exists, and the
 * context is wrapped with the app's current locale.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseModelInitParams
import com.welvofen.privirel.tv.R
import io.reactivex.rxjava3.disposables.CompositeDisposable
import privirel.model.Utility

class PurchaseActivity : AppCompatActivity() {

    /**
     * Set from the "from_login" extra in each onCreate. For example, on a first launch
     * createFragment clears it before onStart checks it, so a refresh happens only when the
     * fragment already exists at start.
     */
    private var shouldRefreshData = false
    private val model: PurchaseModel by viewModels<PurchaseModel>()
    private val disposable = CompositeDisposable()

    companion object {
        private val TAG = PurchaseActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_fragment_container)
        updateLayoutParams()

        @Suppress("UNUSED_VARIABLE")
        val supportOrientationChange = !this.resources.getBoolean(R.bool.portrait_only)

        shouldRefreshData = this.intent.getBooleanExtra("from_login", false)

        // The safe cast yields null for a missing or differently typed extra. In that case
        // onCreate returns before calling model.initialize.
        val params = this.intent.getSerializableExtra("params") as? PurchaseModelInitParams
        if (params == null) {
            Utility.Log.e(TAG, "No init params provided for purchase activity!")
            return
        }
        model.initialize(params)
    }

    override fun onStart() {
        super.onStart()
        // Set up the fragment
        if (supportFragmentManager.findFragmentByTag("purchase_fragment") == null)
            // createFragment also resets shouldRefreshData, which suppresses the refresh check
            // below.
            createFragment()

        // Register to completion event
        disposable.add(model.observeState().filter { it == PurchaseModel.State.FINISH }.subscribe { this.finish() })

        // Refresh data if necessary
        if (shouldRefreshData) {
            model.refreshData()
            shouldRefreshData = false
        }
    }

    private fun createFragment() {
        // "purchase_fragment" is the tag that onStart and onBackPressed look up to detect the root
        // fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PurchaseRootFragment.newInstance(), "purchase_fragment").commit()
        shouldRefreshData = false
    }

    override fun onStop() {
        super.onStop()
        // Clearing here drops the FINISH subscription, and onStart adds a fresh one, so only one
        // is active while the activity is started.
        disposable.clear()
    }

    private fun updateLayoutParams() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateLayoutParams()
    }

    override fun attachBaseContext(newBase: Context) {
        // Resources and strings then resolve in the app's chosen locale rather than the system's.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()))
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(baseContext, overrideConfiguration))
    }

    override fun onBackPressed() {
        // With no root fragment, the default back behaviour runs. Otherwise the model decides what
        // back means.
        if (supportFragmentManager.findFragmentByTag("purchase_fragment") == null) {
            super.onBackPressed()
        } else {
            model.backPressed()
        }
    }
}
