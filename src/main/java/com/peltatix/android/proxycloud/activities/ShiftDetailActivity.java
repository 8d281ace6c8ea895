/*
 * Shows the one row that the intent's data URI names, as read once in onCreate through the content
 * resolver. Nothing is reloaded while the activity is shown.
 */
package com.peltatix.android.proxycloud.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.util.DateFormatter;

/**
 * One shift_detail row, named by the intent's data URI (ShiftDetailContract/<id>). The rounds line
 * is left out for a presence shift (extra_is_timeshift in the extra_data bundle).
 */
public class ShiftDetailActivity extends AppCompatActivity {
    /**
     * Read by index below: 0 name, 1 contract, 2 customer, 3 and 4 start and end times as longs, 5
     * frequency, 6 rounds.
     */
    private static final String[] PROJECTION = new String[]{
            "shift_detail_name",
            "shift_detail_contract_name",
            "shift_detail_customer_name",
            "shift_detail_time_start",
            "shift_detail_time_end",
            "shift_detail_frequency",
            "shift_detail_revisions"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_detail);

        Bundle data = getIntent().getBundleExtra("extra_data");
        // Without the bundle the shift counts as a rounds shift, and the rounds line is shown.
        boolean isTimeshift = data != null && data.getBoolean("extra_is_timeshift");

        // Try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null, null)) {
            // If the URI matches no row, the layout keeps its default texts and the title is not
            // set.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            setTitle(cursor.getString(0));
            setText(R.id.shift_detail_name_textview, cursor.getString(0));
            setText(R.id.shift_detail_contract_textview, cursor.getString(1));
            setText(R.id.shift_detail_customer_textview, cursor.getString(2));
            setText(R.id.shift_detail_time_textview, getString(R.string.shift_detail_time,
                    DateFormatter.formatDateMedium(this, cursor.getLong(3)),
                    DateFormatter.formatDateMedium(this, cursor.getLong(4))));
            setText(R.id.shift_detail_frequency_textview, cursor.getString(5));
            TextView revisionsView = findViewById(R.id.shift_detail_revisions_textview);
            if (isTimeshift) {
                revisionsView.setVisibility(View.GONE);
            } else {
                // Column 6 is read as an int and formatted into the shift_detail_revisions string.
                revisionsView.setText(getString(R.string.shift_detail_revisions, cursor.getInt(6)));
            }
        }
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }
}
