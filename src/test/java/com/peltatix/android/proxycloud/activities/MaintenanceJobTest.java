/*
 * Follows a maintenance job from a point's activity list to the server. MaintenanceActivity lists
 * the activities stored for the point, and a click opens MaintenanceQuizActivity for that
 * activity's states. The quiz can take a note and a photo from NoteActivity, and its result is
 * stored as an activity report that ActivitySyncAdapter posts to a MockWebServer. The activities
 * are built one by one, so each result is handed back by hand with receiveResult, using the intent
 * that started it. Tests that upload start the server and set the API URL property themselves, and
 * tearDown shuts the server down and clears the property.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.ActivityReportContract;
import com.peltatix.android.proxycloud.data.TagActivityContract;
import com.peltatix.android.proxycloud.sync.ActivitySyncAdapter;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;

import java.net.URLDecoder;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class MaintenanceJobTest {

    /**
     * Authority of the activity report provider, which is also the authority ActivitySyncAdapter
     * is run for.
     */
    private static final String AUTHORITY = ActivityReportContract.baseUri.getAuthority();

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Cleared so that a later test does not send to a server that has already shut down.
        System.clearProperty("proxycloud.api.url");
    }

    /**
     * A RecyclerView binds no rows until it is laid out; measure(0, 0) passes an unspecified size,
     * and the 2000-pixel height gives room for these short lists.
     */
    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Frequency 4, named Weekly, with one check every 7 days, is the same for each activity; only
     * the id, the name and the states JSON differ.
     */
    private static void putActivity(ContentResolver resolver, int id, String name, String states) {
        // As the tag sync stores a point's activities (SyncAdapter.syncActivities).
        ContentValues cv = new ContentValues();
        cv.put("activity_id", id);
        cv.put("activity_name", name);
        cv.put("activity_frequency_id", 4);
        cv.put("activity_frequency_name", "Weekly");
        cv.put("activity_frequency_checks", 1);
        cv.put("activity_frequency_days", 7);
        cv.put("activity_states", states);
        resolver.insert(TagActivityContract.contentUri, cv);
    }

    @Test
    public void quizRowsShowTheirOwnStateAfterScrolling() {
        // Forty unchecked states, named State 1 to State 40, each given as Id, Name and Checked.
        StringBuilder states = new StringBuilder("[");
        for (int id = 1; id <= 40; id++) {
            states.append(id > 1 ? "," : "").append("{\"Id\":").append(id).append(",\"Name\":\"State ").append(id).append("\",\"Checked\":false}");
        }
        Intent start = new Intent(context, MaintenanceQuizActivity.class)
                .putExtra("extra_activity_id", 21)
                .putExtra("extra_activity_name", "Filter check")
                .putExtra("extra_activity_states", states.append("]").toString());
        MaintenanceQuizActivity quiz = Robolectric.buildActivity(MaintenanceQuizActivity.class, start).setup().get();
        RecyclerView list = quiz.findViewById(R.id.states_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 600);
        // Only the rows laid out within 600 pixels are ticked; their count is the first position
        // that must stay unchecked.
        int ticked = list.getChildCount();
        for (int i = 0; i < ticked; i++) {
            list.getChildAt(i).findViewById(R.id.checkbox).performClick();
        }

        // Scrolls far past the end, so the rows on screen are bound to later positions.
        list.scrollBy(0, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean checked = ((android.widget.CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            // Each row must read checked exactly when its adapter position was ticked. A reused
            // view that kept its old checkbox state fails here, with the row's title as the
            // message.
            assertEquals(text(row, R.id.title), list.getChildAdapterPosition(row) < ticked, checked);
        }
    }

    @Test
    public void quizOfAnActivityWithoutStatesOpensEmpty() {
        Intent start = new Intent(context, MaintenanceQuizActivity.class)
                .putExtra("extra_activity_id", 23)
                .putExtra("extra_activity_name", "Visual check")
                .putExtra("extra_activity_states", "");
        MaintenanceQuizActivity quiz = Robolectric.buildActivity(MaintenanceQuizActivity.class, start).setup().get();
        // An empty states string gives no rows at all, not even the prepended Correct entry.
        assertEquals(0, laidOut(quiz, R.id.states_recyclerview).getChildCount());
    }

    @Test
    public void quizResultIsStoredAndPostedToMaintenancesSubmit() throws Exception {
        // One empty 200 answer is queued for the single submit request.
        server.enqueue(new MockResponse());
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountManager.get(context).setAuthToken(account, "Normal access", "LICENCE-TOKEN");
        // Two activities belong to the point; the list below shows both, with Filter check first.
        putActivity(resolver, 21, "Filter check", "[{\"Id\":5,\"Name\":\"Dirty\",\"Checked\":false},"
                + "{\"Id\":6,\"Name\":\"Torn\",\"Checked\":false},{\"Id\":7,\"Name\":\"Missing\",\"Checked\":false}]");
        putActivity(resolver, 22, "Belt check", "[{\"Id\":8,\"Name\":\"Worn\",\"Checked\":false}]");

        // The readings screen's "manage element" (ReadingsFragment.openManageElement).
        Intent start = new Intent(context, MaintenanceActivity.class)
                .putExtra("extra_element_name", "AHU 1")
                .putExtra("extra_element_remark", "Roof")
                .putExtra("extra_element_tag", "04a1b2c3")
                .putExtra("extra_element_zone", "North tour")
                .putExtra("extra_element_workplace", "Plant")
                .putExtra("extra_element_contract_guid", "guid-1");
        // These are the extras ReadingsFragment passes, including the element tag and the contract
        // GUID that reappear in the posted body.
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        // The tag is shown in upper case, while the body below still sends it as given, 04a1b2c3.
        assertEquals("04A1B2C3", ((TextView) maintenance.findViewById(R.id.element_tag_textview)).getText().toString());
        RecyclerView activities = laidOut(maintenance, R.id.activity_list_recyclerview);
        assertEquals(2, activities.getChildCount());
        assertEquals("Filter check", text(activities.getChildAt(0), R.id.title));
        assertEquals("Weekly", text(activities.getChildAt(0), R.id.subtitle));

        activities.getChildAt(0).performClick();
        // The click starts the quiz for a result; the same intent builds the quiz and later routes
        // its result back.
        ShadowActivity.IntentForResult quizStart = shadowOf(maintenance).getNextStartedActivityForResult();
        MaintenanceQuizActivity quiz = Robolectric.buildActivity(MaintenanceQuizActivity.class, quizStart.intent).setup().get();
        // Row 0 is the prepended "Correct" entry; rows 1 and 3 are Dirty and Missing.
        RecyclerView states = laidOut(quiz, R.id.states_recyclerview);
        // The three states of Filter check plus the Correct row.
        assertEquals(4, states.getChildCount());
        // Clicking the row and clicking its checkbox both tick a state; one of each is used here.
        states.getChildAt(1).performClick();
        states.getChildAt(3).findViewById(R.id.checkbox).performClick();

        // The note comes back from NoteActivity (type 2), here recreated with a camera thumbnail.
        quiz.findViewById(R.id.toggle_fab).performClick();
        quiz.findViewById(R.id.note_fab).performClick();
        // Advances the quiz's looper by 300 ms so delayed work from the fab clicks runs before the
        // started note is looked up.
        shadowOf(quiz.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity.IntentForResult noteStart = shadowOf(quiz).getNextStartedActivityForResult();
        assertEquals(2, noteStart.intent.getIntExtra("extra_note_type", 0));
        Bundle saved = new Bundle();
        saved.putInt("extra_note_type", 2);
        saved.putParcelable("extra_image_bitmap", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The bundle goes through create, restoreInstanceState and postCreate, so the bitmap is
        // restored from saved state instead of coming from a camera.
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, noteStart.intent)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().visible().get();
        ((EditText) note.findViewById(R.id.note_text_edittext)).setText("Filter replaced");
        note.findViewById(R.id.note_send_button).performClick();
        // NoteActivity's result is delivered to the quiz by hand, after which the attached-note
        // view turns visible.
        shadowOf(quiz).receiveResult(noteStart.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.attached_note_textview).getVisibility());

        // Send closes the quiz with RESULT_OK; handing that result to MaintenanceActivity is what
        // stores the report.
        quiz.findViewById(R.id.send_fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        shadowOf(maintenance).receiveResult(quizStart.intent, Activity.RESULT_OK, shadowOf(quiz).getResultIntent());

        // The state data lists every row in order, with Id and Checked only: the Correct row as Id
        // 0 unchecked, Dirty (5) and Missing (7) checked, and Torn (6) not checked.
        String stateData = "[{\"Id\":0,\"Checked\":false},{\"Id\":5,\"Checked\":true},"
                + "{\"Id\":6,\"Checked\":false},{\"Id\":7,\"Checked\":true}]";
        try (Cursor report = resolver.query(ActivityReportContract.contentUri, null, null, null, null)) {
            assertEquals(1, report.getCount());
            report.moveToFirst();
            assertEquals(21, report.getInt(report.getColumnIndex("activity_report_activity_id")));
            assertEquals(stateData, report.getString(report.getColumnIndex("activity_report_state_data")));
            assertEquals("Filter replaced", report.getString(report.getColumnIndex("activity_report_note")));
            // The image column holds a file: URI.
            assertTrue(report.getString(report.getColumnIndex("activity_report_image")).startsWith("file:"));
        }

        SyncResult syncResult = new SyncResult();
        new ActivitySyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY,
                resolver.acquireContentProviderClient(AUTHORITY), syncResult);
        // Waits up to 30 seconds for the submit request to arrive.
        RecordedRequest request = server.takeRequest(30, TimeUnit.SECONDS);
        assertEquals("/api/Maintenances/Submit", request.getPath());
        // The body is URL-encoded, so it is decoded before the fields are looked for.
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        for (String field : new String[]{"activityId=21", "elementTag=04a1b2c3", "stateData=" + stateData,
                "note=Filter replaced", "licence=LICENCE-TOKEN", "contractGuid=guid-1", "version=ProxyCloud:1"}) {
            assertTrue(field + " in " + body, body.contains(field));
        }
        // The photo field holds at least eight Base64 or whitespace characters and is followed by
        // another field.
        assertTrue(body, body.matches("(?s).*photo=[A-Za-z0-9+/=\\s]{8,}&.*"));
        // Exactly the one report is marked synced once the server's answer has been handled.
        assertEquals(1, awaitSynced(1));
    }

    @Test
    public void reportWhoseUploadHasNotRunStaysUnsynced() throws Exception {
        server.enqueue(new MockResponse());
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        // Two bare reports, for activities 21 and 22, each with only an activity id and a date.
        for (int id = 21; id <= 22; id++) {
            ContentValues cv = new ContentValues();
            cv.put("activity_report_activity_id", id);
            cv.put("activity_report_date", System.currentTimeMillis());
            resolver.insert(ActivityReportContract.contentUri, cv);
        }

        new ActivitySyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY,
                resolver.acquireContentProviderClient(AUTHORITY), new SyncResult());
        // Consumes the first upload, which the single queued response answers.
        server.takeRequest(30, TimeUnit.SECONDS);
        // The second upload waits 3 s on the main looper, which a stopped process never runs.
        assertEquals(1, awaitSynced(1));
    }

    /** The answer arrives on OkHttp's thread: waits until that many reports are synced, and returns their count. */
    private int awaitSynced(int count) throws InterruptedException {
        // Queries up to 251 times, 20 ms apart. On the last try, or as soon as the count matches,
        // it returns the current count, so the caller's assert shows the real number.
        for (int i = 0; ; i++) {
            try (Cursor synced = resolver.query(ActivityReportContract.contentUri, null, "activity_report_is_sync = ?", new String[]{"1"}, null)) {
                if (synced.getCount() == count || i == 250) return synced.getCount();
            }
            Thread.sleep(20);
        }
    }
}
