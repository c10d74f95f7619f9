/*
 * Decides whether the device passes an integrity check and caches the answer. With a network
 * connection, checkIntegrity runs IntegrityCheckUtil through one replayed Observable, so parallel
 * callers share a single check, and after a success later callers get the cached result without a
 * new check. Without a network connection, it reads the last result saved in SharedPreferences.
 * The mediator callbacks set the shared flags integrityOk, checkDoneSuccessfully and checkOngoing,
 * save them, then emit one IntegrityResult and complete.
 */
package com.welvofen.privirel.player.drm

import android.content.Context

import com.welvofen.privirel.IntegrityCheckUtil
import com.welvofen.privirel.player.IntegrityResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import privirel.model.Utility

/**
 * Common integrity checking functions
 */
class IntegrityChecker(private val context: Context) {

    private var integrityCheck: Observable<IntegrityResult>? = null
    internal var integrityOk = false
    internal var checkDoneSuccessfully = false
    internal var checkOngoing = false

    fun checkIntegrity(): Single<IntegrityResult> {
        return if (Utility.isNetworkAvailable(context)) {
            checkWithIntegrityChecker()
        } else {
            // No network connection, get latest result from disk
            getResultFromDisk()
        }
    }

    /**
     * Read previously saved integrity result from disk
     */
    private fun getResultFromDisk(): Single<IntegrityResult> {
        return Single.create { subscriber ->
            val preferences = context.getSharedPreferences(INTEGRITY_ENTRY, Context.MODE_PRIVATE)
            // A missing key defaults to false, so with no saved result this reports ERROR; it also
            // overwrites the integrityOk field.
            integrityOk = preferences.getBoolean(INTEGRITY_OK, false)
            Utility.Log.d(TAG, "Got result %b", integrityOk)
            subscriber.onSuccess(if (integrityOk) IntegrityResult.OK else IntegrityResult.ERROR)
        }
    }

    /**
     * Persist integrity result
     */
    internal fun saveResultToDisk() {
        val preferences = context.getSharedPreferences(INTEGRITY_ENTRY, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(INTEGRITY_OK, integrityOk)
        // SUCCESSFUL is stored, but getResultFromDisk reads back only OK.
        editor.putBoolean(
            INTEGRITY_CHECK_SUCCESSFUL, checkDoneSuccessfully
        )
        Utility.Log.d(TAG, "Saving result %b %b", integrityOk, checkDoneSuccessfully)
        editor.apply()
    }

    @Synchronized
    private fun checkWithIntegrityChecker(): Single<IntegrityResult> {
        // A new check is built only when none has succeeded and none is running; after an error
        // both flags are false, so the next call retries. integrityCheck is non-null here, because
        // either flag being true means resetIntegrityCheck has already run.
        if (!checkDoneSuccessfully && !checkOngoing) resetIntegrityCheck()
        // The Observable emits one item and then completes, which singleOrError turns into a
        // successful Single.
        return integrityCheck!!.singleOrError()
    }

    @Synchronized
    private fun resetIntegrityCheck() {
        // doOnSubscribe marks the check as ongoing, and replay().autoConnect() starts it at the
        // first subscription and replays its result to every later subscriber of this instance.
        integrityCheck = Observable.create { emitter ->
            Utility.Log.d(TAG, "Doing integrity check")
            IntegrityCheckUtil.startIntegrityCheck(context, object : IntegrityResultMediator {
                override fun success(basicIntegrity: Boolean) {
                    Utility.Log.d(TAG, "Integrity check success, basicIntegrity: %b", basicIntegrity)
                    integrityOk = basicIntegrity
                    checkDoneSuccessfully = true
                    checkOngoing = false
                    saveResultToDisk()
                    emitter.onNext(if (integrityOk) IntegrityResult.OK else IntegrityResult.ERROR)
                    emitter.onComplete()
                }

                override fun error(errorCode: Int, message: String?) {
                    integrityOk = false
                    checkDoneSuccessfully = false
                    checkOngoing = false
                    saveResultToDisk()
                    Utility.Log.d(TAG, "Integrity check error, errorCode: %d, message: %s", errorCode, message)
                    // Only the clock error code gets its own result; every other code maps to
                    // ERROR.
                    if (errorCode == RESPONSE_CLOCK_ERROR) {
                        emitter.onNext(IntegrityResult.CLOCK_ERROR)
                        emitter.onComplete()
                    } else {
                        emitter.onNext(IntegrityResult.ERROR)
                        emitter.onComplete()
                    }
                }
            })
        }.doOnSubscribe { checkOngoing = true }
            .share().replay().autoConnect()
    }

    interface IntegrityResultMediator {
        fun success(basicIntegrity: Boolean)
        fun error(errorCode: Int, message: String?)
    }

    companion object {
        private val TAG = IntegrityChecker::class.java.simpleName

        @Suppress("UNUSED")
        const val INTEGRITY_API_REQUEST_UNSUCCESSFUL = 999

        const val RESPONSE_ERROR_VALIDATING_SIGNATURE = 1000

        const val RESPONSE_VALIDATION_FAILED = 1001

        const val RESPONSE_FAILED_SIGNATURE_VALIDATION = 1002

        const val RESPONSE_FAILED_SIGNATURE_VALIDATION_NO_API_KEY = 1003

        const val RESPONSE_CLOCK_ERROR = 1004 // Device clock is wrong

        /**
         * Name of the SharedPreferences file, plus keys for the saved integrityOk and
         * checkDoneSuccessfully values.
         */
        private const val INTEGRITY_ENTRY: String = "INTEGRITY"
        private const val INTEGRITY_OK: String = "OK"
        private const val INTEGRITY_CHECK_SUCCESSFUL: String = "SUCCESSFUL"
    }
}
