package com.norleto.start.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;

import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Base for screens that are built in four steps on create: the layout from getContentViewID,
 * then findViewById, setUpView and loadAndShowData. Clicks on views given `this` as listener go
 * to onClickEvent.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	protected Activity CTX;
	protected EditText queryEditText;
	protected Filter mFilter;

	/**
	 * Whether this screen asks for the lock password when the app comes back from the background
	 * with the password lock on. A screen that sends the user out of the app on purpose (to pick a
	 * photo, say) turns it off.
	 */
	private boolean verify = true;

	/**
	 * Activities of this app now started (all of them, counted through the application); 0 while
	 * the app is in the background.
	 */
	private static int startedCount = 0;
	private static boolean wasInBackground = false;
	private static Application countedApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CTX = this;
		MyApp.addActivity(this);
		countStartedActivities(getApplication());
		setContentView(getContentViewID());
		findViewById();
		setUpView();
		loadAndShowData();
	}

	protected abstract int getContentViewID();

	protected abstract void findViewById();

	protected abstract void setUpView();

	protected abstract void loadAndShowData();

	protected abstract void onClickEvent(View v);

	@Override
	public void onClick(View v) {
		onClickEvent(v);
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	private static void countStartedActivities(Application app) {
		if (countedApp == app) {
			return;
		}
		countedApp = app;
		startedCount = 0;
		wasInBackground = false;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (--startedCount <= 0) {
					startedCount = 0;
					wasInBackground = true;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计时长
		MobclickAgent.onResume(this);
		// Back from the background with the lock on: the lock screen asks for the password, then
		// opens the main screen, as at start-up (entrance 0).
		if (wasInBackground) {
			wasInBackground = false;
			if (verify && PreferenceUtils.getInstance(this).getPwdLock()) {
				startActivity(new Intent(this, LockThePwdActivity.class));
				Message msg = new Message();
				msg.arg1 = 0;
				LockThePwdActivity.handler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计时长
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		MyApp.removeActivity(this);
		super.onDestroy();
	}

	protected View getSearchView() {
		return View.inflate(this, R.layout.search_bar_with_padding, null);
	}

	/**
	 * Wires the search bar to the filter: every change of the text refilters, and the clear button
	 * empties the text. A null view is returned as it is.
	 */
	protected View initSearchView(View view, Filter filter) {
		if (view == null) {
			return null;
		}
		mFilter = filter;
		queryEditText = (EditText) view.findViewById(R.id.query);
		final ImageButton clearSearch = (ImageButton) view.findViewById(R.id.search_clear);
		queryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mFilter != null) {
					mFilter.filter(s);
				}
				clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				Selection.setSelection(queryEditText.getText(), queryEditText.getText().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryEditText.getText().clear();
			}
		});
		return view;
	}

	protected void showBaseToast(int resId) {
		ToastUtil.showShort(this, resId);
	}
}
