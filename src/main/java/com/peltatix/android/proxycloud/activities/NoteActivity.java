/*
 * Collects note text and an optional camera photo, then either returns them as the activity result
 * when "extra_note_type" is 2, or hands them to SendNoteIntentService and finishes with an empty
 * OK result for any other type, which defaults to 1. The photo is either a file Uri passed to the
 * camera as EXTRA_OUTPUT or, when there is no Uri, the thumbnail bitmap from the camera result;
 * both survive recreation through the saved state. The preview is loaded by the loader with id 10
 * and sized to the ImageView's measured size. That size is only known once the window has focus,
 * so onWindowFocusChanged records it, hides the preview and restarts the loader.
 */
package com.peltatix.android.proxycloud.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.loader.LocationActivity;
import com.peltatix.android.proxycloud.util.BitmapLoader;
import com.peltatix.android.proxycloud.util.FileUtils;
import com.peltatix.android.proxycloud.services.SendNoteIntentService;

import java.io.File;

public class NoteActivity extends LocationActivity implements LoaderManager.LoaderCallbacks<Bitmap> {
    private ImageView photoPreview;
    private EditText noteEditText;
    private Uri photoUri;
    private Bitmap photoBitmap;
    /**
     * Measured preview size; both stay 0 until the window first gains focus, and onCreateLoader
     * builds nothing while either is 0.
     */
    private int photoWidth;
    private int photoHeight;
    /**
     * 2 returns the note to the caller; any other value sends it to the service.
     */
    private int noteType = 1;
    private CardView addPhotoButton;
    private View photoDivider;


    TextView photoInfoText;

    /**
     * If no file or Uri can be made, the camera is still started but without EXTRA_OUTPUT, so
     * onActivityResult falls back to the thumbnail.
     */
    private void startCameraCapture(Intent takePictureIntent) {
        File photoFile = FileUtils.createImageFile(this);
        if (photoFile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                photoUri = FileUtils.getFileUri(this, photoFile);
            } else {
                photoUri = Uri.fromFile(photoFile);
            }

            if (photoUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
        }

        startActivityForResult(takePictureIntent, 100);
    }

    /**
     * Makes the preview visible again after onWindowFocusChanged hid it, and relabels the button
     * to offer a change.
     */
    private void setPhotoPreview(Bitmap bitmap) {
        photoPreview.setImageBitmap(bitmap);
        photoPreview.setVisibility(View.VISIBLE);
        photoDivider.setVisibility(View.VISIBLE);
        photoInfoText.setText(R.string.change_photo);
        photoPreview.setVisibility(View.VISIBLE);
    }

    private Bundle buildResultBundle(String message) {
        Bundle resultBundle = new Bundle();

        resultBundle.putString("extra_message", message);

        // The Uri takes priority over the bitmap, so only one image key is ever set.
        if (photoUri != null) {
            resultBundle.putParcelable("extra_image_uri", photoUri);
        } else if (photoBitmap != null) {
            resultBundle.putParcelable("extra_image_bitmap", photoBitmap);
        }

        Location location = getLastLocation();

        if (location != null) {
            resultBundle.putDouble("extra_lat", location.getLatitude());
            resultBundle.putDouble("extra_lon", location.getLongitude());
        }

        return resultBundle;
    }

    private void submitNote(String message) {
        // Type 2 is the value MaintenanceQuizActivity sends; any other type goes to the service.
        if (noteType == 2) {
            returnNoteResult(message);
        } else {
            sendNoteToService(message);
        }
    }

    private void sendNoteToService(String message) {
        Bundle resultBundle = buildResultBundle(message);

        Intent noteIntentService = new Intent(this, SendNoteIntentService.class);
        noteIntentService.putExtras(resultBundle);
        startService(noteIntentService);

        // The service path returns no extras, so callers get only RESULT_OK.
        setResult(RESULT_OK, new Intent());

        finish();
    }

    private void returnNoteResult(String message) {
        Bundle resultBundle = buildResultBundle(message);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultBundle);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // A null bitmap is ignored and the preview stays hidden.
        if (loader.getId() == 10 && data != null) {
            setPhotoPreview(data);
        }
    }

    public void addPhotoFromCameraButtonHandler(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no camera app installed, resolveActivity returns null and the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startCameraCapture(takePictureIntent);
        }
    }

    public void cancelNoteButtonHandler(View view) {
        finish();
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        Loader<Bitmap> loader = null;

        // Returns null when the size is unknown or there is no image. The bitmap is preferred
        // here, while buildResultBundle prefers the Uri.
        if (id == 10 && photoHeight > 0 && photoWidth > 0) {
            if (photoBitmap != null) {
                loader = new BitmapLoader(NoteActivity.this, photoBitmap, photoWidth, photoHeight);
            } else if (photoUri != null) {
                loader = new BitmapLoader(NoteActivity.this, photoUri, photoWidth, photoHeight);
            }
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            // OK with null data keeps photoUri, because the camera wrote to that file; OK with
            // data and no Uri takes the thumbnail. A cancel clears both and restores the add-photo
            // label.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    System.out.println("URI: " + photoUri);
                    // Without EXTRA_OUTPUT the camera returns only a thumbnail, under "data".
                    if (photoUri == null) {
                        photoBitmap = data.getParcelableExtra("data");
                    }
                } else {
                    photoBitmap = null;
                }
            } else {
                photoUri = null;
                photoBitmap = null;
                photoInfoText.setText(R.string.add_photo);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String backupNote = null;

        if (getIntent() != null) {
            // Defaults to 1 when the extra is missing.
            noteType = getIntent().getIntExtra("extra_note_type", 1);

            if (getIntent().hasExtra("extra_backup_message")) {
                backupNote = getIntent().getStringExtra("extra_backup_message");
            }
        }

        // Both layouts must contain every id looked up below, because the same findViewById calls
        // follow either choice.
        if (noteType == 2) {
            setContentView(R.layout.activity_maintenance_note);
        } else {
            setContentView(R.layout.activity_note);
        }

        noteEditText = findViewById(R.id.note_text_edittext);

        photoInfoText = findViewById(R.id.photoInfo);

        photoDivider = findViewById(R.id.note_photo_divider);

        photoPreview = findViewById(R.id.note_photo_imageview);

        addPhotoButton = findViewById(R.id.note_add_photo_button);

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request storage and camera permissions if any is missing
                if (ContextCompat.checkSelfPermission(NoteActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(NoteActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(NoteActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    addPhotoFromCameraButtonHandler(v);
                } else {
                    // All three permissions are requested together with code 0 whenever any one of
                    // them is missing.
                    ActivityCompat.requestPermissions(NoteActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
                }
            }
        });

        // Prefills the text of an earlier note so the user can edit it rather than retype it.
        if (backupNote != null && !backupNote.isEmpty()) {
            noteEditText.setText(backupNote);
        }

        buildApiClient();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Bitmap imageBitmap = savedInstanceState.getParcelable("extra_image_bitmap");

        if (imageBitmap != null) {
            photoBitmap = imageBitmap;
        }

        Uri imageUri = savedInstanceState.getParcelable("extra_image_uri");

        if (imageUri != null) {
            photoUri = imageUri;
        }

        // Restores the type so submitNote keeps the same path after recreation; a missing key
        // reads back as 1.
        noteType = savedInstanceState.getInt("extra_note_type", 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (photoBitmap != null) {
            outState.putParcelable("extra_image_bitmap", photoBitmap);
        }

        if (photoUri != null) {
            outState.putParcelable("extra_image_uri", photoUri);
        }

        outState.putInt("extra_note_type", noteType);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus is used as the point where layout has run, so measured sizes are real. It also
            // fires on return from the camera, which reloads the new photo.
            photoHeight = photoPreview.getMeasuredHeight();
            photoWidth = photoPreview.getMeasuredWidth();
            photoPreview.setVisibility(View.GONE);

            if (photoBitmap != null || photoUri != null) {
                getSupportLoaderManager().restartLoader(10, null, this);
            }
        }
    }

    public void sendNoteButtonHandler(View view) {
        String note = noteEditText.getText().toString();

        TextInputLayout noteInputLayout = findViewById(R.id.note_input_layout);

        // Only an empty string is rejected; the text is not trimmed, so a note of just spaces is
        // accepted.
        if (!note.isEmpty()) {
            // Null checks allow for a layout without the input wrapper, where no error can be
            // shown.
            if (noteInputLayout != null) noteInputLayout.setErrorEnabled(false);

            submitNote(note);
        } else {
            if (noteInputLayout != null) {
                noteInputLayout.setErrorEnabled(true);
                noteInputLayout.setError(getString(R.string.field_required));
            }
        }
    }
}
