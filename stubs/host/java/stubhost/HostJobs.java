package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the host's job scheduler running a job (Robolectric keeps the app's scheduled jobs, but never
 * runs them): run(id) does what the system does when a scheduled job is due. It checks what the system checks
 * (the job's service is declared in the manifest and guarded by BIND_JOB_SERVICE; a persisted job needs
 * RECEIVE_BOOT_COMPLETED), creates the service, calls onStartJob and lets the main looper run until the job
 * calls jobFinished, then destroys the service.
 */
public final class HostJobs {
    private HostJobs() {
    }

    /**
     * @param scheduledFrom the contexts the app may have scheduled it from (Robolectric keeps a scheduler per
     *                      context, a device one for all); none: the application
     * @return whether the job asked to be rescheduled (it failed)
     */
    @SuppressWarnings("unchecked")
    public static boolean run(int jobId, Context... scheduledFrom) throws ReflectiveOperationException,
            PackageManager.NameNotFoundException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        JobInfo job = null;
        for (Context context : scheduledFrom.length == 0 ? new Context[]{app} : scheduledFrom) {
            if (job == null) job = context.getSystemService(JobScheduler.class).getPendingJob(jobId);
        }
        if (job == null) throw new IllegalStateException("no job " + jobId + " is scheduled");
        ServiceInfo declared = app.getPackageManager().getServiceInfo(job.getService(), 0);
        if (!Manifest.permission.BIND_JOB_SERVICE.equals(declared.permission)) {
            throw new IllegalArgumentException(job.getService() + " is not guarded by BIND_JOB_SERVICE");
        }
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (job.isPersisted() && (requested == null
                || !Arrays.asList(requested).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED))) {
            throw new IllegalArgumentException("job " + jobId + " is persisted without RECEIVE_BOOT_COMPLETED");
        }
        ServiceController<? extends JobService> controller = Robolectric.buildService(
                (Class<? extends JobService>) Class.forName(job.getService().getClassName())).create();
        JobService service = controller.get();
        JobParameters params = new JobParameters(null, null, jobId, job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null);
        ShadowJobService shadow = shadowOf(service);
        boolean working = service.onStartJob(params);
        for (int i = 0; working && !shadow.getIsJobFinished() && i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (working && !shadow.getIsJobFinished()) {
            service.onStopJob(params);
            throw new IllegalStateException("job " + jobId + " did not finish");
        }
        controller.destroy();
        return shadow.getIsRescheduleNeeded();
    }
}
