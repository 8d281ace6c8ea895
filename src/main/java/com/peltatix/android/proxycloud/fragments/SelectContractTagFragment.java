package com.peltatix.android.proxycloud.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.SelectContractActivity;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.util.DeviceInfo;

/**
 * Chooses the contract by reading its tag: the tag id, in hex, is looked up among the downloaded
 * contracts and returned with the default service (-1) through SelectContractActivity.
 */
public class SelectContractTagFragment extends Fragment {

    private static final String[] PROJECTION = {"contract_name", "contract_customer"};

    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_contract_tag, container, false);
        messageView = v.findViewById(R.id.tag_message_text_view);
        return v;
    }

    /**
     * Called by SelectContractActivity with the intent of a tag read.
     */
    public void onTagRead(Intent intent) {
        // EXTRA_ID is the tag's raw id. A null hex string means nothing could be read, and the
        // read is ignored.
        String tag = DeviceInfo.toHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
        if (tag == null) {
            return;
        }
        // The match is exact, so stored contract_tag values must use the same hex form as
        // toHexString.
        try (Cursor cursor = requireContext().getContentResolver().query(ContractContract.contentUri, PROJECTION,
                "contract_tag = ?", new String[]{tag}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                ((SelectContractActivity) requireActivity()).returnContract(tag, cursor.getString(0), cursor.getString(1), -1);
                // Returning here skips the message. The try block still closes the cursor.
                return;
            }
        }
        // This is reached when no contract has this tag or the query gave no cursor.
        messageView.setText(R.string.unknown_contract_tag);
    }
}
