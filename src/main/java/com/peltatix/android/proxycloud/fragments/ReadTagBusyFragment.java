/*
 * Inflates the fixed layout for the tag reader's busy page; the fragment holds no state or
 * behaviour beyond that layout.
 */
package com.peltatix.android.proxycloud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltatix.android.proxycloud.R;

public class ReadTagBusyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read_tag_busy, container, false);
    }
}
