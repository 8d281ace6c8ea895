/*
 * Drives SelectContractActivity under Robolectric against a MockWebServer and checks the two ways
 * a contract gets chosen. In the first, a contract is picked from a downloaded list and then a
 * schedule is picked. In the second, an NFC tag matches a contract stored in the content provider.
 * Each test queues the server's JSON replies in the order the activity asks for them. setUp points
 * the app at the server through the proxycloud.api.url system property and registers an account
 * whose auth token and userImei data reappear as the licence and imei query parameters. One test
 * checks ContractListAdapter on its own, in a RecyclerView laid out by hand.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.tour.Contract;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowAccountManagerHost;
import com.peltatix.android.proxycloud.sync.ContractListAdapter;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * instrumentedPackages loads retrofit2 through Robolectric's instrumenting class loader, which
 * shadows of classes in that package need in order to apply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAccountManagerHost.class, ShadowRetrofitPlatform.class}, instrumentedPackages = "retrofit2")
public class SelectContractActivityTest {
    // JUnit 4 builds a new test instance for each test, so every test gets its own server and its
    // own response queue.
    private final MockWebServer server = new MockWebServer();
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The property is set after start so that the URL carries the port the server bound to.
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        // The "Normal access" token and the userImei value are what the first test later finds as
        // licence=LICENCE-1 and imei=IMEI-1 in both request paths.
        manager.setAuthToken(account, "Normal access", "LICENCE-1");
        manager.setUserData(account, "userImei", "IMEI-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void employeeContractAndScheduleAreReturned() throws Exception {
        // MockWebServer hands out queued responses first in, first out, whatever the path. The
        // contract list (SelectionMode List, two contracts) must be queued before the services
        // reply, because it is requested first.
        server.enqueue(new MockResponse().setBody("{\"SelectionMode\":\"List\",\"Contracts\":["
                + "{\"Name\":\"Harbour\",\"Tag\":\"0x0a01\",\"Customer\":\"Port Ltd\"},"
                + "{\"Name\":\"Mall\",\"Tag\":\"0x0a02\",\"Customer\":\"Retail SA\"}]}"));
        // The first service has ScheduleID -1 and no name. The assertions below show it in row 0
        // with the default_service label, while row 1 carries schedule 7.
        server.enqueue(new MockResponse().setBody("{\"Services\":[{\"ScheduleID\":-1},"
                + "{\"ScheduleID\":7,\"Schedule\":\"Night\",\"Frequency\":\"Daily\",\"StartHour\":22,\"EndHour\":6}]}"));
        // The granted permission and the last known network fix are what the result's latitude and
        // longitude extras are asserted against at the end.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(41.38);
        location.setLongitude(2.17);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        // The employee tag travels from this extra into the employeeTag query parameter and comes
        // back unchanged in the result.
        Intent intent = new Intent(context, SelectContractActivity.class).putExtra("extra_employee_tag", "0x04a1");
        SelectContractActivity activity = Robolectric.buildActivity(SelectContractActivity.class, intent).setup().get();

        // The list fills asynchronously after setup, so the test waits until the recycler exists
        // and has both contract rows before asserting.
        Await.until(() -> activity.findViewById(R.id.contract_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.contract_recycler_view)).getChildCount() == 2);
        // takeRequest returns requests in arrival order, so this first one is the contracts
        // lookup.
        assertEquals("/api/Contracts/ContractsByEmployee?licence=LICENCE-1&imei=IMEI-1&employeeTag=0x04a1",
                server.takeRequest(5, TimeUnit.SECONDS).getPath());
        RecyclerView contracts = activity.findViewById(R.id.contract_recycler_view);
        assertEquals("Mall", ((TextView) contracts.getChildAt(1).findViewById(R.id.contract_name_textview)).getText().toString());
        // Tapping row 1 (Mall) must send the services request with that contract's tag, 0x0a02.
        contracts.getChildAt(1).performClick();

        assertEquals("/api/Services?licence=LICENCE-1&imei=IMEI-1&contractTag=0x0a02",
                server.takeRequest(5, TimeUnit.SECONDS).getPath());
        RecyclerView schedules = activity.findViewById(R.id.schedule_recycler_view);
        Await.until(() -> schedules.getChildCount() == 2);
        assertEquals(activity.getString(R.string.default_service),
                ((TextView) schedules.getChildAt(0).findViewById(R.id.schedule_name_text_view)).getText().toString());
        // Picking row 1 (schedule 7) finishes the activity with RESULT_OK, and the result carries
        // the contract, customer, employee, schedule and location.
        schedules.getChildAt(1).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("0x0a02", result.getStringExtra("extra_contract_tag"));
        assertEquals("Mall", result.getStringExtra("extra_contract_name"));
        assertEquals("Retail SA", result.getStringExtra("extra_customer_name"));
        assertEquals("0x04a1", result.getStringExtra("extra_employee_tag"));
        assertEquals(7, result.getIntExtra("extra_selected_schedule_id", 0));
        assertEquals(41.38, result.getDoubleExtra("extra_latitude", 0), 1e-9);
        assertEquals(2.17, result.getDoubleExtra("extra_longitude", 0), 1e-9);
    }

    // The adapter's callback records "name/tag" for each tap. The test expects a tap that arrives
    // before the new items are laid out to record nothing.
    @Test
    public void aContractRowReportsTheListItShowsAndIgnoresATapWhileTheListChanges() {
        List<String> tapped = new ArrayList<>();
        ContractListAdapter adapter = new ContractListAdapter(new View(context), (name, tag) -> tapped.add(name + "/" + tag));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        adapter.setItems(Arrays.asList(new Gson().fromJson("[{\"Name\":\"Harbour\",\"Tag\":\"0x0a01\"}]", Contract[].class)));
        // The first layout creates and binds the row for Harbour.
        layout(list);
        // a new list: until the next layout the row has no position
        adapter.setItems(Arrays.asList(new Gson().fromJson("[{\"Name\":\"Mall\",\"Tag\":\"0x0a02\"}]", Contract[].class)));
        // This click is expected to record nothing, so the final list holds only the tap made
        // after the relayout.
        list.getChildAt(0).performClick();
        layout(list);
        // After the relayout the row is bound to Mall, and the tap records Mall/0x0a02.
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Mall/0x0a02"), tapped);
    }

    // RecyclerView creates and binds its child views only during layout, so the list is measured
    // and laid out by hand at a fixed exact size of 480 by 800.
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    // The server answers with SelectionMode Tag and an empty list, so the only contract the tag
    // lookup can find is the row inserted below into ContractContract's provider.
    @Test
    public void tagOfADownloadedContractReturnsItAndAnUnknownTagIsRefused() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"SelectionMode\":\"Tag\",\"Contracts\":[]}"));
        ContentValues row = new ContentValues();
        row.put("contract_name", "Mall");
        row.put("contract_tag", "0x0a02");
        row.put("contract_delegation", "1");
        row.put("contract_state", "A");
        row.put("contract_customer", "Retail SA");
        // This is the contract the matching tag must return; its name and customer reappear in the
        // result extras.
        context.getContentResolver().insert(ContractContract.contentUri, row);

        // The activity is built with no extras, so no employee tag is given in this flow.
        ActivityController<SelectContractActivity> controller = Robolectric.buildActivity(SelectContractActivity.class).setup();
        SelectContractActivity activity = controller.get();
        // Tags are delivered only once the tag message view exists, so the activity has switched
        // to tag mode first.
        Await.until(() -> activity.findViewById(R.id.tag_message_text_view) != null);

        // newIntent delivers a tag-discovered intent as the system would. An ID that matches no
        // stored contract leaves the activity open and shows unknown_contract_tag.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0b, 0x07}));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.unknown_contract_tag),
                ((TextView) activity.findViewById(R.id.tag_message_text_view)).getText().toString());

        // The ID matching the stored contract finishes the activity. No schedule is chosen in tag
        // mode, so the schedule extra is -1.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0a, 0x02}));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("0x0a02", result.getStringExtra("extra_contract_tag"));
        assertEquals("Mall", result.getStringExtra("extra_contract_name"));
        assertEquals("Retail SA", result.getStringExtra("extra_customer_name"));
        assertEquals(-1, result.getIntExtra("extra_selected_schedule_id", 0));
    }
}
