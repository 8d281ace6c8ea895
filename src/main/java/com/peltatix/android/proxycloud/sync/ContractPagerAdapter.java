/*
 * Supplies a two-page pager for choosing a contract. The first page is a contract list fragment
 * that receives the employee tag passed to the constructor, and the second is a contract-tag
 * fragment with no arguments. Page titles come from string resources through the stored context.
 * Any position other than 0 or 1 yields null for both the title and the page.
 */
package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.fragments.SelectContractFragment;
import com.peltatix.android.proxycloud.fragments.SelectContractTagFragment;

public class ContractPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String employeeTag;

    public ContractPagerAdapter(FragmentManager fragmentManager, Context context, String employeeTag) {
        super(fragmentManager);
        this.context = context;
        this.employeeTag = employeeTag;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = context.getResources();
        switch(position) {
            case 0:
                return resources.getString(R.string.contract);
            case 1:
                return resources.getString(R.string.contract_tag);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                Fragment fragment = new SelectContractFragment();
                Bundle arguments = new Bundle();
                // The tag is passed under the "extra_employee_tag" key, so the fragment must read
                // that same key; a null tag is stored as null.
                arguments.putString("extra_employee_tag", employeeTag);
                fragment.setArguments(arguments);
                return fragment;
            case 1:
                return new SelectContractTagFragment();
        }
        return null;
    }
}
