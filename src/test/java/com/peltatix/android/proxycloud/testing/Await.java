package com.peltatix.android.proxycloud.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets OkHttp's and the loaders' threads run while the main looper (callbacks, layout passes) is
 * idled, until the condition holds or ten seconds have passed (a busy machine is slow).
 */
public final class Await {
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep plus 20 ms of looper time take about 10 s. When time runs
        // out it returns without failing, so the caller has to assert the condition itself.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
