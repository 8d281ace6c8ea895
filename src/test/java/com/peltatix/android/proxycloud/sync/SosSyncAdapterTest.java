/*
 * Stores SOS rows, runs SosSyncAdapter once against a MockWebServer, then reads the SyncResult
 * stats it filled and the number of rows still at sos_is_sync 0. The stats are written on OkHttp's
 * thread after onPerformSync has returned, so each test polls them before asserting. sync starts
 * the server and adds the account, so each test calls it only once.
 */
package com.peltatix.android.proxycloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.peltatix.android.proxycloud.data.SosContract;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SosSyncAdapterTest {

    private static final String AUTHORITY = "com.peltatix.android.proxycloud.sos";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void failedPostLeavesTheRowUnsynced() throws Exception {
        // One row answered 500: the test expects it counted as skipped and left unsynced.
        SyncResult syncResult = sync(1, new MockResponse().setResponseCode(500));

        // The reply is handled on OkHttp's thread: wait until it has been counted.
        for (int i = 0; i < 50 && syncResult.stats.numSkippedEntries == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, syncResult.stats.numSkippedEntries);
        assertEquals(1, unsynced());
    }

    @Test
    public void rowWhoseSendHasNotRunStaysUnsynced() throws Exception {
        // Two rows and one empty 200 reply: one row should be sent and marked, and the other left
        // unsynced.
        SyncResult syncResult = sync(2, new MockResponse());

        // The second send waits 3 s on the main looper, which a stopped process never runs.
        for (int i = 0; i < 50 && syncResult.stats.numUpdates == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, unsynced());
    }

    /** Stores that many SOS rows, runs the sync with the first answer and waits for its request. */
    private SyncResult sync(int rows, MockResponse answer) throws Exception {
        server.enqueue(answer);
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        // Only the account is added here, with no auth token or user data.
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < rows; i++) {
            ContentValues cv = new ContentValues();
            cv.put("sos_time_offset", 0);
            cv.put("sos_date", System.currentTimeMillis());
            resolver.insert(SosContract.contentUri, cv);
        }

        SyncResult syncResult = new SyncResult();
        try (ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY)) {
            new SosSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY, client, syncResult);
        }
        // Fails on a 5 s timeout and takes the single queued exchange, so the test knows the first
        // send reached the server.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        return syncResult;
    }

    private int unsynced() {
        // Counts rows with sos_is_sync 0, passed as a selection argument; no projection is needed
        // for getCount.
        try (Cursor cursor = context.getContentResolver().query(SosContract.contentUri, null, "sos_is_sync = ?", new String[]{"0"}, null)) {
            return cursor.getCount();
        }
    }
}
