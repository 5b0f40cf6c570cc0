package com.norleto.start.widget;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norleto.start.R;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.activity.MAlertDialog;
import com.norleto.start.utils.SmileUtils;

/**
 * The chat input. Pasting a copied picture (clipboard text ChatActivity.COPY_IMAGE + path) asks
 * whether to send it; ChatActivity sends it on REQUEST_CODE_COPY_AND_PASTE. Pasted text shows
 * its smileys.
 */
@SuppressWarnings("deprecation")
public class PasteEditText extends EditText {

	public PasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clipboard.getText();
			if (!TextUtils.isEmpty(text)) {
				String pasteText = text.toString();
				if (pasteText.startsWith(ChatActivity.COPY_IMAGE)) {
					if (ChatActivity.activityInstance != null) {
						Intent intent = new Intent(getContext(), MAlertDialog.class);
						intent.putExtra("msg", getContext().getString(R.string.paste_send_picture));
						intent.putExtra("cancel", true);
						ChatActivity.activityInstance.startActivityForResult(intent,
								ChatActivity.REQUEST_CODE_COPY_AND_PASTE);
					}
					return true;
				}
				int start = Math.max(getSelectionStart(), 0);
				int end = Math.max(getSelectionEnd(), 0);
				getText().replace(Math.min(start, end), Math.max(start, end),
						SmileUtils.getSmiledText(getContext(), pasteText));
				return true;
			}
		}
		return super.onTextContextMenuItem(id);
	}
}
