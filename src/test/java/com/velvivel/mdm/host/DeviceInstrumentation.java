package com.velvivel.mdm.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/** The device's activity start: the intent is parcelled when it is sent, as the system does (extras are copies). */
@Implements(Instrumentation.class)
public class DeviceInstrumentation extends ShadowInstrumentation {
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return super.execStartActivity(who, contextThread, token, target, Intent.CREATOR.createFromParcel(parcel),
                    requestCode, options);
        } finally {
            parcel.recycle();
        }
    }
}
