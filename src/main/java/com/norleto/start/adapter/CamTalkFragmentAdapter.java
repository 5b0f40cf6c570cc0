/*
 * Supplies a three-page pager: position 0 builds a CallRecordFragment, 1 a FragmentTabIndicator
 * and 2 a SettingFragment. Titles and icons come from parallel arrays indexed by the same
 * position.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norleto.start.R;
import com.norleto.start.fragment.CallRecordFragment;
import com.norleto.start.fragment.FragmentTabIndicator;
import com.norleto.start.fragment.SettingFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class CamTalkFragmentAdapter extends XWFragmentPagerAdapter implements IconPagerAdapter {
	private Context context;
	/**
	 * ICONS and titles must follow getItem's page order and hold getCount() entries, because both
	 * are indexed directly by position.
	 */
	private static final int[] ICONS = new int[] { R.drawable.conversation_selector, R.drawable.address_list_selector, R.drawable.settingst_selector };
	private static final int[] titles = new int[] { R.string.button_conversation, R.string.button_address_list, R.string.button_setting };

	public CamTalkFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	/**
	 * Only asks the pager to refresh, through notifyDataSetChanged.
	 */
	public void isShowKeyboard(boolean isShowKeyBoard) {
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built on every call, and any position outside 0 to 2 returns null.
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new CallRecordFragment();
			break;
		case 1:
			fragment = new FragmentTabIndicator();
			break;
		case 2:
			fragment = new SettingFragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions above 2 throw ArrayIndexOutOfBoundsException here and in getIconResId.
		return context.getString(titles[position]);
	}

	@Override
	public int getIconResId(int index) {
		return ICONS[index];
	}
}
