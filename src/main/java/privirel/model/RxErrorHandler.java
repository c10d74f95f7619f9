package privirel.model;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.IOException;

/**
 * Consumes Rx errors and makes the app crash for programming errors.
 */
public class RxErrorHandler implements Consumer<Throwable> {
	private static final String TAG = "RxErrorHandler";


	/**
	 * Logs every error first, then unwraps UndeliverableException once. IO and interrupt errors
	 * are dropped. Null-pointer, illegal-argument and illegal-state errors go to the thread's
	 * uncaught handler. Anything else is only logged.
	 */
	@Override
	public void accept(Throwable throwable) throws Exception {
		Utility.Log.e(TAG, "Unhandled Rx error", throwable);
		// Undeliverable errors wrap the actual cause
		if (throwable instanceof UndeliverableException) {
			// A null cause matches no branch below, so nothing more happens.
			throwable = throwable.getCause();
		}
		// IO errors are ignored
		if (throwable instanceof IOException) {
			return;
		}
		// Interrupted threads are ignored
		if (throwable instanceof InterruptedException) {
			return;
		}
		if (throwable instanceof NullPointerException || throwable instanceof IllegalArgumentException) {
			// Pass to the thread's uncaught exception handler
			Thread thread = Thread.currentThread();
			thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
		}
		else if (throwable instanceof IllegalStateException) {
			// Pass to the thread's uncaught exception handler
			Thread thread = Thread.currentThread();
			thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
		}
	}

}
