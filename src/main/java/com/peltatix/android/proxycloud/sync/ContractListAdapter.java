/*
 * Lists contracts in a RecyclerView, one row with the contract name and customer name, and hands a
 * tapped row's name and tag to a listener. setItems swaps the whole list, and both it and the
 * constructor show the separate empty view only when there are no items.
 */
package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.tour.Contract;

import java.util.ArrayList;
import java.util.List;

public class ContractListAdapter extends RecyclerView.Adapter<ContractListAdapter.ContractViewHolder> {

  private List<Contract> items = new ArrayList<>();
  private View emptyView;
  private OnContractClickListener listener;

  public ContractListAdapter(View emptyView, OnContractClickListener listener) {
    this.listener = listener;
    this.emptyView = emptyView;
    emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onBindViewHolder(ContractViewHolder holder, int position) {
    Contract contract = items.get(position);
    String name = contract.getName();
    String customerName = contract.getCustomer();

    holder.getContractNameView().setText(name);
    holder.getCustomerNameView().setText(customerName);
  }

  @Override
  public ContractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    View view = LayoutInflater.from(context).inflate(R.layout.list_item_contract_schedule, parent, false);
    view.setFocusable(true);
    return new ContractViewHolder(view, items, listener);
  }

  /**
   * Keeps the given list itself and redraws every row; the empty view is updated after the swap,
   * so an empty list shows it.
   */
  public void setItems(List<Contract> items) {
    this.items = items;
    notifyDataSetChanged();
    emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public interface OnContractClickListener {
    void onContractClick(String name, String tag);
  }

  /**
   * The holder registers itself as the whole row's click listener, so a tap anywhere on the row
   * reaches onClick.
   */
  public class ContractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView contractNameView;
    private TextView customerNameView;
    private List<Contract> contracts;

    private OnContractClickListener listener;

    public ContractViewHolder(View itemView, List<Contract> contracts, OnContractClickListener listener) {
      super(itemView);

      contractNameView = itemView.findViewById(R.id.contract_name_textview);
      customerNameView = itemView.findViewById(R.id.customer_name_textview);

      this.listener = listener;
      this.contracts = contracts;

      itemView.setOnClickListener(this);
    }

    public TextView getContractNameView() {
      return contractNameView;
    }

    public TextView getCustomerNameView() {
      return customerNameView;
    }

    @Override
    public void onClick(View view) {
      // The adapter position is NO_POSITION while the list is changing; such a click is ignored.
      if(listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
        int position = getAdapterPosition();
        // Reads the adapter's current items, not the list handed to the holder, so after setItems
        // the position maps into the new list.
        Contract contract = items.get(position);
        String name = contract.getName();
        listener.onContractClick(name, contract.getTag());
      }
    }
  }
}
