/*
 * Uploads locally stored activity reports to the server as a sync adapter and keeps each row's
 * sync flag in the content provider. Each sync first deletes reports at least a month old. It then
 * gets an auth token and the account's stored IMEI and reads every row whose flag is 0, oldest
 * first. ColumnIndexes and ActivityReport copy each row into memory. doSync uploads the list one
 * report at a time through Retrofit, and each asynchronous answer sets or clears the row's flag
 * through markSynced while counting the outcome in the shared SyncResult.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.data.ActivityReportContract;
import com.peltatix.android.proxycloud.util.DeviceInfo;
import com.peltatix.android.proxycloud.util.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySyncAdapter extends AbstractThreadedSyncAdapter {
  private static final String TAG = ActivitySyncAdapter.class.getSimpleName();
  private final Context context;
  private final AccountManager accountManager;
  private final ContentResolver resolver;
  /**
   * Bound to the looper of the thread that builds the adapter; doSync posts each next upload
   * through it, so all uploads after the first run later from that thread's queue, not inside
   * onPerformSync.
   */
  private final android.os.Handler handler = new android.os.Handler();

  public ActivitySyncAdapter(Context context) {
    super(context, true);
    this.context = context;
    resolver = context.getContentResolver();
    accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    Log.d(TAG, "onPerformSync: ");
    // Cleanup runs before the query, so a report at least a month old is dropped whether or not it
    // was ever uploaded.
    deleteOldData();

    try {
      // Blocks until the account manager returns a token; true lets it notify the user when
      // credentials are needed, and any failure jumps to the catch below.
      final String token = accountManager.blockingGetAuthToken(account, "Normal access", true);
      final String imei = accountManager.getUserData(account, "userImei");
      Cursor cursor = queryUnsyncedReports();

      // ContentResolver.query can return null when the provider cannot be reached; then nothing is
      // uploaded in this sync.
      if(cursor != null) {
        ColumnIndexes indexes = new ColumnIndexes(cursor).resolveColumns();
        // One UTC calendar serves every row; load copies the date parts into ints at once, so each
        // report keeps its own values although the calendar is reused.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        List<ActivityReport> activityReports = new ArrayList<>();
        while(cursor.moveToNext()) {
          ActivityReport item = new ActivityReport(cursor, indexes, calendar).load();
          // A row is flagged as synced only once the server has accepted its upload, so a row
          // whose upload never ran is picked up again by the next sync.
          activityReports.add(item);
        }

        // ActivityReport holds the cursor but reads it only in load, so closing it here leaves
        // every loaded value in place for the delayed uploads.
        cursor.close();

        String version = DeviceInfo.getVersionLabel(context);
        ProxyCloudApiClient service = ApiFactory.createService(ProxyCloudApiClient.class);

        Log.i(TAG, "onPerformSync: " + activityReports.size());
        // Starts the chain at index 0; with an empty list doSync does nothing.
        doSync(0, activityReports, service, syncResult, token, imei, version);
      }
    } catch (Exception e) {
      // Any failure, including a failed token fetch, is logged and counted in syncResult, so the
      // sync is not reported as a success; rows not yet uploaded are still unsynced.
      Crashlytics.logException(e);
      SyncFailures.count(syncResult, e);
    }
  }

  /**
   * Requests a sync only when exactly one account of this type exists; with none or several it
   * only logs. Expedited moves the request ahead of queued syncs, and manual makes it ignore the
   * auto-sync setting and backoff.
   */
  public static void syncImmediately(Context context) {
    AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");

    if (accounts.length == 1) {
      Account syncAccount = accounts[0];
      Bundle bundle = new Bundle();
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

      ContentResolver.requestSync(syncAccount, context.getString(R.string.activity_provider_authority), bundle);
    }
    else {
      Log.i(TAG, "syncImmediately: bad number of accounts");
    }
  }

  // uploads the reports one at a time, three seconds apart
  private void doSync(final int index, final List<ActivityReport> activityReports, final ProxyCloudApiClient service,
      final SyncResult syncResult, final String token, final String imei, final String version) {
    // Recursion stops once index reaches the list size. With 3 reports, uploads for index 0, 1 and
    // 2 start at about 0, 3 and 6 seconds, and the call with index 3 does nothing. numEntries
    // counts each started upload, not each completed one.
    if (activityReports.size() > index) {
      Log.i(TAG, "doSync: " + index);
      syncResult.stats.numEntries++;
      ActivityReport activityReport = activityReports.get(index);
      // uploadActivity only enqueues the request, so the next upload is timed from this post, not
      // from the server's answer.
      uploadActivity(activityReport, service, syncResult, token, imei, version);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          doSync(index + 1, activityReports, service, syncResult, token, imei, version);
        }
      }, 3000);
    }
  }

  private void uploadActivity(final ActivityReport report, ProxyCloudApiClient service, final SyncResult result, String token, String imei,
      String version) {
    Log.i(TAG, "callService: " + report.getRowId());
    String photo = null;

    // A null or empty image field sends no photo; otherwise the image at the stored content URI is
    // sent as a Base64 JPEG.
    if (report.getImage() != null && !report.getImage().isEmpty()) {
      Uri uri = Uri.parse(report.getImage());
      photo = FileUtils.uriToBase64(context, uri);
    }

    Call<Void> call = service.submitActivity(report.getActivityId(), report.getElement(), report.getStateData(), report.getNote(), photo,
        token, imei, report.getYear(),
        report.getMonth(), report.getDay(), report.getHour(), report.getMinute(), report.getSecond(), report.getEmployee(), report.getContractTag(),
        report.getContractGuid(), report.getLatitude(), report.getLongitude(), report.getTimeOffset(), version);

    // enqueue sends the request off this thread and calls back later, so markSynced and the stats
    // changes happen after this method has returned.
    call.enqueue(new Callback<Void>() {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response) {
        // A 2xx answer flags the row as synced; any other code clears the flag, so the row is
        // picked up again on the next sync.
        if (!response.isSuccessful()) {
          // error happened, so we reset
          markSynced(report.getRowId(), false, result);
          result.stats.numSkippedEntries++;
        } else {
          markSynced(report.getRowId(), true, result);
        }
      }

      @Override
      public void onFailure(Call<Void> call, Throwable t) {
        // error happened, so we reset
        markSynced(report.getRowId(), false, result);
        // An answer with a non-2xx code counts as a skipped entry, while no answer at all counts
        // as an I/O exception; both also add an update in markSynced.
        result.stats.numIoExceptions++;
      }
    });
  }

  /**
   * Deletes rows whose stored date in millis is at or before the same moment one calendar month
   * ago, with the day clamped when that month is shorter. Errors are only reported, so a failed
   * cleanup does not stop the upload that follows.
   */
  private void deleteOldData() {
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    calendar.add(Calendar.MONTH, -1);
    long millis = calendar.getTimeInMillis();
    try {
      int deleted = resolver.delete(ActivityReportContract.contentUri, "activity_report_date <= ?",
          new String[] { Long.toString(millis)});
      if(deleted > 0) {
        Log.d(TAG, "deleteOldData: " + deleted);
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * Returns all columns of unsynced rows ordered by report date ascending, so the oldest reports
   * are uploaded first.
   */
  private Cursor queryUnsyncedReports() {
    return resolver.query(ActivityReportContract.contentUri, null, "activity_report_is_sync = ?",
        new String[] {"0"}, "activity_report_date");
  }

  /**
   * Counted as an update whether the flag is set after an accepted upload or reset after a failed
   * one.
   */
  private void markSynced(int rowId, boolean isSynced, SyncResult result) {
    ContentValues values = new ContentValues();
    values.put("activity_report_is_sync", isSynced);
    resolver.update(ActivityReportContract.contentUri, values, "_id = ?",
        new String[] {Integer.toString(rowId)});
    result.stats.numUpdates++;
  }

  /**
   * Looks each column up by name once per cursor, so the row loop uses plain indexes.
   * resolveColumns must run before any getter, since until then every index is 0; getColumnIndex
   * gives -1 for a column the cursor lacks.
   */
  private class ColumnIndexes {
    private int idIndex;
    private int dateIndex;
    private int employeeIndex;
    private int contractTagIndex;
    private int contractGuidIndex;
    private int latitudeIndex;
    private int longitudeIndex;
    private int timeOffsetIndex;
    private int activityIdIndex;
    private int isSyncIndex;
    private int elementIndex;
    private int noteIndex;
    private int imageIndex;
    private int stateDataIndex;
    private Cursor cursor;

    public ColumnIndexes(Cursor cursor) {
      this.cursor = cursor;
    }

    public int getActivityIdIndex() {
      return activityIdIndex;
    }

    public int getContractGuidIndex() {
      return contractGuidIndex;
    }

    public int getContractTagIndex() {
      return contractTagIndex;
    }

    public int getDateIndex() {
      return dateIndex;
    }

    public int getElementIndex() {
      return elementIndex;
    }

    public int getEmployeeIndex() {
      return employeeIndex;
    }

    public int getIdIndex() {
      return idIndex;
    }

    public int getIsSyncIndex() {
      return isSyncIndex;
    }

    public int getLatitudeIndex() {
      return latitudeIndex;
    }

    public int getLongitudeIndex() {
      return longitudeIndex;
    }

    public int getNoteIndex() {
      return noteIndex;
    }

    public int getImageIndex() {
      return imageIndex;
    }

    public int getStateDataIndex() {
      return stateDataIndex;
    }

    public int getTimeOffsetIndex() {
      return timeOffsetIndex;
    }

    public ColumnIndexes resolveColumns() {
      idIndex = cursor.getColumnIndex("_id");
      dateIndex = cursor.getColumnIndex("activity_report_date");
      employeeIndex = cursor.getColumnIndex("activity_report_employee");
      contractTagIndex = cursor.getColumnIndex("activity_report_contract_tag");
      contractGuidIndex = cursor.getColumnIndex("activity_report_contract_guid");
      latitudeIndex = cursor.getColumnIndex("activity_report_latitude");
      longitudeIndex = cursor.getColumnIndex("activity_report_longitude");
      timeOffsetIndex = cursor.getColumnIndex("activity_report_time_offset");
      activityIdIndex = cursor.getColumnIndex("activity_report_activity_id");
      elementIndex = cursor.getColumnIndex("activity_report_element");
      isSyncIndex = cursor.getColumnIndex("activity_report_is_sync");
      noteIndex = cursor.getColumnIndex("activity_report_note");
      imageIndex = cursor.getColumnIndex("activity_report_image");
      stateDataIndex = cursor.getColumnIndex("activity_report_state_data");
      return this;
    }
  }

  /**
   * Copy of one cursor row. The cursor must be positioned on that row when load runs, and the
   * getters hold real values only after it.
   */
  private class ActivityReport {
    private Cursor cursor;
    private ColumnIndexes columns;
    private Calendar calendar;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private String employee;
    private String contractTag;
    private String contractGuid;
    private double longitude;
    private double latitude;
    private int activityId;
    private String element;
    private String note;
    private String image;
    private String stateData;
    private int rowId;
    private long timeOffset;

    public ActivityReport(Cursor cursor, ColumnIndexes columns, Calendar calendar) {
      this.cursor = cursor;
      this.columns = columns;
      this.calendar = calendar;
    }

    public int getActivityId() {
      return activityId;
    }

    public String getContractGuid() {
      return contractGuid;
    }

    public String getContractTag() {
      return contractTag;
    }

    public int getDay() {
      return day;
    }

    public String getElement() {
      return element;
    }

    public String getEmployee() {
      return employee;
    }

    public int getHour() {
      return hour;
    }

    public int getRowId() {
      return rowId;
    }

    public String getImage() {
      return image;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }

    public int getMinute() {
      return minute;
    }

    public int getMonth() {
      return month;
    }

    public String getNote() {
      return note;
    }

    public int getSecond() {
      return second;
    }

    public String getStateData() {
      return stateData;
    }

    public long getTimeOffset() {
      return timeOffset;
    }

    public int getYear() {
      return year;
    }

    public ActivityReport load() {
      rowId = cursor.getInt(columns.getIdIndex());
      long dateInMillis = cursor.getLong(columns.getDateIndex());
      // The stored date is epoch millis; since the calendar is in UTC, every date part sent is a
      // UTC value, and the local offset travels separately as timeOffset.
      calendar.setTimeInMillis(dateInMillis);
      year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from zero, so one is added: a January date yields 0 and is sent as
      // 1.
      month = calendar.get(Calendar.MONTH) + 1;
      day = calendar.get(Calendar.DAY_OF_MONTH);
      hour = calendar.get(Calendar.HOUR_OF_DAY);
      minute = calendar.get(Calendar.MINUTE);
      second = calendar.get(Calendar.SECOND);
      employee = cursor.getString(columns.getEmployeeIndex());
      contractTag = cursor.getString(columns.getContractTagIndex());
      contractGuid = cursor.getString(columns.getContractGuidIndex());
      latitude = cursor.getDouble(columns.getLatitudeIndex());
      longitude = cursor.getDouble(columns.getLongitudeIndex());
      activityId = cursor.getInt(columns.getActivityIdIndex());
      cursor.getInt(columns.getIsSyncIndex());
      element = cursor.getString(columns.getElementIndex());
      note = cursor.getString(columns.getNoteIndex());
      image = cursor.getString(columns.getImageIndex());
      stateData = cursor.getString(columns.getStateDataIndex());
      timeOffset = cursor.getLong(columns.getTimeOffsetIndex());
      return this;
    }
  }
}
