/*
 * Checks MainActivity in three ways. First, which tabs it builds for each mix of the cleaning,
 * man-down and service mode preferences. Second, that the preference-backed LiveData loaders still
 * follow their key after a reset and a new start. Third, the whole path of a scanned NFC tag from
 * the screen into the tag provider, through SyncAdapter to a backend and back onto the screen.
 * Before each test an account with a token and an IMEI is added. The tab checks build a fresh
 * activity each time, so each depends on the preferences set before it, in order.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.backend.BackendStandIn;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.fragments.IncidentsFragment;
import com.peltatix.android.proxycloud.fragments.MultiShiftsFragment;
import com.peltatix.android.proxycloud.fragments.ReadingsFragment;
import com.peltatix.android.proxycloud.fragments.ShiftsFragment;
import com.peltatix.android.proxycloud.loader.BooleanPreferenceLiveData;
import com.peltatix.android.proxycloud.loader.IntegerPreferenceLiveData;
import com.peltatix.android.proxycloud.loader.LongPreferenceLiveData;
import com.peltatix.android.proxycloud.loader.StringPreferenceLiveData;
import com.peltatix.android.proxycloud.services.LocationService;
import com.peltatix.android.proxycloud.sync.SyncAdapter;
import com.peltatix.android.proxycloud.testing.Await;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class MainActivityTest {

    /**
     * Authority of the tag provider; it is used to mark the account syncable, to read its sync
     * status and to run the tag sync.
     */
    private static final String TAG_AUTHORITY = "com.peltatix.android.proxycloud.tag";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = new Account("Peltatix", "com.peltatix.proxycloud");

    @Before
    public void addAccount() {
        // as after a login
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, "", null);
        accountManager.setAuthToken(account, "Normal access", "ABCDE-FGHIJ-KLMNO");
        accountManager.setUserData(account, "userImei", "356938035643809");
    }

    @Test
    public void showsTheTabsOfEachMode() {
        // With no mode set, Readings comes first and the Services tab is a ShiftsFragment.
        assertTabs("Readings Incidents Services", ReadingsFragment.class, IncidentsFragment.class, ShiftsFragment.class);

        PreferenceStore.setCleaningMode(context, true);
        // Cleaning mode keeps the same three pages in reverse order.
        assertTabs("Services Incidents Readings", ShiftsFragment.class, IncidentsFragment.class, ReadingsFragment.class);

        // man-down mode takes over the pages, and the titles follow them
        PreferenceStore.setMandownMode(context, true);
        // the man-down tab binds LocationService: Android creates it and hands its binder over
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationService.class),
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));
        // Man-down mode drops the Services tab and keeps Readings and Incidents; the bind wiring
        // above lets the man-down page reach LocationService while the activity is built.
        assertTabs("Readings Incidents", ReadingsFragment.class, IncidentsFragment.class);

        PreferenceStore.setMandownMode(context, false);
        PreferenceStore.setCleaningMode(context, false);
        // With both modes off again, the service_mode_key preference turns the Services tab into a
        // MultiShiftsFragment.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_mode_key", true).apply();
        assertTabs("Readings Incidents Services", ReadingsFragment.class, IncidentsFragment.class, MultiShiftsFragment.class);
    }

    private void assertTabs(String titles, Class<?>... pages) {
        // A new activity is built on each call, so the adapter reflects the preferences as they
        // stand at that moment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getPageTitle(i).toString());
            // getItem builds the page for each index, and its class is compared with the expected
            // class at the same index.
            Fragment page = ((androidx.fragment.app.FragmentPagerAdapter) adapter).getItem(i);
            assertEquals(pages[i], page.getClass());
        }
        // Titles are compared as a whole list, so both their order and their count must match.
        assertEquals(Arrays.asList(titles.split(" ")), shown);
    }

    @Test
    public void preferenceLoadersStartedAgainAfterAResetReloadOnTheirKey() throws Exception {
        // the tabs' loaders, as a loader manager resets one and may start it again
        List<Boolean> flag = restarted(new BooleanPreferenceLiveData(context, "flag"));
        List<Integer> count = restarted(new IntegerPreferenceLiveData(context, "count"));
        List<Long> date = restarted(new LongPreferenceLiveData(context, "date"));
        List<String> tag = restarted(new StringPreferenceLiveData(context, "tag"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("flag", true)
                .putInt("count", 7).putLong("date", 7L).putString("tag", "seven").commit();
        // Four loaders deliver three values each: the value on the first start, the value on the
        // start after reset, and the committed value, 12 in all.
        Await.until(() -> flag.size() + count.size() + date.size() + tag.size() == 12);
        // Both starts give the type's default (false, 0 or null) because the keys are unset; the
        // third value shows that each restarted loader still hears changes to its key.
        assertEquals("[false, false, true] [0, 0, 7] [0, 0, 7] [null, null, seven]",
                flag + " " + count + " " + date + " " + tag);
    }

    /** The values a loader delivers once started, reset and started again. */
    private static <D> List<D> restarted(Loader<D> loader) throws InterruptedException {
        List<D> values = new ArrayList<>();
        // Each delivered value is appended in the order it arrives.
        loader.registerListener(0, (l, value) -> values.add(value));
        loader.startLoading();
        Await.until(() -> values.size() == 1);
        // reset followed by startLoading, the order a loader manager uses when it starts a reset
        // loader again.
        loader.reset();
        loader.startLoading();
        Await.until(() -> values.size() == 2);
        return values;
    }

    @Test
    public void opensTheSettingsAndStoresAPointReadAndShowsTheServersAnswer() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0, "stubs/backend/data.json");
        // The app's API requests go to the backend started above, which answers from the stubs
        // file and records what is submitted.
        System.setProperty("proxycloud.api.url", backend.url());
        // Makes the account syncable for the tag authority, so a sync request for it is recorded
        // in ShadowContentResolver's status.
        ContentResolver.setIsSyncable(account, TAG_AUTHORITY, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the menu's Settings opens the settings screen
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // a tag tapped outside the app goes to this screen alone
        List<ResolveInfo> readers = context.getPackageManager()
                .queryIntentActivities(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), 0);
        // Exactly one activity takes ACTION_TAG_DISCOVERED, and it is MainActivity.
        assertEquals(1, readers.size());
        assertEquals(MainActivity.class.getName(), readers.get(0).activityInfo.name);
        // as Android delivers an NFC tag to the activity on top
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0b, 0x00, 0x00, 0x01}));
        try (Cursor cursor = context.getContentResolver().query(TagContract.contentUri,
                new String[]{"tag_number", "tag_is_sync"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Each id byte becomes two lowercase hex digits after 0x: 0b 00 00 01 gives
            // 0x0b000001.
            assertEquals("0x0b000001", cursor.getString(0));
            // 0 marks the row as not yet synced.
            assertEquals(0, cursor.getInt(1));
        }
        // Storing the tag also asks for a sync on the tag authority.
        assertTrue(ShadowContentResolver.getStatus(account, TAG_AUTHORITY).syncRequests > 0);

        // the sync framework runs the tag sync
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(TAG_AUTHORITY);
        // The sync is run by hand, with a client for the tag authority, in the way the framework
        // would run it.
        new SyncAdapter(context).onPerformSync(account, new Bundle(), TAG_AUTHORITY, client, new SyncResult());
        client.close();

        TextView point = controller.get().findViewById(R.id.location_tv);
        TextView remark = controller.get().findViewById(R.id.remark_tv);
        // The answer is shown only after the sync, so this polls up to 100 times at 50 ms, idling
        // the main looper each time.
        for (int i = 0; i < 100 && !"Platform 1".contentEquals(point.getText()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Platform 1", point.getText().toString());
        assertEquals("Check the lift as well", remark.getText().toString());
        // The backend's first tag submission carries the read tag as pointTag.
        assertEquals("0x0b000001", backend.submitted("tag").get(0).get("pointTag"));
        backend.stop();
    }
}
