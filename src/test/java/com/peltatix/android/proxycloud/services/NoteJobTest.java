/*
 * Drives the note feature through its screen, its intent service, its sync adapter and a
 * MockWebServer. typeAndSend fills in and submits NoteActivity, and runStartedService runs the
 * queued SendNoteIntentService on the test thread. runNoteSync runs NoteSyncAdapter once against
 * one queued response and returns the request it caused. Notes are counted by their note_is_sync
 * flag, "0" while waiting and "1" once sent. awaitNotes polls because that flag is set from
 * OkHttp's callback thread. The tests cover a plain note, a note with a camera photo, two notes in
 * one sync, a refused upload, an empty note and a maintenance note handed back to its caller.
 */
package com.peltatix.android.proxycloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.NoteActivity;
import com.peltatix.android.proxycloud.data.NoteContract;
import com.peltatix.android.proxycloud.sync.NoteSyncAdapter;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;
import com.peltatix.android.proxycloud.testing.StartedServices;

import java.io.OutputStream;
import java.net.URLDecoder;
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
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class NoteJobTest {

    /**
     * The authority is taken from NoteContract, so the sync status lookups and the provider client
     * use the provider's own authority.
     */
    private static final String AUTHORITY = NoteContract.baseUri.getAuthority();

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final MockWebServer server = new MockWebServer();
    /**
     * This account's "Normal access" token is the licence expected in every posted note.
     */
    private final Account account = new Account("worker", "com.peltatix.proxycloud");

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("proxycloud.api.url", server.url("/").toString());
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, "Normal access", "LICENCE-TOKEN");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Clearing the property keeps later tests in the same JVM from inheriting this server's
        // URL.
        System.clearProperty("proxycloud.api.url");
    }

    /** Opens the note screen as the readings screen does (type 1) or the maintenance quiz (type 2), types and sends. */
    private NoteActivity typeAndSend(int noteType, String text) {
        Intent intent = new Intent(context, NoteActivity.class).putExtra("extra_note_type", noteType);
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.note_text_edittext)).setText(text);
        activity.findViewById(R.id.note_send_button).performClick();
        return activity;
    }

    private void runStartedService() {
        Intent started = StartedServices.next(context, SendNoteIntentService.class);
        // onHandleIntent runs on the test thread, so the note row exists when this helper returns.
        Robolectric.buildIntentService(SendNoteIntentService.class, started).create().get().onHandleIntent(started);
    }

    private RecordedRequest runNoteSync(MockResponse response) throws Exception {
        server.enqueue(response);
        // The sync runs once on the test thread against the real provider, and its SyncResult is
        // not inspected.
        new NoteSyncAdapter(context).onPerformSync(account, new Bundle(), AUTHORITY,
                resolver.acquireContentProviderClient(AUTHORITY), new SyncResult());
        // Waits up to 30 seconds and returns null if no request arrived, in which case the caller
        // fails on its next use of the result.
        return server.takeRequest(30, TimeUnit.SECONDS);
    }

    private int notes(String sync) {
        // The flag is compared as a string argument, so callers pass "0" or "1".
        try (Cursor cursor = resolver.query(NoteContract.contentUri, null, "note_is_sync = ?", new String[]{sync}, null)) {
            return cursor.getCount();
        }
    }

    /** The answer arrives on OkHttp's thread: waits until that many notes carry the flag. */
    private void awaitNotes(String sync, int count) throws InterruptedException {
        // Polls at most 600 times at 50 ms, about 30 seconds in all. The closing assertEquals
        // makes a timeout fail with both counts shown.
        for (int i = 0; i < 600 && notes(sync) != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, notes(sync));
    }

    @Test
    public void noteIsStoredAndPostedWithTheLicence() throws Exception {
        NoteActivity activity = typeAndSend(1, "Gate 3 left open");
        assertTrue(activity.isFinishing());
        runStartedService();
        assertEquals(1, notes("0"));
        // Storing the note must have requested exactly one sync for the note authority.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

        RecordedRequest request = runNoteSync(new MockResponse());
        assertEquals("/api/Note/Submit", request.getPath());
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("licence=LICENCE-TOKEN"));
        assertTrue(body, body.contains("note=Gate 3 left open"));
        // The form also carries the app version in the form ProxyCloud:1.
        assertTrue(body, body.contains("version=ProxyCloud:1"));
        // An empty 200 response must flip the note's flag to synced.
        awaitNotes("1", 1);
    }

    @Test
    public void photoTheCameraWritesToTheFileProviderIsPostedWithTheNote() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so that the capture intent
        // resolves. The package and class names only need to be resolvable.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class, new Intent(context, NoteActivity.class)).setup().get();
        activity.findViewById(R.id.note_add_photo_button).performClick();

        // The camera writes its picture to the FileProvider URI that the note screen hands it.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must belong to the app's FileProvider authority, because the camera
        // writes through the resolver into that URI.
        assertEquals("com.peltatix.android.proxycloud.provider", output.getAuthority());
        try (OutputStream out = resolver.openOutputStream(output)) {
            // Plays the camera's part by writing a 1600×1200 JPEG at quality 90 into the
            // handed-out URI.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands the capture result back to the activity for the same intent it started.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        ((EditText) activity.findViewById(R.id.note_text_edittext)).setText("Ceiling tile down in ward 4B, area taped off");
        activity.findViewById(R.id.note_send_button).performClick();
        runStartedService();

        String body = URLDecoder.decode(runNoteSync(new MockResponse()).getBody().readUtf8(), "UTF-8");
        // (?s) lets "." cross line breaks, and the pattern requires a non-empty photo value before
        // the next "&".
        assertTrue(body, body.matches("(?s).*photo=[^&]+.*"));
    }

    @Test
    public void noteWhoseUploadHasNotRunStaysUnsynced() throws Exception {
        for (String text : new String[]{"Gate 3 left open", "Fence down"}) {
            // Each note is stored by its own service run, so both notes are unsynced before the
            // sync.
            typeAndSend(1, text);
            runStartedService();
        }

        // Only one response is queued, and the sync runs once for both notes.
        runNoteSync(new MockResponse());
        // The second upload waits 3 s on the main looper, which a stopped process never runs.
        awaitNotes("1", 1);
        // The second note must still be counted as unsynced.
        assertEquals(1, notes("0"));
    }

    @Test
    public void failedUploadLeavesTheNoteUnsynced() throws Exception {
        typeAndSend(1, "Fence down");
        runStartedService();

        // The 500 answer is still sent to the same submit path.
        assertEquals("/api/Note/Submit", runNoteSync(new MockResponse().setResponseCode(500)).getPath());
        // A refused note is left unsynced for the next sync.
        awaitNotes("0", 1);
    }

    @Test
    public void emptyNoteShowsFieldRequiredAndSendsNothing() {
        NoteActivity activity = typeAndSend(1, "");
        TextInputLayout inputLayout = activity.findViewById(R.id.note_input_layout);
        // String.valueOf turns a missing error into the text "null", so the check fails on a
        // comparison instead of throwing.
        assertEquals(activity.getString(R.string.field_required), String.valueOf(inputLayout.getError()));
        assertFalse(activity.isFinishing());
        // With no service started, next returns null.
        assertNull(StartedServices.next(context, SendNoteIntentService.class));
    }

    @Test
    public void maintenanceNoteGoesBackToTheCaller() {
        // Type 2 hands the text back to the caller as extra_message instead of storing it. The
        // test checks that no service was started and that no note exists under either flag value.
        NoteActivity activity = typeAndSend(2, "Filter changed");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Filter changed", shadowOf(activity).getResultIntent().getStringExtra("extra_message"));
        assertNull(StartedServices.next(context, SendNoteIntentService.class));
        assertEquals(0, notes("0") + notes("1"));
    }
}
