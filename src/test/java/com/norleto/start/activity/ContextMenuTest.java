package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ixsarex.chat.EMMessage;
import com.norleto.start.R;
import com.norleto.start.adapter.MessageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the message long-press menu as ChatActivity reads it: a RESULT_CODE_* with the "position";
 * copy and forward only for text and pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextMenuTest {

	private ContextMenu open(int type) {
		return Robolectric.buildActivity(ContextMenu.class,
				new Intent(RuntimeEnvironment.getApplication(), ContextMenu.class).putExtra("position", 6)
						.putExtra("type", type)).setup().get();
	}

	@Test
	public void textAndPicturesCanBeCopiedAndForwarded() {
		// (the forward itself runs through ChatActivity in ChatScreensTest)
		for (int type : new int[] { EMMessage.Type.TXT.ordinal(), EMMessage.Type.IMAGE.ordinal() }) {
			ContextMenu menu = open(type);
			for (int id : new int[] { R.id.menu_copy, R.id.menu_forward, R.id.menu_delete, R.id.menu_delete_all }) {
				assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
			}
			menu.findViewById(R.id.menu_copy).performClick();
			assertTrue(menu.isFinishing());
			assertEquals(ChatActivity.RESULT_CODE_COPY, shadowOf(menu).getResultCode());
			assertEquals(6, shadowOf(menu).getResultIntent().getIntExtra("position", -1));
		}
	}

	@Test
	public void otherMessagesCanOnlyBeDeleted() {
		int[] types = { EMMessage.Type.VOICE.ordinal(), EMMessage.Type.LOCATION.ordinal(),
				MessageAdapter.MESSAGE_TYPE_SEND_CARD_CONTEXT, MessageAdapter.MESSAGE_TYPE_SENT_CALL };
		for (int type : types) {
			ContextMenu menu = open(type);
			assertEquals(View.GONE, menu.findViewById(R.id.menu_copy).getVisibility());
			assertEquals(View.GONE, menu.findViewById(R.id.menu_forward).getVisibility());
			menu.findViewById(R.id.menu_delete).performClick();
			assertEquals(ChatActivity.RESULT_CODE_DELETE, shadowOf(menu).getResultCode());
			assertEquals(6, shadowOf(menu).getResultIntent().getIntExtra("position", -1));
		}
		ContextMenu call = open(MessageAdapter.MESSAGE_TYPE_SENT_CALL);
		call.findViewById(R.id.menu_delete_all).performClick();
		assertEquals(ChatActivity.RESULT_CODE_DELETE_ALL, shadowOf(call).getResultCode());
	}
}
