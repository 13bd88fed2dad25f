package com.velvivel.mdm.jobService;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.velvivel.mdm.service.PolicycomplianceHandler;

/**
 * From O on, compliance intents are enqueued here with job id 927540 and handled like
 * PolicycomplianceHandler does below O.
 */
public class PolicyComplianceJobHandler extends JobIntentService {

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.d("PolicyComplianceJob", "onHandleWork: " + intent.getAction());
        PolicycomplianceHandler.processIntent(intent);
    }
}
