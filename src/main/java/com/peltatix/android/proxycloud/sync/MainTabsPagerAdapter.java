/*
 * Supplies the main screen's pager with its tabs, choosing page count, fragments and titles from
 * four mode flags read from PreferenceStore when the adapter is built. Mandown mode gives two
 * pages, readings then incidents, and wins over every other flag. Otherwise there are three pages
 * in one of three orders: shifts first, readings first, or readings, incidents, shifts. Service
 * mode only swaps the plain shifts page for the multi-shift page, leaving the order and titles
 * unchanged. getCount, getItem and getPageTitle must branch the same way so each title matches its
 * fragment.
 */
package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.fragments.IncidentsFragment;
import com.peltatix.android.proxycloud.fragments.MultiShiftsFragment;
import com.peltatix.android.proxycloud.fragments.ReadingsFragment;
import com.peltatix.android.proxycloud.fragments.ShiftsFragment;

public class MainTabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Used only to look up title strings in getPageTitle.
     */
    private final Context context;
    private final boolean shiftsFirst;
    private final boolean hasTwoTabs;
    private final boolean readingsFirst;
    private final boolean toursEnabled;

    public MainTabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Modes are read once here and never reread, so a change in preferences shows only in an
        // adapter built afterwards. Mandown is checked first everywhere, then cleaning before
        // maintenance, so with both cleaning and maintenance set the shifts-first order wins.
        this.shiftsFirst = PreferenceStore.isCleaningMode(context);
        this.hasTwoTabs = PreferenceStore.isMandownMode(context);
        this.readingsFirst = PreferenceStore.isMaintenanceMode(context);
        // Consulted only by getItem; titles name the shifts page the same way for both shift
        // fragments.
        this.toursEnabled = PreferenceStore.isServiceMode(context);
    }

    /**
     * Two pages in mandown mode, otherwise three; getCount() and getItem() must agree on this count.
     */
    @Override
    public int getCount() {
        if (hasTwoTabs) {
            return 2;
        }
        return 3;
    }

    /**
     * Titles follow the pages of getItem: readings, then incidents in two-tab mode, otherwise the
     * order that shiftsFirst and readingsFirst choose.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = context.getResources();
        if (hasTwoTabs) {
            return resources.getString(position == 0 ? R.string.title_readings : R.string.title_incidences);
        } else if (shiftsFirst) {
            switch (position) {
                case 0:
                    return resources.getString(R.string.title_shifts);
                case 1:
                    return resources.getString(R.string.title_incidences);
                case 2:
                    return resources.getString(R.string.title_readings);
            }
        } else if (readingsFirst) {
            switch (position) {
                case 0:
                    return resources.getString(R.string.title_readings);
                case 1:
                    return resources.getString(R.string.title_shifts);
                case 2:
                    return resources.getString(R.string.title_incidences);
            }
        } else {
            switch (position) {
                case 0:
                    return resources.getString(R.string.title_readings);
                case 1:
                    return resources.getString(R.string.title_incidences);
                case 2:
                    return resources.getString(R.string.title_shifts);
            }
        }
        // Reached only for a position other than 0, 1 or 2 in three-page mode.
        return null;
    }


    /**
     * Builds a new fragment for the position. FragmentPagerAdapter asks for an item only when it
     * holds no fragment for that position yet, so these constructors do not run on every swipe.
     */
    @Override
    public Fragment getItem(int position) {
        if (hasTwoTabs) {
            switch (position) {
                case 0:
                    return new ReadingsFragment();
                case 1:
                    return new IncidentsFragment();
            }
            // In two-tab mode any position other than 0 or 1 yields no fragment.
            return null;
        } else if (toursEnabled) {
            if (shiftsFirst) {
                switch (position) {
                    case 0:
                        return new MultiShiftsFragment();
                    case 1:
                        return new IncidentsFragment();
                    case 2:
                        return new ReadingsFragment();
                }
            } else if (readingsFirst) {
                switch (position) {
                    case 0:
                        return new ReadingsFragment();
                    case 1:
                        return new MultiShiftsFragment();
                    case 2:
                        return new IncidentsFragment();
                }
            } else {
                switch (position) {
                    case 0:
                        return new ReadingsFragment();
                    case 1:
                        return new IncidentsFragment();
                    case 2:
                        return new MultiShiftsFragment();
                }
            }
        } else if (shiftsFirst) {
            switch (position) {
                case 0:
                    return new ShiftsFragment();
                case 1:
                    return new IncidentsFragment();
                case 2:
                    return new ReadingsFragment();
            }
        } else if (readingsFirst) {
            switch (position) {
                case 0:
                    return new ReadingsFragment();
                case 1:
                    return new ShiftsFragment();
                case 2:
                    return new IncidentsFragment();
            }
        } else {
            switch (position) {
                case 0:
                    return new ReadingsFragment();
                case 1:
                    return new IncidentsFragment();
                case 2:
                    return new ShiftsFragment();
            }
        }
        // Positions other than 0, 1 or 2 fall through to null.
        return null;
    }
}
