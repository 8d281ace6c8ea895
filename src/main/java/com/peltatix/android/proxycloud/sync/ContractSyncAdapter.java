/*
 * Downloads the contract list and the end report's custom fields from the server and replaces the
 * local copies in two content providers. onPerformSync skips syncs flagged as uploads and
 * otherwise runs fetchContracts. fetchContracts gets a token and the stored IMEI, then enqueues a
 * Retrofit call. Its success callback passes the answer to storeContracts, which also saves the
 * contract selection mode in preferences. syncImmediately requests an expedited manual sync of the
 * contract authority.
 */
package com.peltatix.android.proxycloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.Contract;
import com.peltatix.android.proxycloud.api.tour.ExtraField;
import com.peltatix.android.proxycloud.api.tour.SelectionData;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftReportViewContract;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContractSyncAdapter extends AbstractThreadedSyncAdapter {
  private final Context context;
  private final AccountManager accountManager;
  private final ContentResolver resolver;

  public ContractSyncAdapter(Context context) {
    super(context, true);
    this.context = context;
    resolver = context.getContentResolver();
    accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    // The flag defaults to false, so a sync started with no extras still fetches; only a sync
    // marked as an upload does nothing here.
    boolean syncToServer = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

    if(!syncToServer) {
      // fetch the contract list from the server
      fetchContracts(account);
    }
  }

  private void fetchContracts(Account account) {
    try {
      // Blocks for the token on the sync thread; a failure here or while building the call is only
      // reported to Crashlytics, and no request is made.
      String authToken = accountManager.blockingGetAuthToken(account, "Normal access", true);
      String imei = accountManager.getUserData(account, "userImei");

      ProxyCloudApiClient service = ApiFactory.createService(ProxyCloudApiClient.class);
      Call<SelectionData> call = service.getContracts(authToken, imei, DeviceInfo.getVersionLabel(context));
      // The call is asynchronous, so onPerformSync returns before the answer arrives; failures and
      // non-2xx answers are only logged and never written to the SyncResult.
      call.enqueue(new Callback<SelectionData>() {
        @Override
        public void onResponse(Call<SelectionData> call, Response<SelectionData> response) {
          // Needs both a 2xx code and a body; a 2xx answer without a body is logged like an error
          // and leaves the stored contracts as they were.
          if(response.isSuccessful() && response.body() != null) {
            SelectionData data = response.body();
            storeContracts(data);
          }
          else {
            Log.e("ContractSyncAdapter", response.message());
          }
        }

        @Override
        public void onFailure(Call<SelectionData> call, Throwable t) {
          Log.e("ContractSyncAdapter", "fetchContracts: ", t);
        }
      });
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * Saves the selection mode, deletes every stored contract, and then bulk inserts the new list. A
   * null contract list throws after the mode is saved but before the delete. The end report's
   * custom fields are replaced the same way by the answer's extra fields (none when it has none).
   */
  private void storeContracts(SelectionData selectionData) {
    PreferenceStore.setContractChooseMode(context, selectionData.getSelectionMode());
    List<Contract> contracts = selectionData.getContracts();
    resolver.delete(ContractContract.contentUri, null, null);

    // Collected and then copied into an array because bulkInsert takes ContentValues[]; an empty
    // contract list inserts nothing, so the table stays empty after the delete above.
    Vector<ContentValues> values = new Vector<>(contracts.size());

    for(Contract c : contracts) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("contract_name", c.getName());
      contentValues.put("contract_tag", c.getTag());
      contentValues.put("contract_delegation", c.getDelegation());
      contentValues.put("contract_state", c.getState());
      contentValues.put("contract_customer", c.getCustomer());
      values.add(contentValues);
    }

    ContentValues[] cValues = new ContentValues[values.size()];
    values.toArray(cValues);

    int rows = resolver.bulkInsert(ContractContract.contentUri, cValues);
    Log.d("ContractSyncAdapter", "onResponse: " + rows);

    resolver.delete(ShiftReportViewContract.contentUri, null, null);
    List<ExtraField> extras = selectionData.getExtras();
    if(extras != null) {
      ContentValues[] views = new ContentValues[extras.size()];
      for(int i = 0; i < views.length; i++) {
        ExtraField field = extras.get(i);
        views[i] = new ContentValues();
        views[i].put("shift_report_view_name", field.getName());
        views[i].put("shift_report_view_type", field.getType());
        views[i].put("shift_report_view_description", field.getDescription());
        views[i].put("shift_report_view_is_required", field.isRequired());
      }
      resolver.bulkInsert(ShiftReportViewContract.contentUri, views);
    }
  }

  /**
   * Same request as the activity adapter's, for the contract authority: exactly one account of
   * this type is needed, otherwise it logs and requests nothing.
   */
  public static void syncImmediately(Context context) {
    AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");

    if (accounts.length == 1) {
      Account syncAccount = accounts[0];
      Bundle bundle = new Bundle();
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

      ContentResolver.requestSync(syncAccount, context.getString(R.string.contract_provider_authority), bundle);
    }
    else {
      Log.i("ContractSyncAdapter", "syncImmediately: bad number of accounts");
    }
  }
}
