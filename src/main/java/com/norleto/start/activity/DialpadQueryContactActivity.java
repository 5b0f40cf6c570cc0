/*
 * Dial screen that puts DialpadFragment in the container and a list fragment in the area below it.
 * As the typed digits change, that area shows ContactTelListFragment filtered by the digits, or
 * AddContactFragment once the text reaches 11 characters. When AddContactFragment asks to add a
 * contact, the activity opens the add-contact intent for the current digits and closes.
 */
package com.norleto.start.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norleto.start.R;
import com.norleto.start.dialpad.DialpadFragment;
import com.norleto.start.fragment.AddContactFragment;
import com.norleto.start.fragment.ContactTelListFragment;
import com.norleto.start.utils.AndroidUtilities;

public class DialpadQueryContactActivity extends BaseActivity implements DialpadFragment.OnDialpadFragmentStateChangedListener,
																					AddContactFragment.ToAddContactListener{
	private ImageView imgBack;
	private ImageView imgContacts;// 联系人图标
	private FrameLayout frameLayout;
	private FragmentManager fragmentManager;
	private String mDigistString;
	private ImageButton btnDialPhone;
	private View mainLayout;
	 

	@Override
	protected int getContentViewID() {
		return R.layout.dialpad_query_contact;
	}

	@Override
	protected void findViewById() {
		frameLayout=(FrameLayout) findViewById(R.id.container);
		fragmentManager=getSupportFragmentManager();
		DialpadFragment dialpadFragment=new DialpadFragment();
		fragmentManager.beginTransaction().replace(R.id.container, dialpadFragment).commit();
		// At this point mDigistString has not been set yet, so the first list fragment gets a null
		// "digist" argument.
		addListContactFragment();
		imgBack=(ImageView) findViewById(R.id.imgBack);
		imgContacts=(ImageView) findViewById(R.id.imgContacts);
		
		mainLayout = findViewById(R.id.mainLayout);
		
	}

	@Override
	protected void setUpView() {
		imgBack.setOnClickListener(this);
		imgContacts.setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	public void onDialpadFragmentStateChanged(String digistsText) {
		// Null text clears the stored digits but leaves the current list fragment in place.
		if (digistsText==null) {
			mDigistString = "";
		}else {
			mDigistString=digistsText.trim();
			if (fragmentManager!=null) {
				// Eleven or more characters switch to adding a contact; for example, "13800138000"
				// shows AddContactFragment, and deleting a digit brings back the filtered list.
				// Every change commits a new fragment instance.
				if (mDigistString.length()>=11) {
					AddContactFragment addContactFragment=new AddContactFragment();
					fragmentManager.beginTransaction().replace(R.id.listFragment, addContactFragment).commit();
				}else {
					
					addListContactFragment();
				}
			}
			
		}
		
	}

	/**
	 * Always returns false whatever the input.
	 */
	public boolean isExist(String digistsText) {
		return false;
		
	}

	/**
	 * 增加联系人列表Fragement
	 */
	private void addListContactFragment() {
		ContactTelListFragment contactFragment=new ContactTelListFragment();
		Bundle bundleData=new Bundle();
		// The list fragment gets the current digits through its arguments, so each new instance is
		// built for one query.
		bundleData.putString("digist", mDigistString);
		contactFragment.setArguments(bundleData);
		fragmentManager.beginTransaction().replace(R.id.listFragment, contactFragment).commit();
		
	}

	@Override
	public void toAddContacted() {
		// Uses the stored digits, which are the last trimmed text reported by the dialpad.
		startActivity(AndroidUtilities.getAddToContactIntent(mDigistString));
		finish();
		
	}

}
