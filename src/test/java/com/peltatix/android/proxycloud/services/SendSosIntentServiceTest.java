/*
 * Tests SendSosIntentService in three cases. The first is an SOS started by another app with
 * coordinates and a sensor name. The second is the app's own SOS without extras while a location
 * client connects. The third is its own SOS when no location client connects. Each case checks the
 * row the service writes under SosContract. The first case also checks notification 100, the sync
 * request for the SOS authority and, after running SosSyncAdapter, the form posted to /api/SOS.
 * Only that test starts the server; tearDown shuts it down after every test.
 */
package com.peltatix.android.proxycloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.peltatix.android.proxycloud.data.SosContract;
import com.peltatix.android.proxycloud.sync.SosSyncAdapter;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.ShadowPlayServicesLocation;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SendSosIntentServiceTest {

    /**
     * The same authority is used both to look up the sync status and to acquire the provider
     * client for the sync run.
     */
    private static final String AUTHORITY = "com.peltatix.android.proxycloud.sos";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void alertDeviceSosIsStoredNotifiedAndPosted() throws Exception {
        // The single 200 response is queued before start and answers the one SOS post.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        Bundle userData = new Bundle();
        userData.putString("userImei", "imei-7");
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, "secret", userData);
        accountManager.setAuthToken(account, "Normal access", "token-7");

        // The alert-device app starts the exported service by its component.
        ComponentName component = new ComponentName(context, SendSosIntentService.class);
        // The service must be exported in the manifest, or another app could not start it by its
        // component.
        assertTrue(context.getPackageManager().getServiceInfo(component, 0).exported);
        Intent intent = new Intent().setComponent(component)
                .putExtra("EXTRA_PROXYALERT", true)
                .putExtra("EXTRA_LATITUDE", 45.5)
                .putExtra("EXTRA_LONGITUDE", -73.25)
                .putExtra("EXTRA_SENSOR_NAME", "Pendant 2");
        SendSosIntentService service = Robolectric.buildIntentService(SendSosIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        // onDestroy is called right after the work, in the order an IntentService would follow.
        service.onDestroy();

        try (Cursor cursor = context.getContentResolver().query(SosContract.contentUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // A delta of 0 requires the latitude to be stored exactly as it was sent.
            assertEquals(45.5, cursor.getDouble(cursor.getColumnIndexOrThrow("sos_latitude")), 0);
            assertEquals("Pendant 2", cursor.getString(cursor.getColumnIndexOrThrow("sos_sensor")));
        }
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertNotNull(notification);
        assertEquals("SOS", shadowOf(notification).getContentTitle().toString());
        // The test requires at least one sync request for the SOS authority, not an exact count.
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0);

        ContentResolver resolver = context.getContentResolver();
        // Closing the ContentProviderClient through try-with-resources releases it once the sync
        // run ends.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY)) {
            new SosSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY, client, new SyncResult());
        }

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/api/SOS", request.getPath());
        Map<String, String> form = new HashMap<>();
        // Each pair is split only at its first "=", and the value is then URL-decoded. For
        // example, "lat=45.5&lon=-73.25" gives lat "45.5" and lon "-73.25".
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        // The double extras must arrive as their plain decimal text, so 45.5 is posted as "45.5".
        assertEquals("45.5", form.get("lat"));
        assertEquals("-73.25", form.get("lon"));
        assertEquals("Pendant 2", form.get("customSOS"));
        assertEquals("token-7", form.get("licence"));
        assertEquals("imei-7", form.get("imei"));
        assertEquals("ProxyCloud:1", form.get("version"));
    }

    /** As the IntentService does: onHandleIntent on its worker thread, while the main looper runs. */
    private static void handle(SendSosIntentService service, Intent intent) throws InterruptedException {
        // The handler runs on its own thread so the test thread stays free. Await.until polls
        // until that thread ends.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        Await.until(() -> !worker.isAlive());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void ownSosWithoutExtrasIsStoredOnceTheClientConnectsBeforeTheServiceEnds() throws Exception {
        ShadowPlayServicesLocation.install(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(context, SendSosIntentService.class);
        SendSosIntentService service = Robolectric.buildIntentService(SendSosIntentService.class, intent).create().get();
        handle(service, intent);
        try (Cursor cursor = context.getContentResolver().query(SosContract.contentUri, null, null, null, null)) {
            // The row already exists before onDestroy, and the second count shows that onDestroy
            // does not add another one.
            assertEquals(1, cursor.getCount());
        }
        service.onDestroy();
        try (Cursor cursor = context.getContentResolver().query(SosContract.contentUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void ownSosIsStoredWithoutCoordinatesWhenNoLocationClientConnects() throws Exception {
        // The extras bundle is empty and has no EXTRA_PROXYALERT, so this is the app's own SOS.
        Intent intent = new Intent(context, SendSosIntentService.class).putExtras(new Bundle());
        SendSosIntentService service = Robolectric.buildIntentService(SendSosIntentService.class, intent).create().get();
        handle(service, intent);
        service.onDestroy();
        // The connection failure is reported only after the service is destroyed. The row must
        // still exist, with null coordinates and its sync flag at 0.
        service.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_INVALID));

        try (Cursor cursor = context.getContentResolver().query(SosContract.contentUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow("sos_latitude")));
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow("sos_longitude")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("sos_is_sync")));
        }
    }
}
