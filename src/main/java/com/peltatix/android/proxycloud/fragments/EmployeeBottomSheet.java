/*
 * Shows a bottom sheet where the user picks how an employee is set: the current NFC-read employee,
 * no employee, or the TPI option, and reports the pick through a listener. onCreateView inflates
 * one of two layouts depending on the licence and wires the rows to onClick. onActivityCreated
 * then starts loader 1 on the employee_tag preference, and its results show or hide the
 * current-employee row. A click reports its choice, marks selectionMade and dismisses, while
 * onDismiss reports DISCARDED only when no handled click came first.
 */
package com.peltatix.android.proxycloud.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.loader.StringPreferenceLiveData;

public class EmployeeBottomSheet extends BottomSheetDialogFragment
        implements LoaderManager.LoaderCallbacks<String>, View.OnClickListener {

    /**
     * May stay null; then clicks are ignored, the sheet stays open, and dismissal reports nothing.
     */
    private EmployeeSelectionListener listener;

    private TextView employeeNameView;
    private TextView employeeDetailView;
    private LinearLayout nfcEmployeeLayout;

    // Set once a choice has been made, so dismissing does not report a discard
    private boolean selectionMade = false;

    // Determines if the header reads 'end service as'
    private boolean endServiceMode = false;

    // Determines if the empty employee layout is hidden or not
    private boolean hideEmptyLayout = false;

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // Only loader 1 is handled. The tag value only decides visibility, and the displayed name
        // is read from PreferenceStore, so the row shows only when both the tag and the stored
        // name are non-null.
        int id = loader.getId();
        if (id == 1) {
            if (data != null) {
                String employeeName = PreferenceStore.getEmployeeName(getContext());
                if (employeeName != null) {
                    employeeNameView.setText(employeeName);
                    employeeDetailView.setText(R.string.current_employee);
                    nfcEmployeeLayout.setVisibility(View.VISIBLE);
                } else {
                    nfcEmployeeLayout.setVisibility(View.GONE);
                }
            } else {
                nfcEmployeeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read only in onCreateView(), so this must be set before the view is created.
     */
    public void setHideEmptyLayout(boolean hideEmptyLayout) {
        this.hideEmptyLayout = hideEmptyLayout;
    }

    /**
     * Read only in onCreateView(). It has an effect only with the licence-92 layout.
     */
    public void setEndServiceMode(boolean endServiceMode) {
        this.endServiceMode = endServiceMode;
    }

    public void setListener(EmployeeSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 1 must match the id handled in onCreateLoader() and onLoadFinished().
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            // Any other id yields null, so initLoader must only be called with id 1.
            return new StringPreferenceLiveData(getContext(),
                    "employee_tag");
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        // Not used
    }

    @Override
    public void onClick(View view) {
        // Get the selection of the user
        if (listener != null) {
            // A view with no matching case reports nothing but still dismisses the sheet; only the
            // rows registered in onCreateView reach this method.
            switch (view.getId()) {
                case R.id.nfc_employee_layout:
                    listener.onChoiceSelected(EmployeeSelection.FULFILLED);
                    break;

                case R.id.empty_employee_layout:
                    listener.onChoiceSelected(EmployeeSelection.EMPTY);
                    break;

                case R.id.tpi_employee_layout:
                    listener.onChoiceSelected(EmployeeSelection.TPI);
                    break;
            }

            // Close the fragment
            selectionMade = true;
            // selectionMade must already be true here, since dismissing reaches onDismiss, which
            // would otherwise also report DISCARDED.
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal not preceded by a handled click, such as closing the sheet without
        // choosing, is reported as DISCARDED.
        if (listener != null && !selectionMade) {
            listener.onChoiceSelected(EmployeeSelection.DISCARDED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The licence-92 layout adds a header whose text is replaced only in end-service mode;
        // otherwise it keeps the text from the layout.
        if (PreferenceStore.isLicence92(getContext())) {
            v = inflater.inflate(R.layout.employee_bottom_sheet_modal_tpi,
                    container, false);

            TextView txt = v.findViewById(R.id.header_shift_as_text_view);
            if (endServiceMode) {
                txt.setText(getString(R.string.end_service_as));
            }
        } else {
            v = inflater.inflate(R.layout.employee_bottom_sheet_modal,
                    container, false);
        }

        employeeNameView = v.findViewById(R.id.employee_name);
        employeeDetailView = v.findViewById(R.id.employee_detail);

        nfcEmployeeLayout = v.findViewById(R.id.nfc_employee_layout);
        // This row is used without a null check, so both layouts must contain nfc_employee_layout;
        // the other two rows are optional.
        nfcEmployeeLayout.setOnClickListener(this);

        LinearLayout emptyEmployeeLayout = v.findViewById(R.id.empty_employee_layout);

        if (emptyEmployeeLayout != null) {
            emptyEmployeeLayout.setOnClickListener(this);
        }

        LinearLayout tpiEmployeeLayout = v.findViewById(R.id.tpi_employee_layout);

        if (tpiEmployeeLayout != null) {
            tpiEmployeeLayout.setOnClickListener(this);
        }

        if (hideEmptyLayout) {
            emptyEmployeeLayout.setVisibility(View.GONE);
        }

        return v;
    }

    public interface EmployeeSelectionListener {
        void onChoiceSelected(EmployeeSelection choice);
    }

    /**
     * DISCARDED is sent from onDismiss, the other three from onClick.
     */
    public enum EmployeeSelection {
        EMPTY,
        FULFILLED,
        TPI,
        DISCARDED
    }
}
