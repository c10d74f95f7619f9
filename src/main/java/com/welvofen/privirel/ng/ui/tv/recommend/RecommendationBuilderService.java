/*
 * Runs the daily recommendation refresh as a scheduled job: it subscribes to the update pipeline
 * and finishes the job when that pipeline ends.
 */
package com.welvofen.privirel.ng.ui.tv.recommend;

import android.app.job.JobParameters;
import android.app.job.JobService;

import io.reactivex.rxjava3.disposables.Disposable;

import privirel.model.Utility;

public class RecommendationBuilderService extends JobService {
    private final static String TAG = RecommendationBuilderService.class.getSimpleName();

    private Disposable disposable;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Utility.Log.d(TAG, "start recommendation update job");
        // On success the job finishes without a reschedule request. On error it finishes and asks
        // for a reschedule.
        disposable = RecommendationUtil.updateRecommendations(getApplicationContext()).subscribe(
                r -> jobFinished(params, false), e -> jobFinished(params, true));
        // Returning true keeps the job open until one of the callbacks calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
        return false;
    }
}
