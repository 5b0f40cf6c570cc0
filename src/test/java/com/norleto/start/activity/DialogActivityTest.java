package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.easemob.user.EMUser;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.R;
import com.norleto.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DialogActivity as MainActivity (personal-info prompt) and ContactDetailActivity (the number to
 * SMS-invite, through the HTTP stand-in) start it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	@Test
	public void personalInfoPromptOpensThePageOrStopsReminding() {
		Application app = RuntimeEnvironment.getApplication();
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
	public void pickedNumberGetsTheSmsInvitation() throws Exception {
		StandInServer.start();
		EMUser me = new EMUser();
		me.setUsername("0085512340000");
		me.setNick("Sok");
		EaseMobUserConfig.getInstance().setCurrentUser(me);
		String home = "0085590" + (SystemClock.uptimeMillis() % 1000000);
		String mobile = "0085591" + (System.nanoTime() % 1000000);

		Application app = RuntimeEnvironment.getApplication();
		DialogActivity pick = Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)
				.putExtra("from", 1).putExtra("name", "Dara")
				.putStringArrayListExtra("invite_list", new ArrayList<String>(Arrays.asList(home, mobile))))
				.setup().get();
		assertEquals(View.GONE, pick.findViewById(R.id.ll_personal_info).getVisibility());
		ListView numbers = (ListView) pick.findViewById(R.id.lv_invite_numbers);
		assertEquals(2, numbers.getCount());
		shadowOf(numbers).performItemClick(1);

		// the answer comes back on the main looper
		long end = System.currentTimeMillis() + 20000;
		while ((!pick.isFinishing() || StandInServer.smsTexts(mobile).isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(pick.isFinishing());
		assertEquals(1, StandInServer.smsTexts(mobile).size());
		assertTrue(StandInServer.smsTexts(mobile).get(0).contains("Dara"));
		assertTrue(StandInServer.smsTexts(home).isEmpty());
	}
}
