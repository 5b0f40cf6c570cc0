package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DialogActivity as MainActivity (personal-info prompt) and ContactDetailActivity (number to
 * invite) start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogActivityTest {

	@Test
	public void personalInfoPromptOpensThePageOrStopsReminding() {
		Application app = RuntimeEnvironment.getApplication();
		EaseMobUserConfig.getInstance().applicationContext = app;
		Intent prompt = new Intent(app, DialogActivity.class);

		DialogActivity now = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
		assertEquals(View.VISIBLE, now.findViewById(R.id.ll_personal_info).getVisibility());
		now.completeNow(null);
		Intent page = shadowOf(now).getNextStartedActivity();
		assertEquals(LoadWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(LoadWebViewActivity.PERSONAL_INFO_COM_URL, page.getStringExtra("loadurl"));
		assertEquals(Activity.RESULT_OK, shadowOf(now).getResultCode());
		assertTrue(SharedPreferencesUtil.getInstance().getAppandInfoRemind(app));

		DialogActivity never = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
		never.noRemind(null);
		assertTrue(never.isFinishing());
		assertFalse(SharedPreferencesUtil.getInstance().getAppandInfoRemind(app));
	}

	@Test
	public void inviteListShowsTheContactsNumbers() {
		Application app = RuntimeEnvironment.getApplication();
		DialogActivity pick = Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)
				.putExtra("from", 1).putExtra("name", "Dara")
				.putStringArrayListExtra("invite_list", new ArrayList<String>(Arrays.asList("0085511111111", "0085522222222"))))
				.setup().get();
		assertEquals(View.GONE, pick.findViewById(R.id.ll_personal_info).getVisibility());
		ListView numbers = (ListView) pick.findViewById(R.id.lv_invite_numbers);
		assertEquals(2, numbers.getCount());
		assertEquals("0085522222222", numbers.getItemAtPosition(1));
	}
}
