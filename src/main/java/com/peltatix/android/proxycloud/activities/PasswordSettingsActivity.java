/*
 * Asks for a password and compares it with the lock password from PreferenceStore. A match
 * finishes with RESULT_OK and an empty extras bundle; a mismatch shows an error and the screen
 * stays open. Cancel finishes without a result, so the caller receives RESULT_CANCELED.
 */
package com.peltatix.android.proxycloud.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;

public class PasswordSettingsActivity extends AppCompatActivity {
    private EditText passwordEdit;
    private TextInputLayout passwordLayout;

    public void cancelButtonHandler(View view) {
        finish();
    }

    public void checkPasswordButtonHandler(View view) {
        // Clears any earlier error before checking the new input.
        passwordLayout.setErrorEnabled(false);

        String password = passwordEdit.getText().toString();

        // Empty input shows the required-field error without reading the stored password.
        if (password == null || password.isEmpty()) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.field_required));
        } else {
            verifyPassword(password);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_password_settings);
        passwordEdit = findViewById(R.id.password_edit_text);
        passwordLayout = findViewById(R.id.password_text_input);
    }

    private void verifyPassword(String password) {
        String storedPassword = PreferenceStore.getLockPassword(this);

        // The comparison is exact and case-sensitive, and when no password is stored, no input can
        // match.
        if (storedPassword != null && storedPassword.equals(password)) {
            Bundle resultBundle = new Bundle();

            Intent resultIntent = new Intent();
            resultIntent.putExtras(resultBundle);

            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.wrong_password));
        }
    }
}
