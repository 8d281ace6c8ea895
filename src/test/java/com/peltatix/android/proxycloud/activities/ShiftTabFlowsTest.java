package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.backend.BackendStandIn;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.fragments.EmployeeBottomSheet;
import com.peltatix.android.proxycloud.fragments.ShiftsFragment;
import com.peltatix.android.proxycloud.services.SendEndReportIntentService;
import com.peltatix.android.proxycloud.sync.ShiftSyncAdapter;
import com.peltatix.android.proxycloud.sync.SyncAdapter;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowAccountManagerHost;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;

import java.util.List;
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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowAccountManagerHost.class, ShadowRetrofitPlatform.class},
        instrumentedPackages = "retrofit2")
public class ShiftTabFlowsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Account account = new Account("Guard 7", "com.peltatix.proxycloud");
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start(0, "stubs/backend/data.json");
        System.setProperty("proxycloud.api.url", backend.url());
        AccountManager manager = AccountManager.get(context);
        Bundle userData = new Bundle();
        userData.putString("userImei", "356938035643809");
        userData.putString("userMode", "normal");
        manager.addAccountExplicitly(account, "", userData);
        manager.setAuthToken(account, "Normal access", "LIC-1");
        // The modes as a login stores them (AuthenticatorActivity.applyPreferences).
        PreferenceStore.setLicenceId(context, 7);
        PreferenceStore.setCleaningMode(context, false);
        PreferenceStore.setMandownMode(context, false);
        PreferenceStore.setMaintenanceMode(context, false);
        PreferenceStore.setContractChooseMode(context, "List");
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("proxycloud.api.url");
    }

    @Test
    public void startServiceWithTheReadEmployeeIsPostedAndShown() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        readTag(controller, new byte[]{0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3});
        Await.until(() -> PreferenceStore.getEmployeeTag(context) != null);
        ShiftsFragment shifts = page(main, 2, ShiftsFragment.class);
        shifts.getView().findViewById(R.id.service_button).performClick();
        ShadowLooper.idleMainLooper();
        View sheet = find(main, EmployeeBottomSheet.class).getView();
        assertEquals("Ana Torres", ((TextView) sheet.findViewById(R.id.employee_name)).getText().toString());
        sheet.findViewById(R.id.nfc_employee_layout).performClick();

        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        SelectContractActivity contract = Robolectric.buildActivity(SelectContractActivity.class, select.intent).setup().get();
        click(contract, R.id.contract_recycler_view, "Central Station");
        click(contract, R.id.schedule_recycler_view, "Morning");
        shadowOf(main).receiveResult(select.intent, shadowOf(contract).getResultCode(), shadowOf(contract).getResultIntent());

        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        Await.until(() -> !backend.submitted("shiftStart").isEmpty());
        Await.until(() -> texts(shifts.getView()).contains("Finish service"));
        Map<String, String> start = backend.submitted("shiftStart").get(0);
        assertEquals("0x04a1b2c3/0x0c0a0001/11", start.get("employeeTag") + "/" + start.get("contractTag") + "/" + start.get("scheduleID"));
        assertEquals("Central Station|Working time: 0:00 h.|Finish service",
                texts(shifts, R.id.workplace_name_textview, R.id.worktime_textview, R.id.service_button));
    }

    @Test
    public void finishServiceSendsTheReportAndTheTabIsBackToItsStart() throws Exception {
        PreferenceStore.setActiveService(context, "0x0c0a0001", "Metro Transit", "Central Station", 11);
        PreferenceStore.setEmployee(context, "0x04a1b2c3", "Ana Torres", "Ana", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShiftsFragment shifts = page(main, 2, ShiftsFragment.class);
        Await.until(() -> texts(shifts.getView()).contains("Finish service"));
        shifts.getView().findViewById(R.id.service_button).performClick();

        sendReport(main, "All quiet");

        Map<String, String> finish = finished("FinishShift");
        assertEquals("0x04a1b2c3/0x0c0a0001/11/All quiet", finish.get("employeeTag") + "/" + finish.get("contractTag")
                + "/" + finish.get("scheduleID") + "/" + finish.get("message"));
        Await.until(() -> texts(shifts.getView()).contains("Start service"));
        assertEquals("No contract selected|Start service|Start service", texts(shifts.getView()));
    }

    @Test
    public void licence92AsksWhoEndsTheServiceBeforeTheReport() throws Exception {
        PreferenceStore.setLicenceId(context, 92);
        PreferenceStore.setActiveService(context, "0x0c0a0001", "Metro Transit", "Central Station", 12);
        PreferenceStore.setEmployee(context, "0x04a1b2c3", "Ana Torres", "Ana", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShiftsFragment shifts = page(main, 2, ShiftsFragment.class);
        Await.until(() -> texts(shifts.getView()).contains("Finish service"));
        shifts.getView().findViewById(R.id.service_button).performClick();
        ShadowLooper.idleMainLooper();
        View sheet = find(main, EmployeeBottomSheet.class).getView();
        assertEquals("End service as", ((TextView) sheet.findViewById(R.id.header_shift_as_text_view)).getText().toString());
        sheet.findViewById(R.id.tpi_employee_layout).performClick();

        ShadowActivity.IntentForResult tpiStart = shadowOf(main).getNextStartedActivityForResult();
        TPIActivity tpi = Robolectric.buildActivity(TPIActivity.class, tpiStart.intent).setup().get();
        ((EditText) tpi.findViewById(R.id.tpi_edit_text)).setText("1002");
        tpi.findViewById(R.id.send_tpi_button).performClick();
        Await.until(tpi::isFinishing);
        shadowOf(main).receiveResult(tpiStart.intent, shadowOf(tpi).getResultCode(), shadowOf(tpi).getResultIntent());
        // The tab asks again, half a second later, now offering the employee of that code.
        Await.until(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EmployeeBottomSheet
                && f.getView() != null && texts(f.getView()).startsWith("End service as|Luis Ortega")));
        find(main, EmployeeBottomSheet.class).getView().findViewById(R.id.nfc_employee_layout).performClick();

        sendReport(main, "Handover");

        Map<String, String> finish = finished("FinishExtraShift");
        assertEquals("0x04d4e5f6/0x0c0a0001/12/Handover", finish.get("employeeTag") + "/" + finish.get("contractTag")
                + "/" + finish.get("scheduleID") + "/" + finish.get("message"));
        Await.until(() -> texts(shifts.getView()).contains("Start service"));
        assertEquals(null, PreferenceStore.getEmployeeTag(context));
    }

    /** The report screen the tab opened: types the comment, sends, runs the service it starts, answers the tab. */
    private void sendReport(MainActivity main, String comment) {
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        ShiftReportActivity report = Robolectric.buildActivity(ShiftReportActivity.class, open.intent).setup().get();
        ((EditText) report.findViewById(R.id.report_comment_edittext)).setText(comment);
        report.findViewById(R.id.report_send_button).performClick();
        Intent service = shadowOf(context).getNextStartedService();
        Robolectric.buildIntentService(SendEndReportIntentService.class, service).create().handleIntent();
        shadowOf(main).receiveResult(open.intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
    }

    /** Runs the shift sync and answers the one finish that reached the server at this path. */
    private Map<String, String> finished(String path) throws Exception {
        sync(new ShiftSyncAdapter(context), ShiftActionContract.baseUri.getAuthority());
        Await.until(() -> !backend.submitted("shiftFinish").isEmpty());
        assertEquals(1, backend.submitted("shiftFinish").size());
        return backend.submitted("shiftFinish").get(0);
    }

    /** An NFC tag read on the main screen, as the tag dispatch hands it over, then the tag sync. */
    private void readTag(ActivityController<MainActivity> controller, byte[] id) throws Exception {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
        sync(new SyncAdapter(context), TagContract.baseUri.getAuthority());
    }

    /** Waits for the list's row showing this text and taps it. */
    static void click(Activity screen, int listId, String text) throws Exception {
        View[] row = new View[1];
        Await.until(() -> {
            RecyclerView list = screen.findViewById(listId);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    /** Every text shown under the view, joined by "|". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            texts.append(texts.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
        }
        return texts.toString();
    }

    /** Runs a sync adapter as the sync framework does once the app has asked for its sync. */
    private void sync(AbstractThreadedSyncAdapter adapter, String authority) {
        assertTrue(authority, ShadowContentResolver.getStatus(account, authority).syncRequests > 0);
        adapter.onPerformSync(account, new Bundle(), authority,
                context.getContentResolver().acquireContentProviderClient(authority), new SyncResult());
    }

    /** Shows the main screen's tab at this position and answers its page. */
    private static <T extends Fragment> T page(MainActivity main, int position, Class<T> type) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        return find(main, type);
    }

    private static <T extends Fragment> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String texts(Fragment fragment, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) fragment.getView().findViewById(id)).getText());
        }
        return texts.toString();
    }
}
