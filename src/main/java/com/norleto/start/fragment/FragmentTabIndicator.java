/*
 * Hosts a ViewPager of child fragments from ContactFragmentAdapter under a TabPageIndicator,
 * opening at the page given by setIndex, plus a save button that launches an add-contact intent.
 * onCreate applies the indicator theme before anything is inflated. onDetach clears the support
 * Fragment's private child manager through reflection.
 */
package com.norleto.start.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.norleto.start.R;
import com.norleto.start.adapter.ContactFragmentAdapter;
import com.norleto.start.utils.AndroidUtilities;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Field;

public class FragmentTabIndicator extends BaseFragment {
	public static final String TAG="FragmentTabIndicator";
	private ViewPager pager;
	private boolean DEBUG = true;
	/**
	 * Page selected in findViewById, so setIndex only takes effect if it is called before the view
	 * is built.
	 */
	private int index =0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  // Set before super.onCreate and before inflation so the StyledIndicators attributes
		  // apply to the tabs.
		  getActivity().setTheme(R.style.StyledIndicators);
		super.onCreate(savedInstanceState);
	}
	public void setIndex(int i){
		this.index = i;
	}
	@Override
	protected View setViewLayout() {
		// With a null root, the layout_* attributes on the XML root are not applied.
		View contentView = inflater.inflate(R.layout.contact_page_indicator,null,false);
		return contentView;
	}

	@Override
	protected void findViewById() {
		pager=(ViewPager) getView().findViewById(R.id.pager);  
		// The child manager nests the pages inside this fragment instead of the activity.
		ContactFragmentAdapter adapter = new ContactFragmentAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);    
		TabPageIndicator indicator = (TabPageIndicator) getView().findViewById(R.id.indicator);  
		indicator.setViewPager(pager);  
		adapter.notifyDataSetChanged();   
		// Called after the indicator is bound so its tab selection follows the page.
		pager.setCurrentItem(this.index);
	}
	@Override
	public void onResume() {
		if(DEBUG){
			Log.d(TAG,"FragmentTabIndicator onResume");
		}
		super.onResume();
	}

	@Override
	protected void setUpView(){
		getView().findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View paramView) {
		switch (paramView.getId()) {
		case R.id.save:
			startActivity(AndroidUtilities.getAddToContactIntent(""));
			break;
		}
	}

	@Override
	protected void loadAndShowData() {}

	/** Resets the support library's child fragment manager via reflection. */
	@Override
	public void onDetach() {
		super.onDetach();

		try {
			// Nulls the private mChildFragmentManager so the fragment keeps no child manager from
			// this attachment. If that field name does not exist, detaching throws
			// RuntimeException.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

	   } catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public void onPause() {
		if(DEBUG){
			Log.v(TAG,"FragmentTabIndicator onPause");
		}
		super.onPause();
	}
}
