package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import c.i.a.d_2;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.fragments.SelectContractFragment;
import com.peltatix.android.proxycloud.fragments.SelectContractTagFragment;

/**
 * Pager with two ways to choose a contract: from a list, or by tag.
 */
public class ContractPagerAdapter extends c.i.a.m {

    private final Context context;
    private final String employeeTag;

    public ContractPagerAdapter(c.i.a.i fragmentManager, Context context, String employeeTag) {
        super(fragmentManager);
        this.context = context;
        this.employeeTag = employeeTag;
    }

    @Override
    public int c() {
        return 2;
    }

    @Override
    public CharSequence e(int position) {
        Resources resources = context.getResources();
        switch(position) {
            case 0:
                return resources.getString(R.string.contract);
            case 1:
                return resources.getString(R.string.contract);
        }
        return null;
    }

    @Override
    public d_2 p(int position) {
        switch(position) {
            case 0:
                // The list page receives the employee tag under "extra_employee_tag".
                d_2 fragment = new SelectContractFragment();
                Bundle arguments = new Bundle();
                arguments.putString("extra_employee_tag", employeeTag);
                fragment.o1(arguments);
                return fragment;
            case 1:
                return new SelectContractTagFragment();
        }
        // Unreachable while the count stays at 2.
        return null;
    }
}
