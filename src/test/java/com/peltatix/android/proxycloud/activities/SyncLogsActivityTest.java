/*
 * Fills the tag provider with three reads and opens SyncLogsActivity, then checks that the list
 * shows them newest first with a state text drawn from their sync and response flags. It then runs
 * a tag sync by hand against a server that answers 500 and checks that the activity shows the
 * sync_offline toast. TagSyncService's binder is registered for the TAG_SYNC_INFO bind so that the
 * activity and the test reach the same service. Waits poll the main looper, because the loader and
 * the sync deliver on it from other threads.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.services.TagSyncService;
import com.peltatix.android.proxycloud.sync.SyncAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SyncLogsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsStoredReadsWithTheirStateAndTheSyncMessages() throws Exception {
        // The reads are 3000, 2000 and 1000 ms old, and the asserts expect newest first, so 04A2
        // lands in row 0 and 04A1 in row 2.
        insertTag("04A1", 3000L, true, true, "Gate 2");
        insertTag("FFFF", 2000L, true, false, null);
        insertTag("04A2", 1000L, false, true, null);

        // The system's part: a bind with TAG_SYNC_INFO reaches the tag sync service's own binder.
        Intent bind = new Intent("com.peltatix.android.proxycloud.TAG_SYNC_INFO").setClass(context, TagSyncService.class);
        TagSyncService service = Robolectric.buildService(TagSyncService.class, bind).create().get();
        // The binder is registered before the activity is built, so a bind made at start finds
        // this service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, TagSyncService.class), service.onBind(bind));

        SyncLogsActivity activity = Robolectric.buildActivity(SyncLogsActivity.class,
                new Intent(context, SyncLogsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.sync_logs_recyclerview);
        // The cursor loader reads on its own thread and delivers on the main one.
        for (int i = 0; i < 250 && list.getChildCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, list.getChildCount());
        // The unsynced read shows "Waiting to send". A synced read with no response shows "Unknown
        // point", and one with a response shows "Sent" and its point name. A null point name
        // leaves the third field empty, hence the trailing space.
        assertEquals("04A2 Waiting to send ", row(list, 0));
        assertEquals("FFFF Unknown point ", row(list, 1));
        assertEquals("04A1 Sent Gate 2", row(list, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        // A failed upload of the waiting read is told on the screen.
        MockWebServer server = new MockWebServer();
        // The single queued reply is a 500, so the upload of the waiting read fails.
        server.enqueue(new MockResponse().setResponseCode(500));
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(TagContract.contentUri);
        ((SyncAdapter.SyncBinder) service.onBind(bind)).getService()
                .onPerformSync(account, new Bundle(), TagContract.contentUri.getAuthority(), client, new SyncResult());
        // Waits until the upload has reached the server before polling for the toast; the request
        // itself is not checked.
        server.takeRequest(5, TimeUnit.SECONDS);
        // Uses the same polling bound as above, now until any toast has been shown.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.sync_offline), ShadowToast.getTextOfLatestToast());
        client.close();
        server.shutdown();
    }

    /**
     * Joins tag, state and answer texts with single spaces, so an empty answer still leaves a
     * trailing space in the string.
     */
    private String row(RecyclerView list, int position) {
        View item = list.getChildAt(position);
        return ((TextView) item.findViewById(R.id.tag_text)).getText() + " "
                + ((TextView) item.findViewById(R.id.state_text)).getText() + " "
                + ((TextView) item.findViewById(R.id.answer_text)).getText();
    }

    /**
     * Writes one read into the tag provider, with its date set millisAgo before now and a zero
     * time offset. The two flags select the state text the list shows.
     */
    private void insertTag(String number, long millisAgo, boolean synced, boolean exists, String pointName) {
        ContentValues values = new ContentValues();
        values.put("tag_number", number);
        values.put("tag_time_offset", 0);
        values.put("tag_date", System.currentTimeMillis() - millisAgo);
        values.put("tag_is_sync", synced);
        values.put("tag_response_exists", exists);
        values.put("tag_response_point_name", pointName);
        context.getContentResolver().insert(TagContract.contentUri, values);
    }
}
