package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowAuthTokenByFeatures;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAuthTokenByFeatures.class, ShadowRetrofitPlatform.class}, instrumentedPackages = "retrofit2")
public class TPIActivityTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Account account = new Account("worker", "com.peltatix.proxycloud");
        AccountManager manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "Normal access", "LICENCE-1");
        manager.setUserData(account, "userImei", "IMEI-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private TPIActivity sendCode(String code) {
        ActivityController<TPIActivity> controller = Robolectric.buildActivity(TPIActivity.class).setup();
        TPIActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.tpi_edit_text)).setText(code);
        activity.findViewById(R.id.send_tpi_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void knownCodeReturnsEmployeeAndStoresItsSettings() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Exists\":true,\"EmployeeCode\":\"1234\",\"EmployeeTag\":\"0x04a1\","
                + "\"EmployeeName\":\"Ann Smith\",\"EmployeeAlias\":\"Ann\",\"Delegation\":3,\"IsContractSelectionTagMode\":true,"
                + "\"HasHiddenSettings\":true,\"SettingsPassword\":\"secret\",\"MandownOff\":5,\"MandownWarnAlarm\":7}"));

        TPIActivity activity = sendCode("1234");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/Employee?licenceKey=LICENCE-1&imei=IMEI-1&code=1234", request.getPath());
        Await.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("0x04a1", result.getStringExtra("employee_tag"));
        assertEquals("Ann Smith", result.getStringExtra("employee_name"));
        assertEquals("Ann", result.getStringExtra("employee_alias"));
        assertEquals(3, result.getIntExtra("employee_delegation", 0));
        assertTrue(PreferenceStore.isTagChooseMode(context));
        assertTrue(PreferenceStore.isLockEnabledSettings(context));
        assertEquals("secret", PreferenceStore.getLockPassword(context));
        assertEquals(7, PreferenceStore.getMandownWarn(context));
    }

    @Test
    public void unknownCodeShowsWrongCodeAndReturnsNothing() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Exists\":false}"));

        TPIActivity activity = sendCode("9999");

        server.takeRequest(5, TimeUnit.SECONDS);
        TextInputLayout input = activity.findViewById(R.id.tpi_text_input);
        Await.until(() -> input.getError() != null);
        assertEquals(activity.getString(R.string.wrong_code), String.valueOf(input.getError()));
        assertTrue(!activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
