/*
 * Runs a device integrity check. It fetches a nonce from the application's integrity API, asks
 * Play Integrity for a token bound to that nonce, then has the same API validate the token for
 * this package. The chain runs on the IO scheduler and reports either the validation result or a
 * fixed error through the supplied mediator. Starting a new check first clears the shared
 * CompositeDisposable, which drops any check still in flight.
 */
package com.welvofen.privirel

import android.content.Context

import com.welvofen.privirel.player.drm.IntegrityChecker
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import privirel.model.Utility

object IntegrityCheckUtil {

    private val disposable = CompositeDisposable()

    fun startIntegrityCheck(context: Context, integrityResultMediator: IntegrityChecker.IntegrityResultMediator) {
        // Disposing the previous chain means only the latest request can still call back into its
        // mediator.
        disposable.clear()
        val androidIntegrityApi = PrivirelApplication.getInstance().androidIntegrityApi

        val subscription = androidIntegrityApi.nonce.subscribeOn(Schedulers.io())
                .flatMap { nonce -> fetchToken(context, nonce) }
                .flatMap { token -> androidIntegrityApi.validateToken(context.packageName, token) }
                .subscribe(
                        { isValid -> integrityResultMediator.success(isValid) },
                        { e ->
                            Utility.Log.e("Nonce error", e.message)
                            // A failure in any of the three steps ends here with code 1001; the
                            // original message is only logged.
                            integrityResultMediator.error(1001, "Failed to verify token")
                        }
                )
        disposable.add(subscription)
    }

    private fun fetchToken(context: Context, nonce: String): Single<String> {
        val integrityManager = IntegrityManagerFactory.create(context)
        return Single.create<String> { emitter ->
            val integrityTokenRequest = IntegrityTokenRequest.builder()
            BuildConfig.GOOGLE_CLOUD_PROJECT_NUMBER?.let { num -> integrityTokenRequest.setCloudProjectNumber(num.toLong()) }
            integrityTokenRequest.setNonce(nonce)
            // The Task listener adapts the Play callback into the Single, emitting exactly one
            // success or error per request.
            integrityManager.requestIntegrityToken(integrityTokenRequest.build()).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onSuccess(task.result.token())
                } else {
                    emitter.onError(Throwable("Fetching token from PlayIntegrityAPI was not successful"))
                }
            }
        }
    }
}
