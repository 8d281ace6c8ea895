/*
 * Fills in the done page of ReadClockingTagActivity with a greeting for the employee whose tag was
 * read. Text is set only when the activity reports page 2 as current, shift mode is 1 (welcome) or
 * 2 (goodbye), and the employee name is non-empty; otherwise the layout's own text stays. It runs
 * from onCreateView and again from setUserVisibleHint whenever the view exists, so the message
 * refreshes when the page is shown.
 */
package com.peltatix.android.proxycloud.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.ReadClockingTagActivity;

public class ReadTagDoneFragment extends Fragment {

    /**
     * Set when setUserVisibleHint already wrote the message on an existing view; onCreateView then
     * skips its own call.
     */
    private boolean messageShown = false;
    private View rootView;

    private void showDoneMessage() {
        ReadClockingTagActivity activity = (ReadClockingTagActivity) getActivity();

        TextView messageTV = rootView.findViewById(R.id.read_tag_done_message);

        if (activity.getCurrentPage() == 2) {
            int shiftMode = activity.getShiftMode();
            if (shiftMode == 1) {
                String employeeName = activity.getEmployeeName();
                Resources res = getResources();
                if (employeeName == null || employeeName.isEmpty()) return;
                // With a welcome string "Welcome" and the name "Sam", this gives "Welcome Sam!".
                messageTV.setText(String.format("%s %s!",
                        res.getString(R.string.welcome),
                        employeeName));
            } else if (shiftMode == 2) {
                String employeeName = activity.getEmployeeName();
                Resources res = getResources();
                if (employeeName == null || employeeName.isEmpty()) return;
                messageTV.setText(String.format("%s %s!",
                        res.getString(R.string.goodbye),
                        employeeName));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_read_tag_done, container, false);
        if (!messageShown) {
            showDoneMessage();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists; the flag is then cleared, so the next
        // onCreateView writes the message.
        if (getView() != null) {
            messageShown = true;
            showDoneMessage();
        } else {
            messageShown = false;
        }
    }
}
