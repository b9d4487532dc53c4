package com.pelridex.example;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the phone: delivers a ResultReceiver's results on the receiver's Handler, as Android
 * does, where Robolectric's own shadow calls onReceiveResult on the sending thread.
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
    @RealObject
    ResultReceiver receiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
