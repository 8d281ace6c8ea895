/*
 * Drives IncidentSyncAdapter against a MockWebServer whose dispatcher answers the incident type
 * GET with two types, and gives every other request the status in submitCode. Each test stores
 * types or reports through the provider, runs performSync, picks its request out by path prefix
 * and polls the provider with await until the row state is reached. performSync, takeRequest and
 * await are static so other tests can reuse them. performSync looks up the first account of the
 * app's type, so setUp must have added one.
 */
package com.peltatix.android.proxycloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.peltatix.android.proxycloud.data.IncidentReportContract;
import com.peltatix.android.proxycloud.data.IncidentTypeContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class IncidentSyncAdapterTest {

    public static final String AUTHORITY = "com.peltatix.android.proxycloud.incident";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final MockWebServer server = new MockWebServer();
    /**
     * Status given to every request except the type list; a test changes it before performSync,
     * and dispatch reads it on the server's thread.
     */
    private int submitCode = 200;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // A dispatcher rather than a queue lets any number of requests, in any order, get an
        // answer. The prefix keeps its "?" so "/api/Incidents/Submit" falls through to the status
        // branch.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/api/Incidents?")) {
                    return new MockResponse().setBody("[{\"Group\":\"Building\",\"Name\":\"Broken door\",\"Tag\":\"0x0A\"},"
                            + "{\"Group\":\"Building\",\"Name\":\"Leak\",\"Tag\":\"0x0B\"}]");
                }
                return new MockResponse().setResponseCode(submitCode);
            }
        });
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());

        account = new Account("guard", "com.peltatix.proxycloud");
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        // Expected back as the imei query parameter on the type download.
        manager.setUserData(account, "userImei", "356938035643809");
        // The "Normal access" token is sent as licence on the download and in the submit body.
        manager.setAuthToken(account, "Normal access", "LIC-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadReplacesIncidentTypes() throws Exception {
        // Sorted by incident_key, this old row would come first in incidentTypes(), so the
        // expected string shows that the download replaced it.
        ContentValues old = new ContentValues();
        old.put("incident_name", "Old type");
        old.put("incident_group", "Old");
        old.put("incident_key", "0x01");
        resolver.insert(IncidentTypeContract.contentUri, old);

        performSync(context);

        // takeRequest discards any submit requests that come before the download.
        RecordedRequest request = takeRequest("/api/Incidents?");
        assertEquals("LIC-1", request.getRequestUrl().queryParameter("licence"));
        assertEquals("356938035643809", request.getRequestUrl().queryParameter("imei"));
        // Each type is written as name/group/key and the types are ordered by key, so 0x0A comes
        // before 0x0B.
        await(() -> "Broken door/Building/0x0A;Leak/Building/0x0B;".equals(incidentTypes()));
    }

    @Test
    public void unsyncedReportIsPostedWithItsType() throws Exception {
        // The report's type 0x0A and employee E-7 are expected in the submit body as pointTag and
        // employeeTag.
        long id = insertReport();

        performSync(context);

        String body = takeRequest("/api/Incidents/Submit").getBody().readUtf8();
        assertTrue(body, body.contains("licence=LIC-1"));
        assertTrue(body, body.contains("pointTag=0x0A"));
        assertTrue(body, body.contains("employeeTag=E-7"));
        // The body is form-encoded, so the version value is compared in its URL-encoded form.
        assertTrue(body, body.contains("version=ProxyCloud%3A1"));
        // The report is only marked synced once the 200 reply has been handled off the calling
        // thread.
        await(() -> isSync(id) == 1);
    }

    @Test
    public void reportWhoseUploadHasNotRunStaysUnsynced() throws Exception {
        // The test expects exactly one of two reports to be marked, so it checks the sum and not
        // which report was sent.
        long first = insertReport();
        long second = insertReport();

        performSync(context);

        // The second upload waits 3 s on the main looper, which a stopped process never runs.
        takeRequest("/api/Incidents/Submit");
        await(() -> isSync(first) + isSync(second) == 1);
    }

    @Test
    public void failedPostLeavesReportUnsynced() throws Exception {
        // Set before the sync so that dispatch answers the submit with 500.
        submitCode = 500;
        long id = insertReport();

        performSync(context);

        takeRequest("/api/Incidents/Submit");
        await(() -> isSync(id) == 0);
    }

    /** Runs the incident sync adapter as the sync framework would, on the test's account. */
    public static void performSync(Context context) {
        // [0] throws if no account of this type has been added.
        Account account = AccountManager.get(context).getAccountsByType("com.peltatix.proxycloud")[0];
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        // Runs onPerformSync directly on the calling thread; replies arrive later on other
        // threads.
        new IncidentSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY, client, new SyncResult());
        client.close();
    }

    /** Takes recorded requests until one whose path starts with the prefix. */
    public static RecordedRequest takeRequest(MockWebServer server, String pathPrefix) throws InterruptedException {
        // Each wait lasts up to 5 s and a null ends the loop; the requests skipped here are used
        // up and can't be taken by a later call.
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().startsWith(pathPrefix)) return r;
        }
        throw new AssertionError("no request to " + pathPrefix);
    }

    /** Retrofit answers on its own threads: waits, running the main looper, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give about 5 s, plus the time spent idling the looper.
        for (int i = 0; i < 250; i++) {
            // Posted main-thread callbacks run before each check, so work they finish is seen in
            // the same round.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    private RecordedRequest takeRequest(String pathPrefix) throws InterruptedException {
        return takeRequest(server, pathPrefix);
    }

    private long insertReport() {
        ContentValues report = new ContentValues();
        report.put("incident_report_type", "0x0A");
        report.put("incident_report_alter_text", "Broken door");
        report.put("incident_report_time_offset", 0L);
        report.put("incident_report_active_employee", "E-7");
        report.put("incident_report_date", System.currentTimeMillis());
        // insert returns the new row's URI, and its last segment is the id, e.g. a URI ending in
        // /5 gives 5.
        return Long.parseLong(resolver.insert(IncidentReportContract.contentUri, report).getLastPathSegment());
    }

    private int isSync(long id) {
        try (Cursor c = resolver.query(IncidentReportContract.buildUriWithId(id),
                new String[]{"incident_report_is_sync"}, null, null, null)) {
            // moveToFirst is not checked, so a missing row makes getInt throw.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private String incidentTypes() {
        StringBuilder types = new StringBuilder();
        try (Cursor c = resolver.query(IncidentTypeContract.contentUri,
                new String[]{"incident_name", "incident_group", "incident_key"}, null, null, "incident_key")) {
            while (c.moveToNext()) {
                types.append(c.getString(0)).append('/').append(c.getString(1)).append('/').append(c.getString(2)).append(';');
            }
        }
        return types.toString();
    }
}
