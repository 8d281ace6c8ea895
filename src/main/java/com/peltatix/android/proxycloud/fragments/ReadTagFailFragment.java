/*
 * Sets the error text on the fail page of ReadClockingTagActivity from the response status the
 * activity holds, only while page 3 is current. Like the done page, it runs from onCreateView and
 * again from setUserVisibleHint once a view exists, with messageShown letting onCreateView skip
 * its call when the hint already ran.
 */
package com.peltatix.android.proxycloud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.ReadClockingTagActivity;

public class ReadTagFailFragment extends Fragment {

    private boolean messageShown = false;
    private View rootView;

    private void showErrorMessage() {
        ReadClockingTagActivity activity = (ReadClockingTagActivity) getActivity();

        TextView messageTV = rootView.findViewById(R.id.error_message_tv);

        if (activity.getCurrentPage() == 3) {
            int resCode = activity.getResponseStatus();
            // Status 200 selects the employee tag error, 201 selects the response error, and any
            // other status keeps the generic error text.
            int textMsgRes = R.string.error_occurred;
            if (resCode == 200) {
                // we need to inform invalid tag (employee tag)
                textMsgRes = R.string.error_employee_tag;
            } else if (resCode == 201) {
                // we need to inform invalid response
                textMsgRes = R.string.error_response;
            }

            messageTV.setText(getResources().getString(textMsgRes));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_read_tag_fail, container, false);
        if (!messageShown) {
            showErrorMessage();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            messageShown = true;
            showErrorMessage();
        } else {
            messageShown = false;
        }
    }
}
