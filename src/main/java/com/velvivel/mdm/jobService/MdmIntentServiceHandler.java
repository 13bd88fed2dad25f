package com.velvivel.mdm.jobService;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.velvivel.mdm.service.MdmServiceHandler;

/**
 * From O on, the MDM service intents (sync, action results, END_SYNC) are enqueued here with job
 * id 927539 and handled like MdmServiceHandler does below O.
 */
public class MdmIntentServiceHandler extends JobIntentService {

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.d("MdmIntentServiceHandler", "onHandleWork: " + intent.getAction());
        MdmServiceHandler.processIntent(intent);
    }
}
