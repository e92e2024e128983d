/*
 * Schedules one-shot JobScheduler jobs that call back into an OnBaseService for ping, timeout and
 * timeout-warning events. schedule stores the service in a static weak reference and submits a job
 * whose id is the event's value. onStartJob later reads that job id and calls the matching handler
 * on the service if the service is still reachable. cancel removes a pending job by the same id,
 * and scheduling an event again replaces its pending job because the id is reused.
 */
package com.dalmetec.android.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.lang.ref.WeakReference;

public class OnBaseScheduledService extends JobService {

    /**
     * Each event's integer value is used directly as its JobScheduler job id, so the values must
     * stay distinct or one event's job would replace or cancel another's.
     */
    public enum ScheduledEvent {
        PING(0), TIMEOUT(1), TIMEOUT_WARNNG(2);

        private int _value;

        ScheduledEvent(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Shared between schedule and onStartJob, and overwritten by every schedule call whatever the
     * event; being weak, it does not keep the service alive after the system releases it.
     */
    private static WeakReference<OnBaseService> service;

    /**
     *  Schedules a one off event for this JobService
     * @param service This is the OnBaseService for connection to application context and resources
     * @param event This is the event to schedule
     * @param millisFromNow This is the time in milliseconds from now to schedule the job for
     */
    public static void schedule(OnBaseService service, ScheduledEvent event, long millisFromNow) {
        OnBaseScheduledService.service = new WeakReference<>(service);

        ComponentName serviceComponent = new ComponentName(service, OnBaseScheduledService.class);
        // Equal minimum latency and override deadline make the job run at about millisFromNow,
        // e.g. 30000 runs it roughly 30 seconds later.
        JobInfo.Builder builder = new JobInfo.Builder(event.getValue(), serviceComponent)
                .setMinimumLatency(millisFromNow)
                .setOverrideDeadline(millisFromNow);

        JobScheduler jobScheduler = (JobScheduler) service.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void cancel(Context context, ScheduledEvent event) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(event.getValue());
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();

        // If schedule never ran in this process or the service has been collected, the job is
        // dropped without calling any handler.
        if(service != null && service.get() != null) {
            if (jobId == ScheduledEvent.PING.getValue()) {
                service.get().handlePing();
            } else if (jobId == ScheduledEvent.TIMEOUT.getValue()) {
                service.get().handleTimeout();
            } else if (jobId == ScheduledEvent.TIMEOUT_WARNNG.getValue()) {
                service.get().handleTimeoutWarning();
            }

            // Returning false tells JobScheduler the work is finished, since the handler has
            // already run synchronously.
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
