/*
 * Inserts a maintenance round into the maintenance provider and opens MaintenanceDetailActivity on
 * it the way ShiftsFragment does. It then checks the header texts and the activity list parsed
 * from the row's JSON. The second test checks that a null or empty activities column yields an
 * empty list.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.MaintenanceContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceDetailActivityTest {

    @Test
    public void showsTheRoundAndItsActivitiesByOutstandingCount() {
        Context context = RuntimeEnvironment.getApplication();
        // 15/03/2024 00:00 UTC in .NET ticks, as the shifts tab hands the deadline on.
        long deadline = 1710460800000L * 10000L + 621355968000000000L;
        ContentValues cv = new ContentValues();
        cv.put("shift_maintenance_id", 31);
        cv.put("shift_maintenance_freq_name", "Weekly round");
        cv.put("shift_maintenance_freq_days", 7);
        cv.put("shift_maintenance_freq_checks", 2);
        cv.put("shift_maintenance_deadline", deadline);
        cv.put("shift_maintenance_activities", "["
                + "{\"ActivityId\":1,\"ActivityName\":\"Filters\",\"ElementName\":\"AHU 1\",\"Outstanding\":2,\"ZoneName\":\"Roof\"},"
                + "{\"ActivityId\":2,\"ActivityName\":\"Belts\",\"ElementName\":\"AHU 2\",\"Outstanding\":5,\"ZoneName\":\"Roof\"},"
                + "{\"ActivityId\":3,\"ActivityName\":\"Drains\",\"ElementName\":\"Pump\",\"Outstanding\":0,\"ZoneName\":\"Cellar\"}]");
        Uri row = context.getContentResolver().insert(MaintenanceContract.contentUri, cv);

        // As ShiftsFragment.openMaintenanceDetail starts it.
        Intent intent = new Intent(context, MaintenanceDetailActivity.class);
        // The maintenance id extra is taken from the last path segment of the URI that the insert
        // returned.
        intent.putExtra("extra_maintenance_id", Integer.parseInt(row.getLastPathSegment()));
        intent.putExtra("extra_freq_name", "Weekly round");
        intent.putExtra("extra_freq_deadline", deadline);
        MaintenanceDetailActivity activity = Robolectric.buildActivity(MaintenanceDetailActivity.class, intent).setup().get();
        // Runs pending main-looper work so the loaded row reaches the views.
        ShadowLooper.idleMainLooper();

        assertEquals("Weekly round", text(activity.findViewById(R.id.title_textview)));
        // freq_days 7 and freq_checks 2 are shown as 7 days and 2 times.
        assertEquals("7 days", text(activity.findViewById(R.id.days_textview)));
        assertEquals("2 times", text(activity.findViewById(R.id.checks_textview)));
        // The tick deadline passed as an extra is shown as day/month/year.
        assertEquals("15/03/2024", text(activity.findViewById(R.id.deadline_textview)));

        RecyclerView list = activity.findViewById(R.id.activity_recyclerview);
        list.measure(0, 0);
        // Laid out 2000 pixels tall so that all three rows are bound as children.
        list.layout(0, 0, 480, 2000);
        // Rows are ordered by Outstanding, highest first (5, 2, 0), not by ActivityId, and each
        // subtitle is the zone, a dash and the element.
        String[][] expected = {{"Belts", "Roof – AHU 2", "5"}, {"Filters", "Roof – AHU 1", "2"}, {"Drains", "Cellar – Pump", "0"}};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(list.getChildAt(i).findViewById(R.id.title)));
            assertEquals(expected[i][1], text(list.getChildAt(i).findViewById(R.id.subtitle)));
            assertEquals(expected[i][2], text(list.getChildAt(i).findViewById(R.id.counter)));
        }
    }

    @Test
    public void showsARoundWithoutActivities() {
        Context context = RuntimeEnvironment.getApplication();
        // null stores SQL NULL in the column and "" stores an empty string; each case gets its own
        // row and its own activity.
        for (String activities : new String[]{null, ""}) {
            ContentValues cv = new ContentValues();
            cv.put("shift_maintenance_id", 32);
            cv.put("shift_maintenance_freq_name", "Monthly round");
            cv.put("shift_maintenance_freq_days", 30);
            cv.put("shift_maintenance_freq_checks", 1);
            cv.put("shift_maintenance_activities", activities);
            Uri row = context.getContentResolver().insert(MaintenanceContract.contentUri, cv);

            Intent intent = new Intent(context, MaintenanceDetailActivity.class)
                    .putExtra("extra_maintenance_id", Integer.parseInt(row.getLastPathSegment()));
            MaintenanceDetailActivity activity = Robolectric.buildActivity(MaintenanceDetailActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();

            assertEquals("Monthly round", text(activity.findViewById(R.id.title_textview)));
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.activity_recyclerview)).getAdapter().getItemCount());
        }
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
