/*
 * Runs the clocking and schedule screens against a MockWebServer, and checks both the request each
 * screen sends and what it shows. setUp points the API URL property at the server. It also adds an
 * account whose token and IMEI reappear in every asserted query string, so each test only queues
 * its answer before opening a screen. The clocking tests hand ReadClockingTagActivity a mock NFC
 * tag and wait for page 2 (done) or page 3 (error). The list tests wait for rows and lay the
 * RecyclerView out so its rows exist, then read each row as its visible texts joined by "|".
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.tour.Schedule;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.sync.ScheduleListAdapter;
import com.peltatix.android.proxycloud.sync.SchedulePickerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ClockingScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points the app's API base URL at the mock server, which took a free port in start().
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("guard", "com.peltatix.proxycloud");
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        // The IMEI and the LIC-1 token set here are what the requests below carry as their imei
        // and licence parameters.
        manager.setUserData(account, "userImei", "356938035643809");
        manager.setAuthToken(account, "Normal access", "LIC-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void clockInWelcomesAKnownEmployeeAndStoresTheStart() throws Exception {
        PreferenceStore.setActiveServiceContractV2(context, "0xc0ffee", "Main hall", "ACME");
        server.enqueue(new MockResponse().setBody("{\"Exists\":true,\"EmployeeName\":\"Ann Smith\"}"));

        // Mode 1 is clock-in; the tag's bytes 0x0A 0x0B are sent and stored as the text 0x0a0b.
        ReadClockingTagActivity activity = readTag(1);

        assertEquals("/api/Employee?licenceKey=LIC-1&imei=356938035643809&tag=0x0a0b",
                server.takeRequest().getPath());
        // Page 2 is the done page; the unknown-tag test below ends on page 3 instead.
        assertEquals(2, activity.getCurrentPage());
        assertEquals("Welcome Ann Smith!", text(activity, R.id.read_tag_done_message));
        try (Cursor cursor = context.getContentResolver().query(ShiftActionContract.contentUri,
                new String[]{"shift_action_type", "shift_action_contract", "shift_action_active_employee"},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The stored shift action joins three values: the START_SERVICE type, the contract tag
            // set by setActiveServiceContractV2 above, and the employee's tag.
            assertEquals("START_SERVICE/0xc0ffee/0x0a0b",
                    cursor.getString(0) + "/" + cursor.getString(1) + "/" + cursor.getString(2));
        }
    }

    @Test
    public void unknownTagShowsTheBadTagMessage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Exists\":false}"));

        ReadClockingTagActivity activity = readTag(1);

        assertEquals(3, activity.getCurrentPage());
        assertEquals(context.getString(R.string.error_employee_tag), text(activity, R.id.error_message_tv));
    }

    @Test
    public void clockOutHandsBackTheEmployeeTag() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Exists\":true,\"EmployeeName\":\"Ann Smith\"}"));

        ReadClockingTagActivity activity = readTag(2);

        assertEquals("Goodbye Ann Smith!", text(activity, R.id.read_tag_done_message));
        // Clock-out (mode 2) returns the employee tag to the caller with RESULT_OK before the
        // screen closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0x0a0b", shadowOf(activity).getResultIntent().getStringExtra("extra_employee_tag"));
        // The screen finishes through delayed main-looper work, which runs once two seconds of
        // looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void schedulesListTheActiveContractsServices() throws Exception {
        PreferenceStore.setActiveService(context, "0xc0ffee", "ACME", "Main hall", 3);
        // Morning has a worker whose name is padded with spaces; Night has no StartMinutes,
        // EndMinutes or Workers, so those fields take their defaults.
        server.enqueue(new MockResponse().setBody("{\"Services\":["
                + "{\"Schedule\":\"Morning\",\"Frequency\":\"Daily\",\"StartHour\":8,\"StartMinutes\":5,"
                + "\"EndHour\":17,\"EndMinutes\":30,\"Workers\":[{\"Name\":\" Ann \",\"ShiftNumber\":1}]},"
                + "{\"Schedule\":\"Night\",\"Frequency\":\"Weekly\",\"StartHour\":22,\"EndHour\":6}]}"));

        RecyclerView list = showList(SchedulesActivity.class);

        // The contract tag stored by setActiveService is sent as contractTag.
        assertEquals("/api/Services?licence=LIC-1&imei=356938035643809&contractTag=0xc0ffee",
                server.takeRequest().getPath());
        // Hours and minutes are zero-padded, so 8:05 becomes 08:05. The worker shows as (#shift)
        // with the name trimmed, and a schedule without workers reads Not assigned.
        assertEquals("Morning|Daily: from 08:05 h. to 17:30 h.|(#1) Ann.", row(list, 0));
        assertEquals("Night|Weekly: from 22:00 h. to 06:00 h.|Not assigned.", row(list, 1));
    }

    @Test
    public void gpsSchedulesListTheTimeSlots() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Services\":[{\"Schedule\":\"Patrol\","
                + "\"Frequency\":\"Hourly\",\"StartHour\":9,\"EndHour\":18,\"EndMinutes\":15}]}"));

        RecyclerView list = showList(GpsSchedulesActivity.class);

        assertEquals("/api/GpsServices?licence=LIC-1&imei=356938035643809", server.takeRequest().getPath());
        // GPS rows use their own format, without h. after the times and without a third text.
        // EndMinutes 15 gives 18:15, while the absent StartMinutes gives 09:00.
        assertEquals("Patrol|Hourly. from 09:00 to 18:15.", row(list, 0));
    }

    @Test
    public void aRecycledScheduleRowKeepsNothingOfTheScheduleItShowedBefore() {
        // Three schedules: one with a tour and a worker, one with neither, and one with ScheduleID
        // -1 and no other fields.
        List<Schedule> schedules = Arrays.asList(new Gson().fromJson("[{\"ScheduleID\":3,\"Schedule\":\"Morning\","
                + "\"Frequency\":\"Daily\",\"StartHour\":8,\"Tour\":\"North\",\"Workers\":[{\"Name\":\"Ann\",\"ShiftNumber\":1}]},"
                + "{\"ScheduleID\":4,\"Schedule\":\"Night\",\"Frequency\":\"Daily\",\"StartHour\":22},{\"ScheduleID\":-1}]", Schedule[].class));
        ViewGroup parent = new FrameLayout(context);
        // schedules without empty headers, the employee mode without names, the tour mode's default service
        ScheduleListAdapter headers = new ScheduleListAdapter(context, new View(context), true, false);
        SchedulePickerAdapter employees = new SchedulePickerAdapter(context, new View(context), true, false, null);
        SchedulePickerAdapter tours = new SchedulePickerAdapter(context, new View(context), false, false, null);
        headers.setSchedules(schedules);
        employees.setSchedules(schedules);
        tours.setSchedules(schedules);
        ScheduleListAdapter.ScheduleViewHolder header = headers.onCreateViewHolder(parent, 0);
        SchedulePickerAdapter.ScheduleViewHolder employee = employees.onCreateViewHolder(parent, 0);
        SchedulePickerAdapter.ScheduleViewHolder tour = tours.onCreateViewHolder(parent, 0);
        // Each adapter first binds position 0, so the later binds reuse views that already show
        // Morning's texts.
        headers.onBindViewHolder(header, 0);
        employees.onBindViewHolder(employee, 0);
        tours.onBindViewHolder(tour, 0);
        assertEquals("Morning|Daily: from 08:00 h. to 00:00 h.|Tour: North.", row(tour.itemView));

        // The same holders are bound again: the list and employee adapters bind Night, while the
        // tour picker binds the ScheduleID -1 entry.
        headers.onBindViewHolder(header, 1);
        employees.onBindViewHolder(employee, 1);
        tours.onBindViewHolder(tour, 2);
        // Night has no tour or worker, so a third text left visible from Morning would add an
        // extra part here.
        assertEquals("Night|Daily: from 22:00 h. to 00:00 h.", row(header.itemView));
        assertEquals("Night|Daily: from 22:00 h. to 00:00 h.", row(employee.itemView));
        // The two trailing separators show that the time and subheader views stay visible but
        // empty, so nothing of Morning's texts remains in the default-service row.
        assertEquals("Default service||", row(tour.itemView));
    }

    /**
     * Opens the clocking screen as MultiShiftsFragment does, then hands it the tag 0x0a0b the way
     * the NFC foreground dispatch does, and waits for the done or failed page.
     */
    private ReadClockingTagActivity readTag(int shiftMode) throws Exception {
        Intent start = new Intent(context, ReadClockingTagActivity.class).putExtra("shift_mode", shiftMode);
        // setup() brings the activity to resumed before newIntent delivers the tag.
        ReadClockingTagActivity activity = Robolectric.buildActivity(ReadClockingTagActivity.class, start)
                .setup().newIntent(tagIntent(new byte[]{0x0A, 0x0B})).get();
        // The employee lookup completes asynchronously, so the test polls until the page moves
        // past 1.
        await(() -> activity.getCurrentPage() > 1);
        return activity;
    }

    private static Intent tagIntent(byte[] id) {
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id);
    }

    private RecyclerView showList(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = activity.findViewById(R.id.schedules_recyclerview);
        // Waits for the server's answer to fill the adapter before the list is laid out.
        await(() -> list.getAdapter().getItemCount() > 0);
        // A RecyclerView creates and binds no rows until it is measured and laid out; the fixed
        // 480 by 800 size gives it room to bind the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * The row's visible texts joined by "|".
     */
    private static String row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // rows on screen can be read.
        return row(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static String row(View item) {
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.schedule_name_text_view, R.id.schedule_time_text_view, R.id.subheader_text_view}) {
            TextView view = item.findViewById(id);
            // Only visible views count, and "|" goes before every text but the first. A visible
            // but empty view therefore still adds a separator: name A with two empty visible views
            // gives A||.
            if (view.getVisibility() == View.VISIBLE) {
                texts.append(texts.length() > 0 ? "|" : "").append(view.getText());
            }
        }
        return texts.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 250 rounds of a 20 ms sleep and a main-looper idle, about five seconds. It
        // returns quietly when time runs out, leaving the caller's next assert to fail.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
