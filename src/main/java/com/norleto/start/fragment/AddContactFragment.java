/*
 * Shows a single add-contact button and passes its click on to the host activity. onStart casts
 * the activity to ToAddContactListener; if the activity does not implement it, a
 * ClassCastException naming the activity is thrown, so any host of this fragment must implement
 * the interface.
 */
package com.norleto.start.fragment;

import android.app.Activity;
import android.view.View;

import com.norleto.start.R;

/**
 * 提示用户是否需要添加好友
 */
public class AddContactFragment extends BaseFragment {

	private View btnAddContact;

	private ToAddContactListener addContactListener;
	
	@Override
	protected View setViewLayout() {
		View view = inflater.inflate(R.layout.query_add_contact_fragment, container, false);
		return view;
	}

	@Override
	protected void findViewById() {
		btnAddContact = getView().findViewById(R.id.addcontact);
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		try {
			addContactListener = ((ToAddContactListener) activity);
		} catch (ClassCastException localClassCastException) {
			throw new ClassCastException(activity.toString() + " must implement ToAddContactListener");
		}
		
	}
	
	@Override
	protected void setUpView() {
		btnAddContact.setOnClickListener(this);
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.addcontact:
			addContactListener.toAddContacted();
			break;
		}
	}
	
	/**
	 * Implemented by the host activity; toAddContacted is called once for each click on the
	 * button.
	 */
	public interface ToAddContactListener{
		public void toAddContacted();
	}
	 

}
