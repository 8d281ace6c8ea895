package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.content.res.Resources;

import c.i.a.d_2;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;

/**
 * Pager for the main tabs. The mode preferences are read once at construction, so a new adapter is
 * needed to pick up changed modes.
 */
public class MainPagerAdapter2 extends c.i.a.m {
    private final Context context;
    private final boolean shiftsFirst;
    private final boolean hasTwoTabs;
    private final boolean readingsFirst;
    private final boolean toursEnabled;

    public MainPagerAdapter2(c.i.a.i fm, Context context) {
        super(fm);
        this.context = context;
        this.shiftsFirst = PreferenceStore.isCleaningMode(context);
        this.hasTwoTabs = PreferenceStore.isMandownMode(context);
        this.readingsFirst = PreferenceStore.isMaintenanceMode(context);
        this.toursEnabled = PreferenceStore.isServiceMode(context);
    }

    /**
     * Two pages in mandown mode, otherwise three; c() and p() must agree on this count.
     */
    @Override
    public int c() {
        if (hasTwoTabs) {
            return 2;
        }
        return 3;
    }

    /**
     * Title order depends only on shiftsFirst and readingsFirst, not on hasTwoTabs. In two-tab
     * mode the titles of pages 0 and 1 therefore follow the three-tab orders.
     */
    @Override
    public CharSequence e(int position) {
        Resources resources = context.getResources();
        if (shiftsFirst) {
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
        // Reached only for a position outside 0..2.
        return null;
    }


    @Override
    public d_2 p(int position) {
        // Mandown mode takes priority over every other flag and shows readings, then incidents.
        if (hasTwoTabs) {
            switch (position) {
                case 0:
                    return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
                case 1:
                    return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
            }
            return null;
        } else if (toursEnabled) {
            if (shiftsFirst) {
                switch (position) {
                    case 0:
                        return new com.peltatix.android.proxycloud.fragments.MultiShiftsFragment();
                    case 1:
                        return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
                    case 2:
                        return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
                }
            } else if (readingsFirst) {
                switch (position) {
                    case 0:
                        return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
                    case 1:
                        return new com.peltatix.android.proxycloud.fragments.MultiShiftsFragment();
                    case 2:
                        return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
                }
            } else {
                switch (position) {
                    case 0:
                        return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
                    case 1:
                        return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
                    case 2:
                        return new com.peltatix.android.proxycloud.fragments.MultiShiftsFragment();
                }
            }
        } else if (shiftsFirst) {
            switch (position) {
                case 0:
                    return new com.peltatix.android.proxycloud.fragments.ShiftsFragment();
                case 1:
                    return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
                case 2:
                    return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
            }
        } else if (readingsFirst) {
            switch (position) {
                case 0:
                    return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
                case 1:
                    return new com.peltatix.android.proxycloud.fragments.ShiftsFragment();
                case 2:
                    return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
            }
        } else {
            switch (position) {
                case 0:
                    return new com.peltatix.android.proxycloud.fragments.ReadingsFragment();
                case 1:
                    return new com.peltatix.android.proxycloud.fragments.IncidentsFragment();
                case 2:
                    return new com.peltatix.android.proxycloud.fragments.ShiftsFragment();
            }
        }
        return null;
    }
}
