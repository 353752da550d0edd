/*
 * Schedules a persisted periodic JobScheduler job that runs a SyncTask on each start and reports
 * completion when the task ends. scheduleJob registers the job; the system then starts it about
 * every 15 minutes whenever any network is available.
 */
package fr.syvirio.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class SyncJob extends JobService {
    public static boolean IS_RUNNING = false;

    public static boolean scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, SyncJob.class);
        // Job id 0, so scheduling again replaces the earlier job. 15 minutes is the platform's
        // minimum period, and persisting across reboots needs the RECEIVE_BOOT_COMPLETED
        // permission.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setPeriodic(15 * 60 * 1000);
        builder.setBackoffCriteria(15 * 60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // Below Android M nothing is scheduled and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            int resultCode = jobScheduler.schedule(builder.build());
            return resultCode == JobScheduler.RESULT_SUCCESS;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The sync itself runs in SyncTask, not within this call. The job, with its wake lock, is
        // kept until the sync ends, and the periodic job needs no reschedule.
        new SyncTask("SyncJob") {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                jobFinished(params, false);
            }
        }.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to retry the stopped job with the backoff set in
        // scheduleJob.
        IS_RUNNING = false;
        return true;
    }
}
