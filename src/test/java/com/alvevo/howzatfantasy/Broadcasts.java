/*
 * Test helper: delivers a broadcast through the manifest's registration, as Android does, and
 * waits until every receiver that went async has been finished by its PostEventTask callback.
 */
package com.alvevo.howzatfantasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public final class Broadcasts {

    public static void deliver(Application app, Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            ShadowBroadcastReceiver receiver = shadowOf(wrapper.broadcastReceiver);
            if (!receiver.wentAsync()) continue;
            ShadowBroadcastPendingResult result = Shadow.extract(receiver.getOriginalPendingResult());
            idleUntil(result.getFuture()::isDone);
        }
    }

    // A post runs on a real thread; its callback runs when the main looper is idled.
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
