package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ixsarex.chat.EMMessage;
import com.norleto.start.R;

/**
 * Long-press menu of a chat message. "type" is EMMessage.Type.ordinal() for text, image, voice and
 * location messages, or MessageAdapter's card (20) or call (21) marker. The tapped item goes back
 * as one of ChatActivity's RESULT_CODE_* values, with the message "position".
 */
public class ContextMenu extends Activity {
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.context_menu);

		position = getIntent().getIntExtra("position", -1);
		int type = getIntent().getIntExtra("type", -1);
		// Only plain text and images can be copied and forwarded: ChatActivity copies and forwards
		// no other kind.
		if (type != EMMessage.Type.TXT.ordinal() && type != EMMessage.Type.IMAGE.ordinal()) {
			findViewById(R.id.menu_copy).setVisibility(View.GONE);
			findViewById(R.id.menu_forward).setVisibility(View.GONE);
		}
	}

	private void answer(int resultCode) {
		setResult(resultCode, new Intent().putExtra("position", position));
		finish();
	}

	public void copy(View v) {
		answer(ChatActivity.RESULT_CODE_COPY);
	}

	public void forward(View v) {
		answer(ChatActivity.RESULT_CODE_FORWARD);
	}

	public void delete(View v) {
		answer(ChatActivity.RESULT_CODE_DELETE);
	}

	public void deleteAll(View v) {
		answer(ChatActivity.RESULT_CODE_DELETE_ALL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

}
