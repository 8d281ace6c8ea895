/*
 * Supplies a fixed four-page pager whose pages are, in order, the ready, busy, done and fail
 * fragments for reading a tag. Positions 0 to 3 all take their title from the same app-name string
 * resource. Any other position yields null for both the title and the page.
 */
package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.fragments.ReadTagBusyFragment;
import com.peltatix.android.proxycloud.fragments.ReadTagDoneFragment;
import com.peltatix.android.proxycloud.fragments.ReadTagFailFragment;
import com.peltatix.android.proxycloud.fragments.ReadTagReadyFragment;

public class ReadTagPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public ReadTagPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the cases in getPageTitle and getItem, which cover positions 0 to 3 only.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = context.getResources();
        switch(position) {
            case 0:
                return resources.getString(R.string.app_name);
            case 1:
                return resources.getString(R.string.app_name);
            case 2:
                return resources.getString(R.string.app_name);
            case 3:
                return resources.getString(R.string.app_name);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a fresh fragment per position; FragmentPagerAdapter calls this only when the
        // fragment manager does not yet hold a fragment for that position.
        switch(position) {
            case 0:
                return new ReadTagReadyFragment();
            case 1:
                return new ReadTagBusyFragment();
            case 2:
                return new ReadTagDoneFragment();
            case 3:
                return new ReadTagFailFragment();
        }
        return null;
    }
}
