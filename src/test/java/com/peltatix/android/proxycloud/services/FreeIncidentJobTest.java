/*
 * Follows a free-text incident from its screen to the server. The test fills in and sends
 * FreeIncidentActivity, then runs the intent service the activity started by hand and checks the
 * stored incident row. It then runs an incident sync against a MockWebServer and inspects the form
 * that was posted. setUp gives the account a "Normal access" token, which the server must receive
 * as the licence. It also points the API base URL at the mock server through a system property.
 */
package com.peltatix.android.proxycloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.FreeIncidentActivity;
import com.peltatix.android.proxycloud.data.IncidentReportContract;
import com.peltatix.android.proxycloud.sync.IncidentSyncAdapterTest;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.StartedServices;

import java.net.URLDecoder;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class FreeIncidentJobTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Account account = new Account("guard", "com.peltatix.proxycloud");

    @Before
    public void setUp() throws Exception {
        // The dispatcher answers by path rather than from a queue, so the number and order of
        // requests don't matter. A GET on /api/Incidents? gets an empty JSON array; every other
        // request gets an empty body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().startsWith("/api/Incidents?") ? "[]" : "");
            }
        });
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, null, null);
        // The token stored under "Normal access" is the value later expected as licence=LIC-1.
        accountManager.setAuthToken(account, "Normal access", "LIC-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void freeIncidentIsStoredAndPostedWithItsText() throws Exception {
        // Opened as the incident list opens it, for a result.
        Intent intent = new Intent(context, FreeIncidentActivity.class);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked.
        FreeIncidentActivity activity = Robolectric.buildActivity(FreeIncidentActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.free_incident_text_edittext)).setText("Window broken at gate 2");
        activity.findViewById(R.id.free_incident_send_button).performClick();
        // Sending must both finish the activity and set RESULT_OK, which the calling list screen
        // reads.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // StartedServices.next takes the intent the activity queued for the service. Calling
        // onHandleIntent on the test thread stores the incident before the next query runs.
        Intent started = StartedServices.next(context, SendFreeIncidentIntentService.class);
        Robolectric.buildIntentService(SendFreeIncidentIntentService.class, started).create().get().onHandleIntent(started);
        try (Cursor c = context.getContentResolver().query(IncidentReportContract.contentUri,
                new String[]{"incident_report_is_free", "incident_report_alter_text", "incident_report_type"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The free flag is 1, the text goes into the alter_text column, and the type column
            // holds the localized free_incident string.
            assertEquals(1, c.getInt(0));
            assertEquals("Window broken at gate 2", c.getString(1));
            assertEquals(context.getString(R.string.free_incident), c.getString(2));
        }
        // Storing the incident must have requested exactly one sync for the incident authority.
        assertEquals(1, ShadowContentResolver.getStatus(account, IncidentSyncAdapterTest.AUTHORITY).syncRequests);

        IncidentSyncAdapterTest.performSync(context);
        RecordedRequest request = IncidentSyncAdapterTest.takeRequest(server, "/api/FreeIncident/Submit");
        // The body is URL-encoded form data, so it is decoded first to let plain substrings match.
        // For example, "incidentText=Window+broken+at+gate+2" decodes to "incidentText=Window
        // broken at gate 2".
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("incidentText=Window broken at gate 2"));
        assertTrue(body, body.contains("licence=LIC-1"));
    }
}
