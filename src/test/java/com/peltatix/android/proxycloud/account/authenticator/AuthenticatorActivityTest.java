/*
 * Drives AuthenticatorActivity under Robolectric against a MockWebServer whose URL is passed
 * through the proxycloud.api.url system property. The login helper fills the key and IMEI fields,
 * clicks send, then alternates real sleeps with main-looper idling until a snackbar appears and
 * the progress bar is no longer visible. Each test compares that snackbar's text with a string
 * resource. Some tests also check the recorded request, the request count, the form's state or the
 * accounts afterwards.
 */
package com.peltatix.android.proxycloud.account.authenticator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;

import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * The GoogleApiAvailability shadow replaces the real availability check for the activity under
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class AuthenticatorActivityTest {

    /**
     * Fifteen digits; the third test drops the last one to get the length error.
     */
    private static final String IMEI = "356938035643809";

    private final MockWebServer server = new MockWebServer();
    private AuthenticatorActivity activity;

    @Before
    public void setUp() throws IOException {
        // The server must run before the activity is built, so that the property holds its URL
        // when the activity's API client is set up.
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        // Granted beforehand, so the activity does not stop for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
    }

    @After
    public void tearDown() throws IOException {
        // Cleared so the URL does not leak into other test classes in the same JVM.
        System.clearProperty("proxycloud.api.url");
        server.shutdown();
    }

    @Test
    public void refusedLicenceShowsWrongKeyAndAddsNoAccount() throws Exception {
        // what the licence server (and the backend stand-in) answers to a key it refuses
        server.enqueue(new MockResponse().setBody("{\"Fail\":true}"));

        // The three key parts go into separate fields; the body check below expects them joined by
        // hyphens.
        assertEquals(activity.getString(R.string.wrong_key_licence), login("ABCDE", "FGHIJ", "KLMNO", IMEI));

        // Waits up to 5 s for the request and returns null if none came, which fails the next
        // line.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/Licence/Activate", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("licence=ABCDE-FGHIJ-KLMNO") && body.contains("imei=" + IMEI));
        // After a refusal the form is usable again, and no account of the app's type was added.
        assertTrue(activity.findViewById(R.id.key1_editText).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_send_button).getVisibility());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.peltatix.proxycloud").length);
    }

    @Test
    public void inactiveDeviceThenNetworkFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ID\":7,\"IsTrackerNotActive\":true}"));
        assertEquals(activity.getString(R.string.device_not_active), login("ABCDE", "FGHIJ", "KLMNO", IMEI));

        // With the server down, the next login fails at the connection, and the message is the
        // error_occurred text followed by ": " and a detail.
        server.shutdown();
        String message = login("ABCDE", "FGHIJ", "KLMNO", IMEI);
        assertTrue(message, message.startsWith(activity.getString(R.string.error_occurred) + ": "));
    }

    /**
     * Both inputs are rejected locally: a 14-digit IMEI and 4-character key parts. The request
     * count of 0 shows no call reached the server.
     */
    @Test
    public void badImeiAndShortKeyAreRefusedBeforeAnyCall() throws Exception {
        assertEquals(activity.getString(R.string.bad_imei_length), login("ABCDE", "FGHIJ", "KLMNO", "35693803564380"));
        assertEquals(activity.getString(R.string.bad_key_licence), login("ABCD", "FGHI", "KLMN", IMEI));
        assertEquals(0, server.getRequestCount());
    }

    /** Types the key and the IMEI, clicks send and answers the text of the snackbar it ends in. */
    private String login(String key1, String key2, String key3, String imei) throws InterruptedException {
        // an earlier snackbar times out first, so the next one shows at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((EditText) activity.findViewById(R.id.key1_editText)).setText(key1);
        ((EditText) activity.findViewById(R.id.key2_editText)).setText(key2);
        ((EditText) activity.findViewById(R.id.key3_editText)).setText(key3);
        ((EditText) activity.findViewById(R.id.imei_editText)).setText(imei);
        // Sending starts background work; the loop below waits for its outcome.
        activity.findViewById(R.id.login_send_button).performClick();

        // the loader works off the main thread until the form is shown again with a snackbar
        View progress = activity.findViewById(R.id.login_progress_bar);
        // The snackbar is added to the content view, so its text view is looked up among that
        // view's children.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // At most 1200 rounds of a 50 ms sleep plus a 100 ms looper idle, about 60 s of real time.
        // The helper returns null if no snackbar shows up in that time.
        for (int wait = 0; wait < 1200; wait++) {
            // Searches from the last child, so the most recently added snackbar is found first.
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                TextView text = content.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
                // A snackbar found while the progress bar is still visible is ignored, so the text
                // returned is the one shown when the form reappears.
                if (text != null && progress.getVisibility() != View.VISIBLE) {
                    return text.getText().toString();
                }
            }
            // The real sleep gives the background thread time; the idle then runs the main-thread
            // work it posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }
}
