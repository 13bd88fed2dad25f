package com.velvivel.mdm.jobService;

import android.content.Intent;
import androidx.core.app.JobIntentService;

import com.velvivel.mdm.service.EnrollmentService;

import app.log.AppLogger;

/**
 * API 26+ counterpart of EnrollmentService: callers enqueue the same com.velvivel.mdm.* intents
 * under job id 927541 and the work is handed to EnrollmentService.processIntent.
 */
public class EnrollmentJobService extends JobIntentService {
    private static final String TAG = "EnrollmentJobService";
    public static final int JOB_ID = 927541;

    @Override
    protected void onHandleWork(Intent intent) {
        AppLogger.debug(TAG, "onHandleWork: " + intent.getAction());
        EnrollmentService.processIntent(intent);
    }
}
