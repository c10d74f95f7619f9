/*
 * Holds the outcome of one timer operation: either the TimerChangedEvent it produced, or the
 * Throwable that failed it together with the message and status code that RetrofitUtil extracts
 * from it.
 */
package com.welvofen.privirel.ng.model.program;

import privirel.RetrofitUtil;

public class TimerOperationResult {

    public final TimerChangedEvent event;
    private final Throwable error;
    private final String errorMessage;
    /**
     * -1 for successful results, which carry no status code.
     */
    private final int statusCode;

    private TimerOperationResult(Throwable error) {
        this.event = null;
        this.error = error;
        this.errorMessage = RetrofitUtil.getErrorMessage(error);
        this.statusCode = RetrofitUtil.getStatusCode(error);
    }

    private TimerOperationResult(TimerChangedEvent event) {
        this.event = event;
        this.error = null;
        this.errorMessage = null;
        this.statusCode = -1;
    }

    static TimerOperationResult complete(TimerChangedEvent event) {
        return new TimerOperationResult(event);
    }

    static TimerOperationResult error(Throwable error) {
        return new TimerOperationResult(error);
    }

}
