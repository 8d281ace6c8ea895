/*
 * Runs ContractSyncAdapter once against a MockWebServer and checks what the app then shows. The
 * adapter is pointed at the server through the proxycloud.api.url system property, and it reads a
 * seeded account's licence and IMEI. A stale contract row is stored first, so the test can check
 * that the download replaces the table instead of merging into it. The test also checks the
 * request's query and the tag selection mode preference. It then opens the multi-shift contract
 * screen on the same provider data and clicks one row, then checks the active contract preferences
 * and that row's radio button.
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
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.SelectMultiShiftContractActivity;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class ContractSyncAdapterTest {
    /**
     * Authority given to acquireContentProviderClient and onPerformSync; the adapter writes
     * contracts through the provider registered under it.
     */
    private static final String AUTHORITY = "com.peltatix.android.proxycloud.contract";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One server per test instance; tearDown shuts it down, so each test must start it itself.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Reads every contract_name sorted by name and appends each with a ';' after it, so the result
     * does not depend on insertion order: rows Mall and Harbour give "Harbour;Mall;", and an empty
     * table gives "".
     */
    private String names() {
        try (Cursor cursor = context.getContentResolver().query(ContractContract.contentUri, new String[]{"contract_name"},
                null, null, "contract_name")) {
            StringBuilder names = new StringBuilder();
            while (cursor.moveToNext()) {
                names.append(cursor.getString(0)).append(';');
            }
            return names.toString();
        }
    }

    @Test
    public void downloadedContractsReplaceTheTableAndOneIsChosenForMultiShift() throws Exception {
        // The reply lists Mall before Harbour and sets SelectionMode Tag; the assertions below
        // expect name order from names(), Mall as the list's second child, and tag mode switched
        // on.
        server.enqueue(new MockResponse().setBody("{\"SelectionMode\":\"Tag\",\"Contracts\":["
                + "{\"Name\":\"Mall\",\"Tag\":\"0x0a02\",\"Customer\":\"Retail SA\",\"Delegation\":\"1\",\"State\":\"A\"},"
                + "{\"Name\":\"Harbour\",\"Tag\":\"0x0a01\",\"Customer\":\"Port Ltd\",\"Delegation\":\"1\",\"State\":\"A\"}]}"));
        // The response is queued before start, and the URL only exists once the server has
        // started.
        server.start();
        // The adapter's base URL comes from this property, so it must be set before onPerformSync
        // runs.
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        // The "Normal access" auth token is what the request below must carry as its licence query
        // parameter.
        manager.setAuthToken(account, "Normal access", "LICENCE-1");
        // The userImei user data is expected back as the imei query parameter.
        manager.setUserData(account, "userImei", "IMEI-1");
        ContentResolver resolver = context.getContentResolver();
        // If this old row survived, names() would read "Harbour;Mall;Old;", so the equality check
        // below also proves the table was replaced.
        ContentValues old = new ContentValues();
        old.put("contract_name", "Old");
        old.put("contract_tag", "0x0999");
        old.put("contract_delegation", "1");
        old.put("contract_state", "A");
        old.put("contract_customer", "Gone");
        resolver.insert(ContractContract.contentUri, old);

        try (ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY)) {
            new ContractSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY, client, new SyncResult());
        }
        // Waits up to 5 s and returns null on timeout, which would make the next line throw.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/Contracts", request.getRequestUrl().encodedPath());
        assertEquals("LICENCE-1", request.getRequestUrl().queryParameter("licence"));
        assertEquals("IMEI-1", request.getRequestUrl().queryParameter("imei"));
        assertEquals(DeviceInfo.getVersionLabel(context), request.getRequestUrl().queryParameter("version"));
        // The reply is stored off the calling thread, so the table is polled; Await gives up
        // quietly after its limit, which leaves the assertEquals on the next line to report a
        // failure.
        Await.until(() -> names().equals("Harbour;Mall;"));
        assertEquals("Harbour;Mall;", names());
        assertTrue(PreferenceStore.isTagChooseMode(context));

        // setup() takes the activity through create, start and resume, so its loader starts
        // reading the contracts just stored.
        SelectMultiShiftContractActivity activity = Robolectric.buildActivity(SelectMultiShiftContractActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.multishift_contract_recycler_view);
        // One child per stored contract; layout only runs while Await idles the main looper.
        Await.until(() -> list.getChildCount() == 2);
        assertEquals("Mall", ((TextView) list.getChildAt(1).findViewById(R.id.chosen_contract_name_textView)).getText().toString());
        // Clicking the Mall row should store that contract as the active one.
        list.getChildAt(1).performClick();

        assertEquals("0x0a02", PreferenceStore.getActiveServiceContractTagV2(context));
        assertEquals("Mall", PreferenceStore.getActiveServiceContractNameV2(context));
        // -1 is what the click leaves as the active schedule id for this contract.
        assertEquals(-1, PreferenceStore.getActiveServiceScheduleIdV2(context));
        // The radio button is redrawn after the click on a later looper pass, so the test waits
        // for it before asserting.
        Await.until(() -> ((RadioButton) list.getChildAt(1).findViewById(R.id.contract_radioButton)).isChecked());
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.contract_radioButton)).isChecked());
    }
}
