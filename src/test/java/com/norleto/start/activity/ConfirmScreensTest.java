package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the confirm dialogs as their callers read them: MAlertDialog (resend, backup, kick-out ...) and
 * ExitGroupRoomDialog (leave or dissolve a group) answer RESULT_OK only when confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfirmScreensTest {

	private Intent alert() {
		return new Intent(RuntimeEnvironment.getApplication(), MAlertDialog.class);
	}

	@Test
	public void alertOkEchoesTheLaunchingIntent() {
		// as MessageAdapter asks to resend a message
		MAlertDialog dialog = Robolectric.buildActivity(MAlertDialog.class, alert().putExtra("msg", "Resend this message?")
				.putExtra("title", "Resend").putExtra("cancel", true).putExtra("position", 4)).setup().get();
		TextView title = (TextView) dialog.findViewById(R.id.alert_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Resend", title.getText().toString());
		assertEquals("Resend this message?", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_alert_cancel).getVisibility());

		dialog.findViewById(R.id.btn_alert_ok).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(4, shadowOf(dialog).getResultIntent().getIntExtra("position", -1));
		assertEquals("Resend this message?", shadowOf(dialog).getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void alertCancelAndTouchLeaveItCancelled() {
		// as GroupRoomDetailsActivity asks before removing a member: no title
		MAlertDialog dialog = Robolectric.buildActivity(MAlertDialog.class, alert().putExtra("msg", "Remove?")
				.putExtra("title", "Remove").putExtra("titleIsCancel", true).putExtra("cancel", true)).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.alert_title).getVisibility());
		dialog.findViewById(R.id.btn_alert_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertNull(shadowOf(dialog).getResultIntent());

		// an information-only message (login failure) has no cancel button
		MAlertDialog info = Robolectric.buildActivity(MAlertDialog.class, alert().putExtra("msg", "Login failed"))
				.setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.btn_alert_cancel).getVisibility());
		info.onTouchEvent(null);
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
	}

	@Test
	public void exitGroupDialogConfirmsLeavingOrDissolving() {
		Intent exit = new Intent(RuntimeEnvironment.getApplication(), ExitGroupRoomDialog.class);
		ExitGroupRoomDialog leave = Robolectric.buildActivity(ExitGroupRoomDialog.class, exit).setup().get();
		assertEquals(leave.getString(R.string.exit_group_hint), ((TextView) leave.findViewById(R.id.msg)).getText().toString());
		leave.ok(null);
		assertEquals(Activity.RESULT_OK, shadowOf(leave).getResultCode());

		ExitGroupRoomDialog dissolve = Robolectric.buildActivity(ExitGroupRoomDialog.class,
				new Intent(exit).putExtra("deleteToast", "Dissolve the group?")).setup().get();
		assertEquals("Dissolve the group?", ((TextView) dissolve.findViewById(R.id.msg)).getText().toString());
		dissolve.cancel(null);
		assertTrue(dissolve.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dissolve).getResultCode());
	}
}
