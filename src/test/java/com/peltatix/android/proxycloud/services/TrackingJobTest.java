/*
 * Robolectric tests for man-down GPS tracking. LocationService works on its own HandlerThread,
 * stores fixes as LocationContract rows and requests a location sync for each one.
 * LocationSyncAdapter posts unsynced rows, seconds apart, to /api/Tag/Submit on a MockWebServer,
 * and ReadingsFragment shows the last synced date and the warning countdown. setUp registers an
 * account, grants fine location, turns on man-down mode and location sync, installs the Play
 * services location shadow, and creates a LocationService whose binder is returned to anything
 * that binds it. Tests queue a start action, pass it in through deliver(), feed fixes to
 * onLocationChanged and advance the tracking looper's clock so storing and signal checks run.
 */
package com.peltatix.android.proxycloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.MainActivity;
import com.peltatix.android.proxycloud.data.LocationContract;
import com.peltatix.android.proxycloud.fragments.ReadingsFragment;
import com.peltatix.android.proxycloud.sync.LocationSyncAdapter;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.ShadowPlayServicesLocation;
import com.peltatix.android.proxycloud.util.DateFormatter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * GPS tracking in man-down mode: the tab's toggle, LocationService storing fixes, the location sync
 * and the man-down warning. Play services is the stand-in host; the fixes are handed to the
 * service's own listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class TrackingJobTest {

    /**
     * The location provider's authority, used both for the sync status and for the sync's provider
     * client.
     */
    private static final String AUTHORITY = "com.peltatix.android.proxycloud.location";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Account account = new Account("worker", "com.peltatix.proxycloud");
    private final MockWebServer server = new MockWebServer();
    /**
     * Created in setUp and destroyed in tearDown; deliver() and trackingLooper() use the service
     * it holds.
     */
    private ServiceController<LocationService> controller;

    @Before
    public void setUp() {
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // man-down mode with the licence's GPS flag, as a login with GPS leaves them
        prefs().edit().putBoolean("is_mandown_mode_key", true).putBoolean("location_sync_enabled_key", true).commit();
        ShadowPlayServicesLocation.install(app);
        controller = Robolectric.buildService(LocationService.class).create();
        // Binding LocationService returns this controller's binder, so the tab and deliver() reach
        // the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), controller.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.shutdown();
    }

    @Test
    public void trackingFromTheManDownTabStoresTwoFixesThatTheSyncPosts() throws Exception {
        // One answer for each of the two posts.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        // A 10-minute warning time, which the tab later shows as its countdown.
        prefs().edit().putInt("mandown_warn_key", 10).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReadingsFragment readings = (ReadingsFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReadingsFragment).findFirst().get();
        // The toggle is used only after the fragment's Play services client is connected.
        GoogleApiClient client = ReflectionHelpers.getField(readings, "googleApiClient");
        Await.until(client::isConnected);

        activity.findViewById(R.id.btn_tracking).performClick();
        // Play services' location-settings check answers that the settings are satisfied
        readings.onResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
        // The toggle queued the start action; deliver() runs it on the service.
        LocationService service = deliver(LocationService.ACTION_START_SERVICE);
        service.onLocationChanged(location(41.3851, 2.1734));
        // A minute on the tracking looper lets the service store the fix.
        shadowOf(trackingLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(1000); // the next fix is a second later on the wall clock too
        service.onLocationChanged(location(41.3879, 2.1699));
        shadowOf(trackingLooper()).idleFor(Duration.ofSeconds(60));
        // Two fixes give two rows, and each row asks for its own sync.
        assertEquals(2, count(null));
        assertEquals(2, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

        sync();
        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the next post, 3 s later
        RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/Tag/Submit", first.getPath());
        String body = first.getBody().readUtf8();
        // Coordinates go into the form body, and without a tag read no pointTag is sent.
        assertTrue(body, body.contains("lat=41.3851") && body.contains("lon=2.1734") && !body.contains("pointTag"));
        assertTrue(second.getBody().readUtf8().contains("lat=41.3879"));
        // Each post flags its row as synced.
        assertEquals(2, count("location_is_sync = 1"));
        // the tab shows the last synced location's date and the minutes left before the warning
        TextView lastRecord = activity.findViewById(R.id.last_record_textview);
        TextView warnTime = activity.findViewById(R.id.warn_time_textview);
        String countdown = "10 " + app.getString(R.string.minutes);
        // The tab refreshes asynchronously, so the test waits for the countdown text.
        Await.until(() -> warnTime.getText().toString().equals(countdown));
        assertEquals(countdown, warnTime.getText().toString());
        // Sorting by date descending puts the newest fix first, and its date is the one the tab
        // shows.
        try (Cursor last = resolver.query(LocationContract.contentUri, null, null, null, "location_date DESC")) {
            last.moveToFirst();
            assertEquals(DateFormatter.formatDateTime(last.getLong(last.getColumnIndex("location_date"))),
                    lastRecord.getText().toString());
        }

        activity.findViewById(R.id.btn_tracking).performClick();
        // The stop action makes the service stop itself.
        deliver(LocationService.ACTION_STOP_SERVICE);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void syncSkipsARowInTheSameSecondAndDeletesRowsOlderThanThreeDays() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        // Rounded down to a whole second, e.g. 1 234 567 ms becomes 1 234 000, so the +500 row
        // falls in the same second.
        long second = System.currentTimeMillis() / 1000 * 1000;
        // Four days old, so the sync deletes it without posting it.
        insert(second - TimeUnit.DAYS.toMillis(4), 0);
        insert(second, 0);
        insert(second + 500, 0);

        sync();
        // Six seconds is enough for every post the sync spaces out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        server.takeRequest(5, TimeUnit.SECONDS);
        // Only one post is made: the row in the same second is skipped.
        assertEquals(1, server.getRequestCount());
        // Two rows remain and both are flagged synced, the skipped one included, though only one
        // was posted.
        assertEquals(2, count("location_is_sync = 1"));
        assertEquals(2, count(null));
    }

    @Test
    public void noSignalPastTheWarningTimeShowsTheManDownWarning() throws Exception {
        prefs().edit().putInt("mandown_warn_key", 10).commit();
        // The last synced signal is 15 minutes old, past the 10-minute warning time.
        insert(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15), 1); // the last signal sent
        LocationService.start(app);
        deliver(LocationService.ACTION_START_SERVICE);

        // Five minutes on the tracking looper let the signal check run and post the warning.
        shadowOf(trackingLooper()).idleFor(Duration.ofMinutes(5));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = app.getString(R.string.signal_lost_notification_title);
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(notification -> title.equals(shadowOf(notification).getContentTitle())));
    }

    @Test
    public void changingTheFrequencyReschedulesTheService() throws Exception {
        LocationService.start(app);
        LocationService service = deliver(LocationService.ACTION_START_SERVICE);
        // The first fix is stored as the service starts, so one row exists before the change.
        service.onLocationChanged(location(41.3851, 2.1734));

        // 300 s between fixes: after 60 s there is still one row, and at 300 s (60 + 240) a second
        // one is stored.
        prefs().edit().putString("location_sync_frequency_key", "300").commit();
        LocationService.changeFrequency(app);
        deliver(LocationService.ACTION_CHANGE_FREQUENCY);
        assertEquals(1, count(null));
        shadowOf(trackingLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, count(null));
        shadowOf(trackingLooper()).idleFor(Duration.ofSeconds(240));
        assertEquals(2, count(null));
    }

    /**
     * Hands the service the last intent started with that action, as Android does, and lets its
     * thread do what that asks at once.
     */
    private LocationService deliver(String action) throws InterruptedException {
        Intent intent = null;
        // The loop keeps the last started intent with the action, so a repeated start or change
        // uses its newest intent.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (action.equals(started.getAction())) {
                intent = started;
            }
        }
        assertNotNull(action, intent);
        // startCommand with flags 0 and start id 1 delivers the intent as the system would.
        LocationService service = controller.withIntent(intent).startCommand(0, 1).get();
        // in the foreground once Play services has connected it
        Await.until(() -> shadowOf(service).getLastForegroundNotification() != null);
        // Idling runs the work the command queued on the tracking thread.
        shadowOf(trackingLooper()).idle();
        return service;
    }

    private void sync() {
        try (ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY)) {
            new LocationSyncAdapter(app).onPerformSync(account, new Bundle(), AUTHORITY, client, new SyncResult());
        }
    }

    /** The service's own thread, where it stores the fixes and checks the signal. */
    private Looper trackingLooper() {
        // The service's handlerThread field, whose looper the tests advance to make time pass for
        // the service.
        return ReflectionHelpers.<HandlerThread>getField(controller.get(), "handlerThread").getLooper();
    }

    private static Location location(double latitude, double longitude) {
        // A fix from the fused provider with only latitude and longitude set.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void insert(long date, int synced) {
        ContentValues values = new ContentValues();
        values.put("location_time_offset", 0);
        values.put("location_date", date);
        values.put("location_latitude", 41.3851);
        values.put("location_longitude", 2.1734);
        // 1 marks a row as already sent and 0 as waiting for the sync.
        values.put("location_is_sync", synced);
        resolver.insert(LocationContract.contentUri, values);
    }

    private int count(String selection) {
        // A null selection counts every location row.
        try (Cursor cursor = resolver.query(LocationContract.contentUri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
