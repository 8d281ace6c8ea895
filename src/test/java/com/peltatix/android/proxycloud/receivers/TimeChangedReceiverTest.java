package com.peltatix.android.proxycloud.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.util.DateFormatter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Checks that setting the wall clock back does not move the server time back with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeChangedReceiverTest {

    @Test
    public void clockSetBackKeepsServerTime() {
        Context context = RuntimeEnvironment.getApplication();
        // A drift is stored first, so the receiver has a value to keep or recompute.
        PreferenceStore.setDriftTime(context, 5000);
        long before = DateFormatter.getServerTime(context).getTime();

        // An hour passes on the monotonic clock while the wall clock stands still: the user set
        // the wall clock back by an hour. The server's time has still moved on by that hour.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The broadcast is only dispatched when the main looper runs. Without this, the receiver
        // has not run when after is read.
        ShadowLooper.idleMainLooper();

        long after = DateFormatter.getServerTime(context).getTime();
        // One second of slack. For example, if before is 10_000, after must lie within 3_610_000 ±
        // 1000.
        assertEquals(before + Duration.ofHours(1).toMillis(), after, 1000);
    }
}
