/*
 * Takes an employee code typed by the user, gets an auth token from the Android account manager,
 * and asks the server for the employee with that code. On a match it saves the employee's settings
 * to preferences and returns the employee's details to the calling activity. Control runs from
 * sendTpiButtonHandler to requestAuthToken, whose callback reads the IMEI from the account and
 * calls fetchEmployee, whose callback finishes the activity or shows an error. The progress dialog
 * is shared by these callbacks and onPause, so each of them checks it for null before dismissing
 * it.
 */
package com.peltatix.android.proxycloud.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.EmployeeInfo;
import com.peltatix.android.proxycloud.data.PreferenceStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TPIActivity extends AppCompatActivity {
    /**
     * Bound in onCreate; the button handlers and network callbacks assume onCreate has already
     * run.
     */
    private EditText codeInput;
    private TextInputLayout codeInputLayout;
    /**
     * Created by requestAuthToken and closed by whichever callback ends the request; onPause nulls
     * it, so a late callback finds nothing to dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Called only from the account manager callback, and only with a non-null token; the token is
     * passed in the licence position of getEmployeeByCode.
     */
    private void fetchEmployee(String authToken, String imei, final String code){
        ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
        Call<EmployeeInfo> call = client.getEmployeeByCode(authToken, imei, code);

        // enqueue runs the request in the background and, on Android, Retrofit delivers onResponse
        // or onFailure on the main thread, so the views can be touched directly here.
        call.enqueue(new Callback<EmployeeInfo>() {
            @Override
            public void onResponse(Call<EmployeeInfo> call, Response<EmployeeInfo> response) {
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Any non-2xx status, such as 404 or 500, gets the same wrong-code message as an
                // unknown or mismatched employee.
                if(response.isSuccessful()){
                    EmployeeInfo employeeInfo = response.body();

                    // The employee is only accepted when the server echoes back the entered code
                    if(employeeInfo.isExists() && code.equals(employeeInfo.getEmployeeCode())){
                        // The result Intent carries tag, name, alias and delegation under these
                        // keys for the caller to read.
                        Bundle extras = new Bundle();
                        extras.putString("employee_tag", employeeInfo.getEmployeeTag());
                        extras.putString("employee_name", employeeInfo.getEmployeeName());
                        extras.putString("employee_alias", employeeInfo.getEmployeeAlias());
                        extras.putInt("employee_delegation", employeeInfo.getDelegation());

                        // Settings are written before finish, so they are already in preferences
                        // when the caller receives RESULT_OK.
                        saveEmployee(employeeInfo);

                        Intent result = new Intent();
                        result.putExtras(extras);

                        // setResult has to come before finish for the caller to receive RESULT_OK
                        // and the extras.
                        setResult(RESULT_OK, result);
                        finish();
                    }else{
                        codeInputLayout.setErrorEnabled(true);
                        codeInputLayout.setError(getString(R.string.wrong_code));
                    }
                }else{
                    codeInputLayout.setErrorEnabled(true);
                    codeInputLayout.setError(getString(R.string.wrong_code));
                }
            }

            @Override
            public void onFailure(Call<EmployeeInfo> call, Throwable t) {
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                codeInputLayout.setErrorEnabled(true);
                codeInputLayout.setError(getString(R.string.wrong_code));
            }
        });
    }

    private void requestAuthToken(final String code){
        // The final true makes the dialog indeterminate; it stays up until a callback or onPause
        // dismisses it.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_title), getResources().getString(R.string.progress_dialog_message), true);

        final AccountManager manager = AccountManager.get(this);
        // Requests a token of type "Normal access" for the "com.peltatix.proxycloud" account type,
        // letting the account manager pick or add an account through this activity.
        manager.getAuthTokenByFeatures("com.peltatix.proxycloud", "Normal access", null, this, null, null, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bundle = future.getResult();
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // With a null token nothing further happens but the progress dialog is removed.
                    if(authToken != null) {
                        String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                        Account account = new Account(accountName, "com.peltatix.proxycloud");
                        // The device IMEI is kept in the account's user data
                        String imei = manager.getUserData(account, "userImei");
                        fetchEmployee(authToken, imei, code);
                    }else if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch (OperationCanceledException e){
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                }catch (Exception e){
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    Crashlytics.log(Log.ERROR, "TPIActivity", e.getMessage());
                    Crashlytics.logException(e);
                }
            }
        }, null);
    }

    private void saveEmployee(EmployeeInfo employeeInfo){
        // A true tag-selection flag stores "Tag"; any other value stores "List".
        String contractChooserType = employeeInfo.isContractSelectionTagMode() ? "Tag" : "List";
        boolean hiddenSettingsMode = employeeInfo.hasHiddenSettings();
        String password = employeeInfo.getSettingsPassword();
        int mandownOff = employeeInfo.getMandownOff();
        int mandownWarn = employeeInfo.getMandownWarnAlarm();

        PreferenceStore.setContractChooseMode(this, contractChooserType);
        PreferenceStore.setLockEnabledSettings(this, hiddenSettingsMode);
        PreferenceStore.setLockPassword(this, password);
        PreferenceStore.setMandownOff(this, mandownOff);
        PreferenceStore.setMandownWarn(this, mandownWarn);
    }

    /**
     * Closing without setResult leaves the default RESULT_CANCELED for the caller.
     */
    public void cancelTpiButtonHandler(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background lets the activity below show through the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.activity_tpi);

        codeInput = findViewById(R.id.tpi_edit_text);
        codeInputLayout = findViewById(R.id.tpi_text_input);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
    }

    public void sendTpiButtonHandler(View v){
        // Clears any earlier error so that a new attempt starts without a stale message.
        codeInputLayout.setErrorEnabled(false);
        String code = codeInput.getText().toString();
        // An empty code shows the field-required error and sends no request.
        if(code != null && !code.isEmpty()){
            requestAuthToken(code);
        }else{
            codeInputLayout.setErrorEnabled(true);
            codeInputLayout.setError(getString(R.string.field_required));
        }
    }
}
