/*
 * Follows a push-token refresh through to licence activation. MyInstanceIDService.onTokenRefresh
 * clears the registered state and starts RegistrationIntentService. The test runs that service by
 * hand, and it posts a form to /api/Licence/Activate on the mock server. setUp gives the account
 * an IMEI, tracker data and a licence token, and saves an earlier token and registration id, so
 * the new registration id can be told apart from the old one. The single test answers with a
 * failure flag and checks that the device stays unregistered while the account data and the tag
 * authority's syncable state remain.
 */
package com.peltatix.android.proxycloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.peltatix.android.proxycloud.gcm.GcmPrefs;
import com.peltatix.android.proxycloud.gcm.MyInstanceIDService;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowRetrofitPlatform;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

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

/**
 * instrumentedPackages makes Robolectric instrument Retrofit's classes, so that the
 * ShadowRetrofitPlatform shadow can apply to them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class RegistrationJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Account account = new Account("worker", "com.peltatix.proxycloud");
    private AccountManager accountManager;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        Bundle userData = new Bundle();
        userData.putString("userImei", "356938035643809");
        userData.putString("userTrackerId", "T-1");
        userData.putString("userTrackerName", "Van 1");
        accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "secret", userData);
        accountManager.setAuthToken(account, "Normal access", "ABCDE-FGHIJ-KLMNO");
        // The saved registration id is the value the new gcmKey must differ from.
        GcmPrefs.save(app, "old-token", "old-registration");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("proxycloud.api.url");
        server.shutdown();
    }

    @Test
    public void refusedLicenceLeavesTheDeviceUnregisteredButTheAccountSyncable() throws Exception {
        // what the licence server (and the backend stand-in) answers
        server.enqueue(new MockResponse().setBody("{\"Fail\":true}"));
        String body = refreshToken();

        // the refusal reaches the main thread meanwhile
        Thread.sleep(1000);
        // Running the main looper here handles whatever was posted during the wait; without it the
        // checks below would see the state from before the answer.
        shadowOf(Looper.getMainLooper()).idle();
        // a new registration id, computed by the hub from the new token, went to the licence server
        assertTrue(body, body.matches("(?s).*gcmKey=[^&]+.*") && !body.contains("gcmKey=old-registration"));
        assertFalse(GcmPrefs.isRegistered(app));
        assertEquals("T-1", accountManager.getUserData(account, "userTrackerId"));
        // The tag authority stays syncable (1) for the account after the refusal.
        assertEquals(1, ContentResolver.getIsSyncable(account, "com.peltatix.android.proxycloud.tag"));
    }

    /** Runs the token refresh and the service it starts; answers the licence request's form. */
    private String refreshToken() throws Exception {
        Robolectric.buildService(MyInstanceIDService.class).create().get().onTokenRefresh();
        // The registered flag is already false before the service runs, so onTokenRefresh itself
        // clears it.
        assertFalse(GcmPrefs.isRegistered(app));
        // The next started service must be RegistrationIntentService, and it is run synchronously
        // with that same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);

        // The request is sent asynchronously, so the test polls until the server has seen one and
        // then takes it, waiting at most 5 seconds.
        Await.until(() -> server.getRequestCount() > 0);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/Licence/Activate", request.getPath());
        String body = URLDecoder.decode(request.getBody().readUtf8(), StandardCharsets.UTF_8);
        // The licence field is the account's auth token, and the imei field comes from the
        // account's user data.
        assertTrue(body, body.contains("licence=ABCDE-FGHIJ-KLMNO") && body.contains("imei=356938035643809"));
        return body;
    }
}
