package com.peltatix.android.proxycloud.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.loader.LocationActivity;
import com.peltatix.android.proxycloud.services.SendFreeIncidentIntentService;
import com.peltatix.android.proxycloud.util.FileUtils;

import java.io.File;

/**
 * Screen for writing a free-text incident with an optional camera photo. It sends the incident
 * through SendFreeIncidentIntentService and answers RESULT_OK to the incident list, which started
 * it for a result.
 */
public class FreeIncidentActivity extends LocationActivity {
    private EditText incidentEditText;
    private TextView photoInfoText;
    private Uri photoUri;

    /**
     * If no file or URI could be made, the camera is still launched, but without EXTRA_OUTPUT.
     * Request code 100 is matched in onActivityResult.
     */
    private void startCameraCapture(Intent takePictureIntent) {
        File photoFile = FileUtils.createImageFile(this);
        if (photoFile != null) {
            photoUri = FileUtils.getFileUri(this, photoFile);

            if (photoUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
        }

        startActivityForResult(takePictureIntent, 100);
    }

    /**
     * The service takes the photo already in base64, and the location only when one is known.
     */
    private void sendFreeIncident(String text) {
        Intent freeIncidentService = new Intent(this, SendFreeIncidentIntentService.class);
        freeIncidentService.putExtra("incident_extra_text", text);

        if (photoUri != null) {
            freeIncidentService.putExtra("incident_extra_1", FileUtils.uriToBase64(this, photoUri));
        }

        Location location = getLastLocation();

        if (location != null) {
            freeIncidentService.putExtra("incident_extra_lat", location.getLatitude());
            freeIncidentService.putExtra("incident_extra_lon", location.getLongitude());
        }

        startService(freeIncidentService);

        setResult(RESULT_OK, new Intent());

        finish();
    }

    public void addPhotoFromCameraButtonHandler(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startCameraCapture(takePictureIntent);
        }
    }

    public void cancelFreeIncidentButtonHandler(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                photoInfoText.setText(R.string.change_photo);
            } else {
                photoUri = null;
                photoInfoText.setText(R.string.add_photo);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.activity_free_incident);

        incidentEditText = findViewById(R.id.free_incident_text_edittext);

        photoInfoText = findViewById(R.id.free_incident_photo_info);

        findViewById(R.id.free_incident_add_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request storage and camera permissions if any is missing
                if (ContextCompat.checkSelfPermission(FreeIncidentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(FreeIncidentActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(FreeIncidentActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    addPhotoFromCameraButtonHandler(v);
                } else {
                    ActivityCompat.requestPermissions(FreeIncidentActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
                }
            }
        });

        buildApiClient();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The camera may have taken the screen's place: the photo it wrote is kept.
        photoUri = savedInstanceState.getParcelable("extra_image_uri");

        if (photoUri != null) {
            photoInfoText.setText(R.string.change_photo);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (photoUri != null) {
            outState.putParcelable("extra_image_uri", photoUri);
        }

        super.onSaveInstanceState(outState);
    }

    public void sendFreeIncidentButtonHandler(View view) {
        String text = incidentEditText.getText().toString();

        TextInputLayout inputLayout = findViewById(R.id.free_incident_input_layout);

        // An empty incident is never sent.
        if (!text.isEmpty()) {
            inputLayout.setErrorEnabled(false);

            sendFreeIncident(text);
        } else {
            inputLayout.setErrorEnabled(true);
            inputLayout.setError(getString(R.string.field_required));
        }
    }
}
