/*
 * Robolectric tests that drive the shift workflow from screen to server. A report screen or shift
 * fragment writes a shift action row through the content resolver, SendEndReportIntentService
 * handles the report, and ShiftSyncAdapter posts unsynced actions to a MockWebServer and stores
 * the shifts it downloads. setUp registers an account with an IMEI and an auth token, points the
 * API base URL property at the server, and stores an active service and an employee in
 * PreferenceStore; tearDown shuts the server down and clears the property. Helpers open the
 * report, draw a signature, press send, run the sync and read rows back, so each test checks the
 * posted form body and the database and preference state that result.
 */
package com.peltatix.android.proxycloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.ShiftDetailActivity;
import com.peltatix.android.proxycloud.activities.ShiftReportActivity;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.backend.BackendStandIn;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.data.MaintenanceContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.data.ShiftEmployeeContract;
import com.peltatix.android.proxycloud.data.ShiftReportDataContract;
import com.peltatix.android.proxycloud.data.ShiftReportViewContract;
import com.peltatix.android.proxycloud.data.ShiftTourContract;
import com.peltatix.android.proxycloud.fragments.MultiShiftsFragment;
import com.peltatix.android.proxycloud.fragments.ShiftsFragment;
import com.peltatix.android.proxycloud.sync.ContractSyncAdapter;
import com.peltatix.android.proxycloud.sync.ShiftSyncAdapter;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;
import com.peltatix.android.proxycloud.testing.StartedServices;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// Retrofit answers on the main thread, as on a device, so every answer is handled inside the test.
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowRetrofitPlatform.class}, instrumentedPackages = "retrofit2")
public class ShiftJobTest {

    // Taken from the action contract's base URI, so the sync status lookups and
    // acquireContentProviderClient reach the same provider that holds the action rows.
    private static final String AUTHORITY = ShiftActionContract.baseUri.getAuthority();
    /** 01/05/2024 08:30 and 16:00 UTC as the server's ticks. */
    private static final long START_TICKS = 638501490000000000L;
    // Both tick values go into the Shifts answer. The detail screen must show them as the times in
    // the comment above, and the stored tour key joins the shift Id with START_TICKS.
    private static final long END_TICKS = 638501760000000000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    // A fresh server for each test; setUp starts it and tearDown shuts it down.
    private final MockWebServer server = new MockWebServer();
    private final Account account = new Account("guard", "com.peltatix.proxycloud");

    @Before
    public void setUp() throws Exception {
        server.start();
        // The app reads its API base from this property, so every request in a test reaches the
        // local server unless a test repoints it.
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        // The IMEI in user data and the auth token below come back in the posted bodies as imei=
        // and licence=.
        manager.setUserData(account, "userImei", "356938035643809");
        manager.setAuthToken(account, "Normal access", "LIC-1");
        // Active contract tag, customer, workplace and schedule 7. Tests expect
        // contractTag=0xc0ffee and scheduleID=7 in the posts, and the workplace name on the shifts
        // screen.
        PreferenceStore.setActiveService(context, "0xc0ffee", "ACME", "Main hall", 7);
        // This employee tag is the active employee in the action rows and employeeTag in the
        // posts.
        PreferenceStore.setEmployee(context, "0x0a0b", "Ann Smith", "ann", 1);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.clearProperty("proxycloud.api.url");
    }

    @Test
    public void endReportIsStoredPostedToFinishShiftAndEndsTheService() throws Exception {
        // the contract sync stores the backend's extra fields as the report's custom fields
        BackendStandIn backend = BackendStandIn.start(0, "stubs/backend/data.json");
        System.setProperty("proxycloud.api.url", backend.url());
        String contracts = ContractContract.contentUri.getAuthority();
        try (ContentProviderClient client = resolver.acquireContentProviderClient(contracts)) {
            new ContractSyncAdapter(context).onPerformSync(account, new Bundle(), contracts, client, new SyncResult());
        }
        // The contract sync stores its rows asynchronously, so the test waits until the report
        // view has one row.
        Await.until(() -> count(ShiftReportViewContract.contentUri, null) == 1);
        backend.stop();
        System.setProperty("proxycloud.api.url", server.url("/").toString());

        ShiftReportActivity activity = openReport(new Intent(context, ShiftReportActivity.class), "All quiet");
        // Child 0 of the custom views layout is the EditText built from the backend's extra field,
        // and its hint is the field's label.
        EditText kilometres = (EditText) ((LinearLayout) activity.findViewById(R.id.report_custom_views_layout)).getChildAt(0);
        assertEquals("Kilometres driven", kilometres.getHint().toString());
        kilometres.setText("120");
        // The signature is drawn before sending, because the FinishShift body must carry it as
        // base64 of at least 40 characters.
        sign(activity.findViewById(R.id.report_signature_view));
        send(activity);

        // action() also asserts that exactly one action row exists, so sending the report adds
        // END_SERVICE with the comment as its text and does not add a second row.
        assertEquals("END_SERVICE/0xc0ffee/0x0a0b/All quiet/7", action("shift_action_type", "shift_action_contract",
                "shift_action_active_employee", "shift_action_report_text", "shift_action_schedule_id"));
        try (Cursor data = resolver.query(ShiftReportDataContract.contentUri, new String[]{"shift_report_data_name",
                "shift_report_data_value", "shift_report_data_shift_id"}, null, null, null)) {
            assertTrue(data.moveToFirst());
            // The custom field row points at the action row's _id, which ties the report data to
            // its shift action.
            assertEquals("kilometres=120/" + action("_id"), data.getString(0) + "=" + data.getString(1) + "/" + data.getInt(2));
        }
        // Ending the service clears the active contract tag.
        assertNull(PreferenceStore.getActiveServiceContractTag(context));
        // Sending the report requests exactly one sync of the shift authority.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

        server.enqueue(new MockResponse().setBody("{\"IsEmployee\":true,\"EmployeeName\":\"Ann Smith\"}"));
        // Upload only, so the single request is the posted action; runSync asserts that its path
        // is /api/FinishShift.
        String body = runSync(true, "/api/FinishShift");
        for (String field : new String[]{"licence=LIC-1", "imei=356938035643809", "employeeTag=0x0a0b",
                "contractTag=0xc0ffee", "message=All quiet", "scheduleID=7", "version=ProxyCloud:1"}) {
            assertTrue(body, body.contains(field));
        }
        // (?s) lets .* cross line breaks, and the class allows \n because the base64 text can be
        // wrapped.
        assertTrue(body, body.matches("(?s).*signature=[A-Za-z0-9+/=\\n]{40,}.*"));
        Await.until(() -> count(ShiftEmployeeContract.contentUri, null) == 1);
        // The answer flags the action as synced (1) and leaves no employee with a started shift.
        assertEquals("1/0", action("shift_action_is_sync") + "/" + count(ShiftEmployeeContract.contentUri, "employee_state_is_shift_started = 1"));
    }

    @Test
    public void licence92ReportGoesToFinishExtraShiftWithItsThreeTexts() throws Exception {
        // Licence 92 sends the end report to FinishExtraShift and shows three extra text fields.
        PreferenceStore.setLicenceId(context, 92);
        ShiftReportActivity activity = openReport(new Intent(context, ShiftReportActivity.class), "Handover");
        int[] fields = {R.id.report_text1_edittext, R.id.report_text2_edittext, R.id.report_text3_edittext};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText("t" + (i + 1));
        }
        send(activity);

        server.enqueue(new MockResponse().setBody("{\"IsEmployee\":true}"));
        String body = runSync(true, "/api/FinishExtraShift");
        // The end report posts zero coordinates, with these fields in this order.
        assertTrue(body, body.contains("contractTag=0xc0ffee&lat=0.0&lon=0.0"));
        // activities is sent empty because no check list was entered.
        assertTrue(body, body.contains("message=Handover&extra1=t1&extra2=t2&extra3=t3&activities=&scheduleID=7"));
    }

    @Test
    public void licence164ClockOutReportSendsTheCheckListForTheServiceModeSchedule() throws Exception {
        // Licence 164 in service mode reads the V2 contract and schedule set below, not the active
        // service from setUp.
        PreferenceStore.setLicenceId(context, 164);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_mode_key", true).commit();
        PreferenceStore.setActiveServiceContractV2(context, "0xbeef", "Dock", "Port Ltd");
        PreferenceStore.setActiveServiceScheduleIdV2(context, 12);
        // The clock-out tag read hands the employee back to MultiShiftsFragment, which opens the report.
        FragmentActivity host = host(new MultiShiftsFragment());
        // Request code 1 with RESULT_OK and an employee tag stands for a finished tag read of that
        // employee.
        host.getSupportFragmentManager().getFragments().get(0).onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("extra_employee_tag", "0x0c0d"));
        // The fragment starts the report with the V2 schedule id, 12, not setUp's 7.
        Intent clockOut = shadowOf(host).getNextStartedActivity();
        assertEquals(12, clockOut.getIntExtra("extra_schedule_id", 0));
        // An empty comment, so only the check list carries text.
        ShiftReportActivity activity = openReport(clockOut, "");
        ((EditText) activity.findViewById(R.id.report_check_list_edittext)).setText("doors;lights");
        send(activity);

        // The contract and schedule come from the V2 preferences and the employee from the tag
        // read.
        assertEquals("0xbeef/0x0c0d/doors;lights/12", action("shift_action_contract", "shift_action_active_employee",
                "shift_action_check_list", "shift_action_schedule_id"));
        server.enqueue(new MockResponse().setBody("{\"IsEmployee\":true}"));
        String body = runSync(true, "/api/FinishExtraShift");
        // The check list is posted as activities and the three extras stay empty.
        assertTrue(body, body.contains("extra1=&extra2=&extra3=&activities=doors;lights&scheduleID=12"));
    }

    @Test
    public void startIsPostedAndTheRunningContractsShiftsReplaceTheOldOnes() throws Exception {
        // In maintenance mode the sync also fetches /api/Maintenances, so three requests arrive.
        AccountManager.get(context).setUserData(account, "userMode", "maintenance");
        insertStart();
        insertOldTour();
        // A dispatcher, not queued answers, because the three requests can arrive in any order and
        // each needs its own body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/api/StartShift")) {
                    // The start answer turns on tag-choose mode and locked settings, and carries
                    // the settings password and a man-down warning of 30.
                    return new MockResponse().setBody("{\"IsEmployee\":true,\"EmployeeName\":\"Ann Smith\","
                            + "\"IsContractSelectionTagMode\":true,\"HasHiddenSettings\":true,"
                            + "\"SettingsPassword\":\"4321\",\"MandownWarnAlarm\":30}");
                } else if (request.getPath().startsWith("/api/Shifts")) {
                    return new MockResponse().setBody("[{\"Id\":\"R1\",\"ScheduleName\":\"Morning round\","
                            + "\"ContractName\":\"Main hall\",\"CustomerName\":\"ACME\",\"Start\":" + START_TICKS
                            + ",\"End\":" + END_TICKS + ",\"ShiftName\":\"Daily\",\"IsPresence\":false,\"Revisions\":3,"
                            + "\"Tours\":[{\"TourName\":\"North\",\"MaxTourDuration\":30,\"Revisions\":2,\"StopAlarm\":5}],"
                            + "\"Workers\":[]}]");
                }
                // Any other path, which here is /api/Maintenances, gets one weekly frequency item.
                return new MockResponse().setBody("[{\"FrequencyId\":4,\"FrequencyName\":\"Weekly\",\"Deadline\":"
                        + END_TICKS + ",\"Activities\":[]}]");
            }
        });

        new ShiftSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY,
                resolver.acquireContentProviderClient(AUTHORITY), new SyncResult());
        // Sorting by path fixes the order: "/api/Ma…" < "/api/Sh…" < "/api/St…", because 'M' < 'S'
        // and then 'h' < 't'. That gives Maintenances, Shifts and StartShift.
        RecordedRequest[] requests = {take(), take(), take()};
        java.util.Arrays.sort(requests, (a, b) -> a.getPath().compareTo(b.getPath()));
        assertEquals("/api/Maintenances?licenceKey=LIC-1&imei=356938035643809&contractTag=0xc0ffee", requests[0].getPath());
        assertEquals("/api/Shifts?licence=LIC-1&imei=356938035643809&contract=0xc0ffee", requests[1].getPath());
        String body = URLDecoder.decode(requests[2].getBody().readUtf8(), "UTF-8");
        // The post carries the values written by insertStart, such as lat 41.5, lon 2.25 and time
        // offset 0, plus schedule 7.
        assertTrue(body, body.contains("employeeTag=0x0a0b&contractTag=0xc0ffee&lat=41.5&lon=2.25&timeOffset=0&version=ProxyCloud:1&scheduleID=7"));

        // The answers are stored asynchronously, so the test waits for the tour, the maintenance
        // row and the preference together.
        Await.until(() -> count(ShiftTourContract.contentUri, "shift_tour_name = 'North'") == 1
                && count(MaintenanceContract.contentUri, null) == 1 && PreferenceStore.getMandownWarn(context) == 30);
        // The tour's shift key is the shift Id followed by its start ticks, e.g. "R1" +
        // START_TICKS.
        assertEquals(1, count(ShiftTourContract.contentUri, "shift_tour_shift_key = 'R1" + START_TICKS + "'"));
        // The downloaded shifts replace the stored ones, so the earlier tour is gone.
        assertEquals(0, count(ShiftTourContract.contentUri, "shift_tour_name = 'Old tour'"));
        // A successful start leaves the employee with a started shift.
        assertEquals(1, count(ShiftEmployeeContract.contentUri, "employee_state_is_shift_started = 1"));
        // The start answer's settings end up in PreferenceStore.
        assertEquals("true/true/4321/30", PreferenceStore.isTagChooseMode(context) + "/" + PreferenceStore.isLockEnabledSettings(context)
                + "/" + PreferenceStore.getLockPassword(context) + "/" + PreferenceStore.getMandownWarn(context));

        FragmentActivity host = host(new ShiftsFragment());
        RecyclerView list = host.findViewById(R.id.shift_list_recyclerview);
        // The fragment loads its shifts asynchronously, so the test waits for the one row.
        Await.until(() -> list.getAdapter().getItemCount() == 1);
        // Without measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The service button reads as finish while a service is active, and the workplace name
        // comes from setUp.
        assertEquals("Finish service|Main hall|Morning round|Starts at 08:30", texts(host, R.id.service_button,
                R.id.workplace_name_textview) + "|" + texts(row, R.id.title, R.id.subtitle));
        // Clicking a row starts ShiftDetailActivity, and its intent is taken from the host's
        // started activities.
        row.performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(ShiftDetailActivity.class, open).setup().get();
        assertEquals("Morning round|Main hall|ACME|From 01/05/2024 08:30 to 01/05/2024 16:00|Daily|Rounds: 3",
                texts(detail, R.id.shift_detail_name_textview, R.id.shift_detail_contract_textview, R.id.shift_detail_customer_textview,
                        R.id.shift_detail_time_textview, R.id.shift_detail_frequency_textview, R.id.shift_detail_revisions_textview));
    }

    @Test
    public void failedPostLeavesTheActionUnsynced() throws Exception {
        insertStart();
        // A 500 answer must leave the action's sync flag at 0.
        server.enqueue(new MockResponse().setResponseCode(500));
        // The path check still confirms that the start was posted once.
        runSync(true, "/api/StartShift");
        Await.until(() -> "0".equals(action("shift_action_is_sync")));
        assertEquals("0", action("shift_action_is_sync"));
    }

    @Test
    public void actionWithoutAScheduleIdIsPostedAndFlaggedSyncedByItsAnswer() throws Exception {
        insertStart();
        ContentValues noSchedule = new ContentValues();
        // With no selection, the update clears the schedule id on every action row, which here is
        // the single start row.
        noSchedule.putNull("shift_action_schedule_id");
        resolver.update(ShiftActionContract.contentUri, noSchedule, null, null);
        server.enqueue(new MockResponse().setBody("{\"IsEmployee\":true}"));

        String body = runSync(true, "/api/StartShift");
        // A null schedule id leaves scheduleID out of the body entirely.
        assertFalse(body, body.contains("scheduleID"));
        Await.until(() -> "1".equals(action("shift_action_is_sync")));
        assertEquals("1", action("shift_action_is_sync"));
    }

    @Test
    public void downloadsAnsweredWithoutABodyKeepTheStoredShifts() throws Exception {
        AccountManager.get(context).setUserData(account, "userMode", "maintenance");
        insertOldTour();
        // One empty answer each for Shifts and Maintenances, in whichever order they arrive.
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(204));

        new ShiftSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY,
                resolver.acquireContentProviderClient(AUTHORITY), new SyncResult());
        // Both requests are taken before the test waits on OkHttp, so both calls have been made.
        take();
        take();
        // Both answers are handed to the main looper once OkHttp has no call left running.
        OkHttpClient http = ReflectionHelpers.getStaticField(ApiFactory.class, "httpClient");
        Await.until(() -> http.dispatcher().runningCallsCount() == 0);
        // Running the main looper handles both queued answers.
        shadowOf(Looper.getMainLooper()).idle();
        // Answers without a body leave the stored tours in place.
        assertEquals(1, count(ShiftTourContract.contentUri, "shift_tour_name = 'Old tour'"));
    }

    /** A shift stored by an earlier download. */
    private void insertOldTour() {
        ContentValues old = new ContentValues();
        // A key that matches no downloaded shift, so a replacing download can be told apart from a
        // kept row.
        old.put("shift_tour_shift_key", "old");
        old.put("shift_tour_name", "Old tour");
        old.put("shift_tour_max_tour_duration", 1);
        old.put("shift_tour_stop_alarm", 1);
        resolver.insert(ShiftTourContract.contentUri, old);
    }

    /** The START_SERVICE row ShiftsFragment writes when a contract is chosen. */
    private void insertStart() {
        ContentValues start = new ContentValues();
        start.put("shift_action_type", "START_SERVICE");
        start.put("shift_action_contract", "0xc0ffee");
        // A time offset of 0 is posted as timeOffset=0.
        start.put("shift_action_time_offset", 0L);
        start.put("shift_action_active_employee", "0x0a0b");
        start.put("shift_action_date", System.currentTimeMillis());
        start.put("shift_action_latitude", 41.5);
        start.put("shift_action_longitude", 2.25);
        start.put("shift_action_schedule_id", 7);
        resolver.insert(ShiftActionContract.contentUri, start);
    }

    // The comment is set here; callers fill any other fields before send.
    private ShiftReportActivity openReport(Intent intent, String comment) {
        ShiftReportActivity activity = Robolectric.buildActivity(ShiftReportActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.report_comment_edittext)).setText(comment);
        return activity;
    }

    private static void sign(View pad) {
        // A down, move and up gesture inside the pad, 10 ms apart, is enough stroke for a
        // signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 20, 0));
    }

    /** Sends the report, as the send button does, and runs the service it starts. */
    private void send(ShiftReportActivity activity) {
        activity.findViewById(R.id.report_send_button).performClick();
        // Sending finishes the screen with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The service is not run by the framework, so its started intent is fetched and
        // onHandleIntent is called directly, finishing its work on the test thread.
        Intent started = StartedServices.next(context, SendEndReportIntentService.class);
        Robolectric.buildIntentService(SendEndReportIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** Runs the shift sync as the framework does and returns the decoded body of the one request. */
    private String runSync(boolean uploadOnly, String path) throws Exception {
        Bundle extras = new Bundle();
        // upload=true limits the sync to posting pending actions.
        extras.putBoolean("upload", uploadOnly);
        new ShiftSyncAdapter(context).onPerformSync(account, extras, AUTHORITY,
                resolver.acquireContentProviderClient(AUTHORITY), new SyncResult());
        // takeRequest returns null after 30 s with no request, and getPath would then fail with a
        // NullPointerException.
        RecordedRequest request = take();
        assertEquals(path, request.getPath());
        // The body is form-encoded, so it is decoded to let the assertions compare plain text,
        // e.g. "%2F" reads as "/".
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    private RecordedRequest take() throws InterruptedException {
        return server.takeRequest(30, TimeUnit.SECONDS);
    }

    /** The one shift action's columns joined by "/". */
    private String action(String... columns) {
        try (Cursor cursor = resolver.query(ShiftActionContract.contentUri, columns, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                // A null column value is appended as "null".
                values.append(i > 0 ? "/" : "").append(cursor.getString(i));
            }
            return values.toString();
        }
    }

    private int count(Uri uri, String selection) {
        // A null selection counts every row.
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /** A screen hosting the fragment, as the main screen's pager does. */
    private static FragmentActivity host(Fragment fragment) {
        // A bare AppCompatActivity is enough to host the fragment.
        FragmentActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment before the next line runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling runs the work the fragment posted while it started.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static String texts(Activity activity, int... ids) {
        return texts(activity.getWindow().getDecorView(), ids);
    }

    private static String texts(View root, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // Each id must name a TextView or subclass, such as a Button, or the cast fails.
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        }
        return texts.toString();
    }
}
