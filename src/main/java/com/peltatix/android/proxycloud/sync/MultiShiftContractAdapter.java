/*
 * Shows contracts from a cursor as rows with a radio button and checks the row whose tag matches
 * the selected contract. A click on a row or on its radio button only reports that row's tag,
 * contract name and customer name to the listener. The adapter does not change its own selection,
 * so the caller has to pass the chosen tag back through setSelectedContract to move the check.
 * Swapping the cursor also shows or hides an empty view.
 */
package com.peltatix.android.proxycloud.sync;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;

/**
 * Radio-style contract list backed by a cursor whose columns are 0 contract name, 1 contract tag
 * and 2 customer name.
 */
public class MultiShiftContractAdapter extends RecyclerView.Adapter<MultiShiftContractAdapter.ContractViewHolder> {

    /**
     * Null until setCursor is called; getItemCount treats null as zero rows.
     */
    private Cursor cursor;
    private String selectedContract;
    private final OnContractSelectedListener listener;
    private final View emptyView;

    public MultiShiftContractAdapter(View emptyView, OnContractSelectedListener listener) {
        this.emptyView = emptyView;
        // No cursor has been set yet, so the empty view always starts visible.
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final ContractViewHolder holder, final int position) {
        // Moves the cursor to this row before reading columns 0, 2 and 1.
        cursor.moveToPosition(position);
        final String contractName = cursor.getString(0);
        final String customerName = cursor.getString(2);
        final String contractTag = cursor.getString(1);
        holder.contractNameView.setText(contractName);
        // Formatting with "%s" turns a null customer name into the text "null".
        holder.customerNameView.setText(String.format("%s", customerName));

        // Only the row whose tag equals the selected contract is checked; a null selection checks
        // none.
        if(selectedContract != null && selectedContract.equals(contractTag)) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }
    }

    @Override
    public ContractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_multishift_contract, parent, false);

        view.setFocusable(true);
        return new ContractViewHolder(view);
    }

    /**
     * Redraws every row, then shows the empty view when the new cursor is null or has no rows.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws only when the tag changes. While the current selection is null, any call assigns and
     * redraws, even a call with null.
     */
    public void setSelectedContract(String selectedContract) {
        if(this.selectedContract == null || !this.selectedContract.equals(selectedContract)) {
            this.selectedContract = selectedContract;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    public interface OnContractSelectedListener {
        void onContractSelected(String contractTag, String contractName, String customerName);
    }

    public class ContractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView contractNameView;
        public final TextView customerNameView;
        public final RadioButton radioButton;

        public ContractViewHolder(View itemView) {
            super(itemView);
            contractNameView = itemView.findViewById(R.id.chosen_contract_name_textView);
            customerNameView = itemView.findViewById(R.id.chosen_customer_name_textView);
            radioButton = itemView.findViewById(R.id.contract_radioButton);
            itemView.setOnClickListener(this);
            // The row and its radio button share this listener, so tapping either one reports the
            // same row.
            radioButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener != null) {
                // getAdapterPosition gives -1 while the holder has no bound position, and such
                // clicks are dropped.
                int position = getAdapterPosition();
                if(position >= 0) {
                    cursor.moveToPosition(position);
                    String contractName = cursor.getString(0);
                    String customerName = cursor.getString(2);
                    String contractTag = cursor.getString(1);
                    listener.onContractSelected(contractTag, contractName, customerName);
                }
            }
        }
    }
}
