/*
 * Builds the report form in onCreate. Licence-specific views are shown or left hidden, and one
 * EditText per stored report view is added. sendReportButtonHandler reads every field into extras
 * of one intent, starts the service and finishes with RESULT_OK. The send step repeats onCreate's
 * licence checks in the same order, so only the fields that were shown are sent. The location
 * comes from LocationActivity's getLastLocation.
 */
package com.peltatix.android.proxycloud.activities;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.customviews.SignatureView;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftReportViewContract;
import com.peltatix.android.proxycloud.loader.LocationActivity;
import com.peltatix.android.proxycloud.services.SendEndReportIntentService;

import java.util.HashMap;

/**
 * The end-of-service report: a comment, a signature, the licence's own fields (three extra texts
 * under licence 92, a check list under 164) and one field per stored report view. Sending hands it
 * to SendEndReportIntentService, which stores the END_SERVICE action and ends the service.
 */
public class ShiftReportActivity extends LocationActivity {
    private EditText commentEditText;
    /**
     * Always three fields, sent as report_extra_text1 to report_extra_text3.
     */
    private EditText[] extraEditTexts;
    private EditText checkListEditText;
    /**
     * Holds only the EditTexts that addCustomViews creates; the send step casts every child to
     * EditText.
     */
    private LinearLayout customViewsLayout;
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_report);

        commentEditText = findViewById(R.id.report_comment_edittext);
        extraEditTexts = new EditText[]{findViewById(R.id.report_text1_edittext),
                findViewById(R.id.report_text2_edittext), findViewById(R.id.report_text3_edittext)};
        checkListEditText = findViewById(R.id.report_check_list_edittext);
        customViewsLayout = findViewById(R.id.report_custom_views_layout);
        signatureView = findViewById(R.id.report_signature_view);

        // Licence 92 is checked first, so if both licences hold, only the three extra texts are
        // shown and sent.
        if (PreferenceStore.isLicence92(this)) {
            findViewById(R.id.report_extra_layout).setVisibility(View.VISIBLE);
        } else if (PreferenceStore.isLicence164(this)) {
            checkListEditText.setVisibility(View.VISIBLE);
        }
        addCustomViews();

        buildApiClient();
    }

    /**
     * One text field per shift_report_view row, keyed by the view's name.
     */
    private void addCustomViews() {
        try (Cursor cursor = getContentResolver().query(ShiftReportViewContract.contentUri,
                new String[]{"shift_report_view_name", "shift_report_view_description"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                EditText field = new EditText(this);
                // The tag carries the view's name and becomes the key in
                // report_extra_custom_views. Two rows with the same name end as one map entry,
                // with the later field's text.
                field.setTag(cursor.getString(0));
                field.setHint(cursor.getString(1));
                customViewsLayout.addView(field);
            }
        }
    }

    public void sendReportButtonHandler(View view) {
        Intent report = new Intent(this, SendEndReportIntentService.class);
        report.putExtra("report_extra_comment", commentEditText.getText().toString());
        String signature = signatureView.toBase64();
        // toBase64 returns null for an unsigned pad or an unmeasured view; the image extra is then
        // left out.
        if (signature != null) {
            report.putExtra("report_extra_image", signature);
        }
        Location location = getLastLocation();
        // With no fix yet, both coordinates are omitted rather than sent as zero.
        if (location != null) {
            report.putExtra("report_extra_lat", location.getLatitude());
            report.putExtra("report_extra_lon", location.getLongitude());
        }
        // Set by MultiShiftsFragment from the clock-out tag read.
        String employee = getIntent().getStringExtra("extra_employee_tag");
        if (employee != null) {
            report.putExtra("report_extra_employee", employee);
        }
        if (PreferenceStore.isLicence92(this)) {
            for (int i = 0; i < extraEditTexts.length; i++) {
                report.putExtra("report_extra_text" + (i + 1), extraEditTexts[i].getText().toString());
            }
        } else if (PreferenceStore.isLicence164(this)) {
            report.putExtra("report_extra_check_list", checkListEditText.getText().toString());
        }
        HashMap<String, String> customViews = new HashMap<>();
        for (int i = 0; i < customViewsLayout.getChildCount(); i++) {
            EditText field = (EditText) customViewsLayout.getChildAt(i);
            customViews.put((String) field.getTag(), field.getText().toString());
        }
        // HashMap is Serializable, so the whole map travels as one extra; it is empty when there
        // are no report views.
        report.putExtra("report_extra_custom_views", customViews);
        startService(report);

        // Set only here; cancelling leaves the default RESULT_CANCELED for the caller.
        setResult(RESULT_OK);
        finish();
    }

    public void cancelReportButtonHandler(View view) {
        finish();
    }
}
