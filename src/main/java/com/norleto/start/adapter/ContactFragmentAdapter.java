/*
 * Supplies the two pages of a contacts pager: position 0 holds a CamTalkContactListFragment and
 * position 1 an AllContactListFragment, each told its position through newInstance. Page titles
 * are empty, and each tab takes an icon from ICONS.
 */
package com.norleto.start.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norleto.start.R;
import com.norleto.start.fragment.AllContactListFragment;
import com.norleto.start.fragment.BaseFragment;
import com.norleto.start.fragment.CamTalkContactListFragment;
import com.norleto.start.utils.SMTLog;
import com.viewpagerindicator.IconPagerAdapter;

public class ContactFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    public static final String TAG = "ContactListAllFragment";
    public static final int CAMTALK_USER = 0;
    public static final int ALL_USER = 1;
    public static final int FACEBOOK_USER = 2;
    /**
     * Icons indexed by page position; its length must match getCount, since getIconResId indexes
     * it directly.
     */
    private final static int[] ICONS = new int[] { R.drawable.camtalk_user, R.drawable.all_user };
    
    public ContactFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public Fragment getItem(int position) {
        SMTLog.d(TAG, "getItem " + position);
        BaseFragment bf;
        switch (position) {
        case CAMTALK_USER:
            bf = CamTalkContactListFragment.newInstance(position);
            break;
        case ALL_USER:
            bf = AllContactListFragment.newInstance(position);
            break;
        // Any other position also gets the all-contacts list.
        default:
            bf = AllContactListFragment.newInstance(position);
            break;
        }
        return bf;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
    
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getIconResId(int index) {
        return ICONS[index];
    }
}
