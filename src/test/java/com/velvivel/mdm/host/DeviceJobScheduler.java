package com.velvivel.mdm.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's job scheduler: as Robolectric's, but it keeps the work enqueued for a job until the job takes it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    final Map<Integer, Deque<JobWorkItem>> work = new LinkedHashMap<>();

    @Implementation
    @Override
    public synchronized int enqueue(JobInfo job, JobWorkItem item) {
        work.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(item);
        return super.enqueue(job, item);
    }

    synchronized JobWorkItem dequeueWork(int jobId) {
        Deque<JobWorkItem> items = work.get(jobId);
        return items == null ? null : items.poll();
    }

    synchronized boolean hasWork(int jobId) {
        return work.containsKey(jobId) && !work.get(jobId).isEmpty();
    }
}
