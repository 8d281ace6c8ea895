/*
 * Shows the tag-read table through one CursorLoader and the nested SyncLogsAdapter. Independently
 * of the list, it binds to TagSyncService from onStart to onStop. Through the binder it registers
 * itself as the SyncAdapter's MessageListener, and it clears that registration before unbinding.
 * The list and the messages share no state.
 */
package com.peltatix.android.proxycloud.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.services.TagSyncService;
import com.peltatix.android.proxycloud.sync.SyncAdapter;
import com.peltatix.android.proxycloud.util.DateFormatter;

/**
 * The readings' memory: every stored tag read, newest first, with its sync state and the
 * server's answer. While it is shown, the tag sync's messages appear as toasts.
 */
public class SyncLogsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SyncAdapter.MessageListener {

    /**
     * Read by index in the adapter: 1 tag, 2 date, 3 synced, 4 exists, 5 point, 6 employee,
     * 7 contract.
     */
    private static final String[] COLUMNS = {
            "_id",
            "tag_number",
            "tag_date",
            "tag_is_sync",
            "tag_response_exists",
            "tag_response_point_name",
            "tag_response_employee_name",
            "tag_response_contract_name"
    };

    private SyncLogsAdapter adapter;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect.
     */
    private SyncAdapter syncAdapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to SyncAdapter.SyncBinder, so the service must return that type
            // from its bind.
            syncAdapter = ((SyncAdapter.SyncBinder) service).getService();
            syncAdapter.setListener(SyncLogsActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the connection stays bound and onServiceConnected
            // registers the listener again if the service comes back.
            syncAdapter = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_logs);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.sync_logs);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.sync_logs_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new SyncLogsAdapter(this, findViewById(R.id.empty_view));
        recyclerView.setAdapter(adapter);

        // Loader id 1; onCreateLoader ignores the id.
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The explicit class picks the service; the action string lets the service tell this
        // binding apart.
        Intent intent = new Intent("com.peltatix.android.proxycloud.TAG_SYNC_INFO");
        intent.setClass(this, TagSyncService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The listener is cleared before unbinding, so no toast is posted after onStop. It is
        // skipped if the service never connected.
        if (syncAdapter != null) {
            syncAdapter.setListener(null);
            syncAdapter = null;
        }
        unbindService(connection);
        super.onStop();
    }

    /**
     * Called on the request's thread, so the toast is shown from the main thread.
     */
    @Override
    public void onMessage(final String message) {
        runOnUiThread(() -> {
            // Any message other than employee_change_not_allowed is shown as the offline text.
            int text = "employee_change_not_allowed".equals(message)
                    ? R.string.employee_change_not_allowed : R.string.sync_offline;
            Toast.makeText(SyncLogsActivity.this, text, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // tag_date DESC puts the newest read at position 0.
        return new CursorLoader(this, TagContract.contentUri, COLUMNS, null, null, "tag_date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Shows the loader's cursor; the loader owns it, so it is never closed here.
     */
    private static class SyncLogsAdapter extends RecyclerView.Adapter<SyncLogsAdapter.ViewHolder> {

        private final Context context;
        private final View emptyView;
        private Cursor cursor;

        SyncLogsAdapter(Context context, View emptyView) {
            this.context = context;
            this.emptyView = emptyView;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_sync_log, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position maps one-to-one onto cursor rows, which getItemCount bounds.
            cursor.moveToPosition(position);
            holder.tagView.setText(cursor.getString(1));
            holder.dateView.setText(DateFormatter.formatDateTime(cursor.getLong(2)));
            // An unsynced read has no answer yet; a synced one is either known or unknown.
            int state = cursor.getInt(3) == 0 ? R.string.tag_state_waiting
                    : cursor.getInt(4) == 0 ? R.string.tag_state_unknown : R.string.tag_state_synced;
            holder.stateView.setText(state);
            // Joins the non-empty answer columns 5 to 7 with " · ". For point "Gate", a null
            // employee and contract "North", the text is "Gate · North"; with all three empty it
            // is blank.
            StringBuilder answer = new StringBuilder();
            for (int i = 5; i <= 7; i++) {
                String value = cursor.getString(i);
                if (value != null && !value.isEmpty()) {
                    answer.append(answer.length() > 0 ? " · " : "").append(value);
                }
            }
            holder.answerView.setText(answer);
        }

        @Override
        public int getItemCount() {
            return (cursor == null) ? 0 : cursor.getCount();
        }

        /**
         * The old cursor is not closed here; the loader closes it.
         */
        void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            notifyDataSetChanged();
            // Runs after every swap, so the empty view follows both a new cursor and a reset to
            // null.
            emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tagView, dateView, stateView, answerView;

            ViewHolder(View itemView) {
                super(itemView);
                tagView = itemView.findViewById(R.id.tag_text);
                dateView = itemView.findViewById(R.id.date_text);
                stateView = itemView.findViewById(R.id.state_text);
                answerView = itemView.findViewById(R.id.answer_text);
            }
        }
    }
}
