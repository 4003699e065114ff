/*
 * idleUntil gives background work up to 200 rounds of 25 ms, about five seconds, then fails the
 * test if the condition is still false.
 */
package com.melrenia.bizzaroheart.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until work done on other threads (uploads, the chat socket) has come back.
 */
class MainLooper {
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling runs whatever other threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
