package com.velvivel.mdm.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A device's ResultReceiver: a result goes to the receiver's Handler (Robolectric's calls it on the sender's thread). */
@Implements(ResultReceiver.class)
public class DeviceResultReceiver {
    @RealObject
    private ResultReceiver realObject;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(ResultReceiver.class, realObject, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        Handler handler = ReflectionHelpers.getField(realObject, "mHandler");
        if (handler != null) {
            handler.post(receive);
        } else {
            receive.run();
        }
    }
}
