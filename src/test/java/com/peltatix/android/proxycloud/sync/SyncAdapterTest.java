/*
 * Tests SyncAdapter's tag upload. Each test inserts TagContract rows, queues the server reply and
 * runs onPerformSync through the tag authority. It then checks the POST body and what the reply
 * writes back to the tag, activity and tour location tables. setUp starts the server and sets the
 * base URL property, then adds an account with a licence token and an IMEI before the adapter is
 * built. Replies are written back on the request's thread, so awaitTag polls the provider for up
 * to 5 s instead of reading once.
 */
package com.peltatix.android.proxycloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.peltatix.android.proxycloud.data.ShiftTourLocationContract;
import com.peltatix.android.proxycloud.data.TagActivityContract;
import com.peltatix.android.proxycloud.data.TagContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private static final String AUTHORITY = "com.peltatix.android.proxycloud.tag";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final MockWebServer server = new MockWebServer();
    /**
     * The same Account is added in setUp and passed to every sync.
     */
    private final Account account = new Account("worker", "com.peltatix.proxycloud");
    /**
     * Built fresh in setUp; failedPostLeavesTheTagUnsynced sets its listener before syncing.
     */
    private SyncAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setAuthToken(account, "Normal access", "licence-key");
        accountManager.setUserData(account, "userImei", "imei-1");
        adapter = new SyncAdapter(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void unsyncedTagIsPostedAndTheAnswerStored() throws Exception {
        // A point that exists, with one activity (a frequency and one state) and a two-item tour;
        // the expected rows below come from this reply.
        server.enqueue(new MockResponse().setBody("{\"Exists\":true,\"IsPoint\":true,"
                + "\"PointName\":\"Gate 3\",\"PointRemark\":\"Check the lock\",\"ContractName\":\"Harbour\","
                + "\"TourName\":\"Night\",\"ContractGuid\":\"g-1\",\"Activities\":[{\"Id\":7,\"Name\":\"Extinguisher\","
                + "\"Frequency\":{\"FrequencyId\":3,\"FrequencyName\":\"Weekly\",\"Checks\":2,\"Days\":7},"
                + "\"States\":[{\"Id\":1,\"Name\":\"Pressure low\"}]}],"
                + "\"Tour\":{\"ContractName\":\"Harbour\",\"TourName\":\"Night\",\"Items\":["
                + "{\"Tag\":\"04A1\",\"Name\":\"Gate 2\"},{\"Tag\":\"04A2\",\"Name\":\"Gate 3\",\"Remark\":\"Check the lock\"}]}}"));
        // The tag number matches the tour's second item, Gate 3.
        long id = insertTag("04A2");

        sync();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // getPath includes any query string, so equality also shows that the fields travel in the
        // form body.
        assertEquals("/api/Tag/Submit", request.getPath());
        String body = request.getBody().readUtf8();
        // Fields from insertTag (number, employee E-9, contract C-1) and the account's auth token
        // as licence.
        assertTrue(body, body.contains("pointTag=04A2") && body.contains("employeeTag=E-9")
                && body.contains("contractTag=C-1") && body.contains("licence=licence-key"));
        // Waits for the reply to fill the point name, then reads the name, the remark and the sync
        // flag in that order.
        String[] row = awaitTag(id, "tag_response_point_name IS NOT NULL",
                "tag_response_point_name", "tag_response_point_remark", "tag_is_sync");
        assertEquals("Gate 3", row[0]);
        assertEquals("Check the lock", row[1]);
        assertEquals("1", row[2]);
        // Each state is stored with "Checked":false added, although the reply had no such field.
        assertEquals("7|Extinguisher|3|Weekly|2|7|[{\"Id\":1,\"Name\":\"Pressure low\",\"Checked\":false}]",
                rows(TagActivityContract.contentUri, "activity_id", "activity_name", "activity_frequency_id",
                        "activity_frequency_name", "activity_frequency_checks", "activity_frequency_days",
                        "activity_states"));
        // One row per tour item, in reply order: the item with no Remark reads back as null, and
        // only the first item has is_first 1.
        assertEquals("04A1|Gate 2|null|Harbour|Night|1\n04A2|Gate 3|Check the lock|Harbour|Night|0",
                rows(ShiftTourLocationContract.contentUri, "tour_location_tag", "tour_location_name",
                        "tour_location_remark", "tour_location_contract", "tour_location_tour",
                        "tour_location_is_first"));
    }

    @Test
    public void unknownPointIsMarkedAndActivitiesKept() throws Exception {
        // An activity stored before the sync; the test expects a reply with Exists false to leave
        // it in place.
        ContentValues activity = new ContentValues();
        activity.put("activity_id", 5);
        activity.put("activity_name", "Lights");
        resolver.insert(TagActivityContract.contentUri, activity);
        server.enqueue(new MockResponse().setBody("{\"Exists\":false}"));
        long id = insertTag("FFFF");

        sync();

        // The tag is still marked synced when the server says the point does not exist.
        String[] row = awaitTag(id, "tag_response_exists = 0", "tag_is_sync");
        assertEquals("1", row[0]);
        assertEquals("5|Lights", rows(TagActivityContract.contentUri, "activity_id", "activity_name"));
    }

    @Test
    public void failedPostLeavesTheTagUnsynced() throws Exception {
        // The listener may be called on the request's thread, so the message is held in an
        // AtomicReference.
        AtomicReference<String> message = new AtomicReference<>();
        adapter.setListener(message::set);
        server.enqueue(new MockResponse().setResponseCode(500));
        long id = insertTag("04A2");

        sync();

        server.takeRequest(5, TimeUnit.SECONDS);
        // The answer is handled on the request's thread: wait until it has been told.
        for (int i = 0; i < 250 && message.get() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("offline", message.get());
        awaitTag(id, "tag_is_sync = 0");
    }

    @Test
    public void tagWhoseUploadHasNotRunStaysUnsynced() throws Exception {
        // Only one reply is queued, matching the one request the test expects.
        server.enqueue(new MockResponse().setBody("{\"Exists\":false}"));
        long first = insertTag("04A1");
        long second = insertTag("04A2");

        sync();

        // The other upload waits 3 s on the main looper, which a stopped process never runs.
        long sent = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("pointTag=04A1") ? first : second;
        awaitTag(sent, "tag_is_sync = 1");
        // first + second − sent is the other id: with ids 1 and 2 and sent 2, this gives 1.
        awaitTag(first + second - sent, "tag_is_sync = 0");
    }

    private long insertTag(String number) {
        ContentValues values = new ContentValues();
        values.put("tag_number", number);
        values.put("tag_active_employee", "E-9");
        values.put("tag_active_service_contract", "C-1");
        values.put("tag_latitude", 48.1);
        values.put("tag_longitude", 17.1);
        values.put("tag_time_offset", 0);
        values.put("tag_date", System.currentTimeMillis());
        Uri uri = resolver.insert(TagContract.contentUri, values);
        // The last path segment of the inserted URI is the new row id.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private void sync() {
        // Not in try-with-resources, so an exception in onPerformSync leaves the client open.
        ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY);
        adapter.onPerformSync(account, new Bundle(), AUTHORITY, client, new SyncResult());
        client.close();
    }

    /**
     * The answer is written back on the request's thread: waits until the row matches.
     */
    private String[] awaitTag(long id, String selection, String... columns) throws Exception {
        // Gives up after 5 s with an AssertionError naming the id and selection.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // With no columns, a null projection is used and an empty array is returned; callers
            // then only need the match itself. The selection narrows the single-row id URI.
            try (Cursor cursor = resolver.query(TagContract.buildUriWithId(id), columns.length == 0 ? null : columns,
                    selection, null, null)) {
                if (cursor.moveToFirst()) {
                    String[] values = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        values[i] = cursor.getString(i);
                    }
                    return values;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("tag " + id + " never matched " + selection);
    }

    /**
     * Joins each row's columns with '|' and the rows with '\n', ordered by _id. A null column
     * comes out as "null", as in "04A1|Gate 2|null|Harbour|Night|1".
     */
    private String rows(Uri uri, String... columns) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, columns, null, null, "_id")) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // A newline is written before each row's first column except on the first row,
                    // so there is no leading or trailing newline.
                    text.append(i == 0 ? (cursor.isFirst() ? "" : "\n") : "|").append(cursor.getString(i));
                }
            }
        }
        return text.toString();
    }
}
