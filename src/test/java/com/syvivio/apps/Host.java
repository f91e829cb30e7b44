/*
 * Stands in for the Android host under Robolectric. It runs started IntentServices synchronously,
 * calls a service's onHandleIntent directly, and pumps the main looper until a condition holds, so
 * that work posted there is delivered before callers check results.
 */
package com.syvivio.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host's part under Robolectric: runs each started service's intent and delivers what follows. */
final class Host {
    private Host() {}

    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // The queue is polled afresh after each service, so services started while an intent is
        // handled are run too; the loop ends only when none are queued.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // asSubclass throws ClassCastException if the started component is not an
            // IntentService.
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the intent to the service's onHandleIntent, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible;
        // invoke still dispatches to the subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the looper before testing the condition and sleeps 5 ms between passes;
        // false means the ten-second deadline passed first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }
}
