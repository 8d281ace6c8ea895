/*
 * Plays whole worker jobs through MainActivity's tabs in Robolectric against a local backend
 * loaded from a stub data file, and checks both what reached the server and what the screen shows
 * after. setUp starts that backend, points the API URL property at it, registers an account with
 * IMEI, mode and licence token, and stores the login modes; tearDown stops the backend and clears
 * the property. Each test reaches its tab through page, then plays every screen the tab opens: it
 * takes the started intent from MainActivity's shadow, builds that screen with it and feeds the
 * result back with receiveResult. Uploads happen only when a test calls sync, which first checks
 * that the app asked for that authority's sync; submitted then reads the one matching post from
 * the backend.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.backend.BackendStandIn;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.data.IncidentReportContract;
import com.peltatix.android.proxycloud.data.NoteContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.data.ShiftEmployeeContract;
import com.peltatix.android.proxycloud.data.SosContract;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.fragments.EmployeeBottomSheet;
import com.peltatix.android.proxycloud.fragments.IncidentsFragment;
import com.peltatix.android.proxycloud.fragments.MultiShiftsFragment;
import com.peltatix.android.proxycloud.fragments.ReadingsFragment;
import com.peltatix.android.proxycloud.fragments.ShiftsFragment;
import com.peltatix.android.proxycloud.services.SendEndReportIntentService;
import com.peltatix.android.proxycloud.services.SendNoteIntentService;
import com.peltatix.android.proxycloud.sync.ContractSyncAdapter;
import com.peltatix.android.proxycloud.sync.IncidentSyncAdapter;
import com.peltatix.android.proxycloud.sync.NoteSyncAdapter;
import com.peltatix.android.proxycloud.sync.ShiftSyncAdapter;
import com.peltatix.android.proxycloud.sync.SosSyncAdapter;
import com.peltatix.android.proxycloud.sync.SyncAdapter;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowAccountManagerHost;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;
import com.peltatix.android.proxycloud.testing.StartedServices;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs that start on the main screen's tabs, done as a worker does them from MainActivity,
 * with the backend stand-in as the server: what reached it, and what the screen shows after.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowAccountManagerHost.class, ShadowRetrofitPlatform.class},
        instrumentedPackages = "retrofit2")
public class TabJobsTest {

    // Tag id handed over in the NFC intents of readTag and clockingRead; the asserted posts expect
    // the employee it identifies to be sent as 0x04a1b2c3.
    private static final byte[] ANA = {0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3};

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    // The one account used for sync requests and onPerformSync; sync checks the request counts of
    // this account.
    private final Account account = new Account("Guard 7", "com.peltatix.proxycloud");
    private BackendStandIn backend;
    // Kept so readTag can deliver new intents to the same MainActivity; controller and main stay
    // null until the first page call.
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started afresh for each test from the stub data, whose contracts, schedules, employees,
        // points and incident types the assertions name.
        backend = BackendStandIn.start(0, "stubs/backend/data.json");
        System.setProperty("proxycloud.api.url", backend.url());
        AccountManager manager = AccountManager.get(context);
        Bundle userData = new Bundle();
        userData.putString("userImei", "356938035643809");
        userData.putString("userMode", "normal");
        // The IMEI and mode go in as user data, and the licence token is stored under the "Normal
        // access" token type.
        manager.addAccountExplicitly(account, "", userData);
        manager.setAuthToken(account, "Normal access", "LIC-1");
        // The modes as a login stores them (AuthenticatorActivity.applyPreferences).
        PreferenceStore.setLicenceId(context, 7);
        PreferenceStore.setCleaningMode(context, false);
        PreferenceStore.setMandownMode(context, false);
        PreferenceStore.setMaintenanceMode(context, false);
        // With the "List" mode the start-service test picks its contract from a list screen.
        PreferenceStore.setContractChooseMode(context, "List");
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("proxycloud.api.url");
    }

    @Test
    public void startServiceWithTheReadEmployeeIsPostedAndShown() throws Exception {
        // Position 2 is the service tab; with service_mode_key unset it holds ShiftsFragment.
        ShiftsFragment shifts = page(2, ShiftsFragment.class);
        readTag(ANA);
        // The tag sync must have stored the employee before the tap, or the sheet would not offer
        // that employee.
        Await.until(() -> PreferenceStore.getEmployeeTag(context) != null);
        shifts.getView().findViewById(R.id.service_button).performClick();
        assertEquals("Ana Torres|Current employee|No employee", texts(sheet("Ana")));
        // Choosing the read employee makes MainActivity start the contract screen for a result.
        sheet("Ana").findViewById(R.id.nfc_employee_layout).performClick();

        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        // The contract screen is built from the intent MainActivity started, so it sees the same
        // extras; a contract row and then a schedule row are tapped.
        SelectContractActivity contract = Robolectric.buildActivity(SelectContractActivity.class, select.intent).setup().get();
        click(contract, R.id.contract_recycler_view, "Central Station");
        click(contract, R.id.schedule_recycler_view, "Morning");
        shadowOf(main).receiveResult(select.intent, shadowOf(contract).getResultCode(), shadowOf(contract).getResultIntent());

        // The post carries the read tag, the chosen contract's tag and schedule 11.
        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        assertEquals("0x04a1b2c3/0x0c0a0001/11", fields(submitted("shiftStart"), "employeeTag", "contractTag", "scheduleID"));
        // the post and the shifts' download run at once: the next sync downloads the started shift
        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        Await.until(() -> texts(shifts.getView()).contains("Morning"));
        // The texts are passed as the failure message so a mismatch shows what the tab really
        // displayed.
        assertTrue(texts(shifts.getView()), texts(shifts.getView()).startsWith("Central Station|Working time: 0:00 h.|Finish service|Finish service|Morning|Starts at"));
    }

    @Test
    public void finishServiceSendsTheReportAndTheTabIsBackToItsStart() throws Exception {
        // The active service and employee are stored directly instead of playing a start; schedule
        // 11 is the one the finish post must carry.
        PreferenceStore.setActiveService(context, "0x0c0a0001", "Metro Transit", "Central Station", 11);
        PreferenceStore.setEmployee(context, "0x04a1b2c3", "Ana Torres", "Ana", 1);
        ShiftsFragment shifts = page(2, ShiftsFragment.class);
        Await.until(() -> texts(shifts.getView()).contains("Finish service"));
        // With a service active, the same button finishes it and opens the report screen for a
        // result.
        shifts.getView().findViewById(R.id.service_button).performClick();

        ShadowActivity.IntentForResult report = shadowOf(main).getNextStartedActivityForResult();
        // The report screen's result code goes back with no data intent.
        shadowOf(main).receiveResult(report.intent, sendReport(report.intent, "All quiet"), null);

        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        assertEquals("0x04a1b2c3/0x0c0a0001/11/All quiet",
                fields(submitted("shiftFinish"), "employeeTag", "contractTag", "scheduleID", "message"));
        Await.until(() -> texts(shifts.getView()).contains("Start service"));
        // After the finish the tab is back to no contract and both buttons read Start service.
        assertEquals("No contract selected|Start service|Start service", texts(shifts.getView()));
    }

    @Test
    public void licence92AsksWhoEndsTheServiceBeforeTheReport() throws Exception {
        // Licence id 92 makes the finish button first show a sheet asking who ends the service.
        PreferenceStore.setLicenceId(context, 92);
        PreferenceStore.setActiveService(context, "0x0c0a0001", "Metro Transit", "Central Station", 12);
        PreferenceStore.setEmployee(context, "0x04a1b2c3", "Ana Torres", "Ana", 1);
        ShiftsFragment shifts = page(2, ShiftsFragment.class);
        Await.until(() -> texts(shifts.getView()).contains("Finish service"));
        shifts.getView().findViewById(R.id.service_button).performClick();
        assertEquals("End service as|No employee|Identify by code", texts(sheet("End service as")));
        // The code row starts TPIActivity for a result; its employee extras come back through
        // receiveResult.
        sheet("End service as").findViewById(R.id.tpi_employee_layout).performClick();

        ShadowActivity.IntentForResult code = shadowOf(main).getNextStartedActivityForResult();
        TPIActivity tpi = Robolectric.buildActivity(TPIActivity.class, code.intent).setup().get();
        ((EditText) tpi.findViewById(R.id.tpi_edit_text)).setText("1002");
        tpi.findViewById(R.id.send_tpi_button).performClick();
        // The screen finishes only after the backend has answered code 1002.
        Await.until(tpi::isFinishing);
        shadowOf(main).receiveResult(code.intent, shadowOf(tpi).getResultCode(), shadowOf(tpi).getResultIntent());
        // Half a second later the tab asks again, now offering the employee of that code.
        sheet("End service as|Luis Ortega").findViewById(R.id.nfc_employee_layout).performClick();
        ShadowActivity.IntentForResult report = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(report.intent, sendReport(report.intent, "Handover"), null);

        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        assertEquals("0x04d4e5f6/0x0c0a0001/12/Handover",
                fields(submitted("shiftFinish"), "employeeTag", "contractTag", "scheduleID", "message"));
        Await.until(() -> texts(shifts.getView()).contains("Start service"));
        // Finishing clears the stored employee.
        assertNull(PreferenceStore.getEmployeeTag(context));
    }

    @Test
    public void multiShiftClockInAndOutOnTheContractPickedFromTheList() throws Exception {
        // commit() writes at once, so the tab built next already sees service mode and page 2
        // holds MultiShiftsFragment.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_mode_key", true).commit();
        MultiShiftsFragment clocking = page(2, MultiShiftsFragment.class);
        clocking.getView().findViewById(R.id.start_service_button).performClick();
        // Started without a result, so the started intent comes from getNextStartedActivity.
        SelectMultiShiftContractActivity contracts = Robolectric.buildActivity(SelectMultiShiftContractActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Called after the screen is built: sync requires that a contract sync was already asked
        // for, and the downloaded contracts fill the list.
        sync(new ContractSyncAdapter(context), ContractContract.baseUri.getAuthority());
        click(contracts, R.id.multishift_contract_recycler_view, "Central Station");
        // Picking a contract shows it at the top of the clocking tab.
        Await.until(() -> texts(clocking.getView()).startsWith("Central Station"));

        clocking.getView().findViewById(R.id.start_service_button).performClick();
        ReadClockingTagActivity clockIn = clockingRead(shadowOf(main).getNextStartedActivity());
        // The clocking screen names the employee once the backend has answered for the tag.
        assertEquals("Welcome Ana Torres!", texts(clockIn.findViewById(R.id.read_tag_done_message)));
        // The stored action's change notice asks the framework for an upload sync.
        Bundle upload = new Bundle();
        upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        // Calls onPerformSync directly with the upload extra, so the check in sync for a requested
        // sync is skipped here.
        new ShiftSyncAdapter(context).onPerformSync(account, upload, ShiftActionContract.baseUri.getAuthority(),
                resolver.acquireContentProviderClient(ShiftActionContract.baseUri.getAuthority()), new SyncResult());
        // Multi-shift clocking has no schedule, so scheduleID is -1.
        assertEquals("0x04a1b2c3/0x0c0a0001/-1", fields(submitted("shiftStart"), "employeeTag", "contractTag", "scheduleID"));

        clocking.getView().findViewById(R.id.stop_service_button).performClick();
        ShadowActivity.IntentForResult out = shadowOf(main).getNextStartedActivityForResult();
        ReadClockingTagActivity clockOut = clockingRead(out.intent);
        // Clocking out returns to MainActivity, which then starts the report screen without a
        // result; sendReport's return value is unused here.
        shadowOf(main).receiveResult(out.intent, shadowOf(clockOut).getResultCode(), shadowOf(clockOut).getResultIntent());
        sendReport(shadowOf(main).getNextStartedActivity(), "Leaving");

        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        assertEquals("0x04a1b2c3/0x0c0a0001/-1/Leaving",
                fields(submitted("shiftFinish"), "employeeTag", "contractTag", "scheduleID", "message"));
        // The picked contract stays shown after clocking out, and both buttons are back.
        assertEquals("Central Station|Start service|Finish service", texts(clocking.getView()));
    }

    @Test
    public void incidentOfAnEmployeeWhoseShiftHasNotStartedLeavesTheContractOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_mode_key", true).commit();
        PreferenceStore.setEmployee(context, "0x04a1b2c3", "Ana Torres", "Ana", 1);
        // An employee state row for the stored employee on a contract whose shift is not started.
        ContentValues state = new ContentValues();
        state.put("employee_state_tag", "0x04a1b2c3");
        state.put("employee_state_contract_tag", "0x0c0a0001");
        state.put("employee_state_is_shift_started", 0);
        resolver.insert(ShiftEmployeeContract.contentUri, state);
        // Downloads the incident types so the incident list has rows to tap.
        incidentTypes();

        click(main, R.id.incidents_recycler_view, "Door left open");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning|Report the incident Door left open?|Cancel|Send", texts(confirm.getWindow().getDecorView()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming stores one report row, possibly after the tap returns, hence the wait.
        Await.until(() -> count(IncidentReportContract.contentUri) == 1);

        sync(new IncidentSyncAdapter(context), IncidentReportContract.baseUri.getAuthority());
        // contractTag is null because the employee's shift has not started; fields writes a
        // missing or null value as "null".
        assertEquals("INC-DOOR/0x04a1b2c3/null", fields(submitted("incident"), "pointTag", "employeeTag", "contractTag"));
        assertTrue(texts(main.getWindow().getDecorView()).contains("Incident reported"));
    }

    @Test
    public void blockedReadingsWithoutAServiceShowTheAlertAndStoreNothing() throws Exception {
        // Blocking readings with no active service turns the incident tap into an alert instead of
        // a confirmation.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("block_readings_no_service_key", true).commit();
        incidentTypes();

        click(main, R.id.incidents_recycler_view, "Door left open");

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Readings blocked|Readings are blocked while no service is active.|OK", texts(alert.getWindow().getDecorView()));
        assertEquals(0, count(IncidentReportContract.contentUri));
        // backend.submitted is read directly because the submitted helper would wait for a post
        // that must never come.
        assertTrue(backend.submitted("incident").isEmpty());
    }

    @Test
    public void sosIsConfirmedStoredAndPosted() throws Exception {
        PreferenceStore.setActiveService(context, "0x0c0a0001", "Metro Transit", "Central Station", 11);
        PreferenceStore.setEmployee(context, "0x04a1b2c3", "Ana Torres", "Ana", 1);
        // Position 0 is the readings tab with the SOS and note buttons.
        ReadingsFragment readings = page(0, ReadingsFragment.class);
        readings.getView().findViewById(R.id.btn_sos).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning|Send an SOS alert?|Cancel|OK", texts(confirm.getWindow().getDecorView()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed SOS be stored before the row count.
        ShadowLooper.idleMainLooper();
        assertEquals(1, count(SosContract.contentUri));

        sync(new SosSyncAdapter(context), SosContract.baseUri.getAuthority());
        // The SOS post carries the stored employee and the active contract.
        assertEquals("0x04a1b2c3/0x0c0a0001", fields(submitted("sos"), "employeeTag", "contractTag"));
        Await.until(() -> texts(main.getWindow().getDecorView()).contains("SOS sent"));
    }

    @Test
    public void noteIsWrittenPostedAndAcknowledged() throws Exception {
        ReadingsFragment readings = page(0, ReadingsFragment.class);
        readings.getView().findViewById(R.id.btn_note).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open.intent).setup().get();
        ((EditText) note.findViewById(R.id.note_text_edittext)).setText("Gate 3 left open");
        note.findViewById(R.id.note_send_button).performClick();
        // Robolectric only records started services, so the test fetches the note service's intent
        // and runs handleIntent itself.
        Intent service = StartedServices.next(context, SendNoteIntentService.class);
        Robolectric.buildIntentService(SendNoteIntentService.class, service).create().handleIntent();
        shadowOf(main).receiveResult(open.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());

        // The note row stored by the service is uploaded by the note sync.
        sync(new NoteSyncAdapter(context), NoteContract.baseUri.getAuthority());
        assertEquals("Gate 3 left open", submitted("note").get("note"));
        Await.until(() -> texts(main.getWindow().getDecorView()).contains("Note sent"));
    }

    @Test
    public void manageElementOpensMaintenanceForTheReadPoint() throws Exception {
        // Maintenance mode makes the readings tab offer the manage element button for a read
        // point.
        PreferenceStore.setMaintenanceMode(context, true);
        ReadingsFragment readings = page(0, ReadingsFragment.class);
        readTag(new byte[]{0x0b, 0x00, 0x00, 0x01});
        // The tag sync posted the read point tag before the button is awaited.
        assertEquals("0x0b000001", submitted("tag").get("pointTag"));
        View manage = readings.getView().findViewById(R.id.manage_element_button);
        // The button is enabled only once the point's details are known.
        Await.until(manage::isEnabled);
        manage.performClick();

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("Platform 1/0x0b000001/Platform round/Central Station/5b0f6c1e-2a44-4c1b-9d0e-7a1f3c2b8e01",
                open.getStringExtra("extra_element_name") + "/" + open.getStringExtra("extra_element_tag") + "/"
                        + open.getStringExtra("extra_element_zone") + "/" + open.getStringExtra("extra_element_workplace")
                        + "/" + open.getStringExtra("extra_element_contract_guid"));
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, open).setup().get();
        // The maintenance screen shows the tag in upper case.
        assertEquals("0X0B000001", texts(maintenance.findViewById(R.id.element_tag_textview)));
    }

    /** The main screen, launched, showing its tab at this position; answers that tab's page. */
    private <T extends Fragment> T page(int position, Class<T> type) {
        // MainActivity is built once per test; later calls only switch tabs on the same instance.
        if (main == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
        }
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling runs the page switch, so the tab's fragment exists before the search.
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // Fails the test when no fragment of that type is attached.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The incidents tab, showing the types its refresh downloaded. */
    private void incidentTypes() throws Exception {
        page(1, IncidentsFragment.class);
        // The refresh item asks for the incident sync, which the sync below requires before it
        // downloads the types.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        sync(new IncidentSyncAdapter(context), IncidentReportContract.baseUri.getAuthority());
    }

    /** The employee sheet the tab shows, once its texts start with these. */
    private View sheet(String start) throws Exception {
        // A one-element array lets the polled lambda hand the view back, since lambdas capture
        // only effectively final locals.
        View[] sheet = new View[1];
        // Polls until an EmployeeBottomSheet with a view shows text starting with start; if
        // several match, peek keeps the last one.
        Await.until(() -> main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmployeeBottomSheet && f.getView() != null && texts(f.getView()).startsWith(start))
                .peek(f -> sheet[0] = f.getView()).count() > 0);
        return sheet[0];
    }

    /** A tag read on the main screen, as the NFC dispatch hands it over, then the tag sync it asks for. */
    private void readTag(byte[] id) {
        // newIntent delivers the intent to the running activity as NFC dispatch does; the sync
        // after it fails unless the read asked for the tag sync.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
        sync(new SyncAdapter(context), TagContract.baseUri.getAuthority());
    }

    /** The clocking screen the tab opened, handed Ana's tag as the NFC dispatch does, once the server has named her. */
    private static ReadClockingTagActivity clockingRead(Intent open) throws Exception {
        // The mock Tag and the id are both put in the intent, so code reading either extra finds
        // the same id.
        ReadClockingTagActivity screen = Robolectric.buildActivity(ReadClockingTagActivity.class, open).setup()
                .newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, ANA)
                        .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(ANA, new int[0], new Bundle[0], 0L))).get();
        // Waits for page 2, the page whose done message the tests read.
        Await.until(() -> screen.getCurrentPage() == 2);
        return screen;
    }

    /** The report screen the tab opened: types the comment, sends and runs the service it starts; answers its result. */
    private int sendReport(Intent open, String comment) {
        ShiftReportActivity report = Robolectric.buildActivity(ShiftReportActivity.class, open).setup().get();
        ((EditText) report.findViewById(R.id.report_comment_edittext)).setText(comment);
        report.findViewById(R.id.report_send_button).performClick();
        Intent service = StartedServices.next(context, SendEndReportIntentService.class);
        // The report screen only starts the service; running it here stores the report that the
        // shift sync uploads.
        Robolectric.buildIntentService(SendEndReportIntentService.class, service).create().handleIntent();
        return shadowOf(report).getResultCode();
    }

    /** Runs a sync adapter as the sync framework does once the app has asked for its sync. */
    private void sync(AbstractThreadedSyncAdapter adapter, String authority) {
        // syncRequests counts the app's sync requests for this account and authority; the
        // authority is the failure message.
        assertTrue(authority, ShadowContentResolver.getStatus(account, authority).syncRequests > 0);
        // Runs on the test thread with empty extras, so the upload happens before the next
        // assertion polls the backend.
        adapter.onPerformSync(account, new Bundle(), authority, resolver.acquireContentProviderClient(authority), new SyncResult());
    }

    /** The one submission of this kind that reached the server. */
    private Map<String, String> submitted(String kind) throws Exception {
        // Waits for a first post of this kind, then requires exactly one, so a duplicate post
        // fails the test.
        Await.until(() -> !backend.submitted(kind).isEmpty());
        assertEquals(kind, 1, backend.submitted(kind).size());
        return backend.submitted(kind).get(0);
    }

    // Joins the named values with "/", e.g. employeeTag and contractTag give
    // "0x04a1b2c3/0x0c0a0001"; a missing name adds "null".
    private static String fields(Map<String, String> submitted, String... names) {
        StringBuilder values = new StringBuilder();
        for (String name : names) {
            values.append(values.length() > 0 ? "/" : "").append(submitted.get(name));
        }
        return values.toString();
    }

    /** Waits for the list's row showing this text and taps it. */
    private static void click(Activity screen, int listId, String text) throws Exception {
        View[] row = new View[1];
        // Polls the list's children, which are only the rows laid out on screen; a null list, not
        // yet inflated, just keeps waiting.
        Await.until(() -> {
            RecyclerView list = screen.findViewById(listId);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // If several rows contain the text, the last one is tapped.
                if (texts(list.getChildAt(i)).contains(text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    /** Every text shown under the view, joined by "|". */
    private static String texts(View view) {
        // Views that are INVISIBLE or GONE add nothing, so hidden buttons and labels stay out of
        // the asserted strings.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons and edit fields are TextViews too, so their texts count, trimmed.
        if (view instanceof TextView) return ((TextView) view).getText().toString().trim();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // Empty child texts add no separator, so the tab's texts read as "No contract
            // selected|Start service|Start service" rather than with blank fields.
            texts.append(texts.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
        }
        return texts.toString();
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor after counting the rows.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
