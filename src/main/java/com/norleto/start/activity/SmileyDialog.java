/*
 * Shows a dialog of 35 smiley buttons. Picking one passes that smiley's bracketed code through
 * SmileUtils.getSmiledText, appends the result to the Editable given by the caller, then closes
 * the dialog. onStart sets the layout and attaches this one shared click listener to every button.
 * onClick then maps the clicked view's id to its code.
 */
package com.norleto.start.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.ImageButton;

import com.norleto.start.R;
import com.norleto.start.utils.SmileUtils;

public class SmileyDialog extends Dialog implements View.OnClickListener {
	/**
	 * Buffer owned by the caller, held by reference, so each appended smiley shows up directly in
	 * the caller's text; this class only appends to it.
	 */
	private Editable edit;

	/**
	 * The Editable must be non-null by the time a button is clicked, since onClick appends to it
	 * without a check.
	 */
	public SmileyDialog(Context context, Editable edit) {
		super(context);
		this.edit = edit;
	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.smiley_dialog1);
		// The 35 smiley button ids are consecutive, starting at btn_ee1
		for (int i = 0; i < 35; i++) {
			// For i = 2 this looks up R.id.btn_ee1 + 2, which is btn_ee3 given the id order; an id
			// not present in smiley_dialog1 makes findViewById return null and the next line throw
			// a NullPointerException.
			final ImageButton btn = (ImageButton) this.findViewById(R.id.btn_ee1 + i);
			btn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Each of the 35 ids maps to one code; for example btn_ee3 yields "[;)]". append always
		// adds at the end of the buffer, not at a cursor position.
		switch (v.getId()) {
		case R.id.btn_ee1:
			edit.append(SmileUtils.getSmiledText(getContext(), "[):]"));
			break;
		case R.id.btn_ee2:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:D]"));
			break;
		case R.id.btn_ee3:
			edit.append(SmileUtils.getSmiledText(getContext(), "[;)]"));
			break;
		case R.id.btn_ee4:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:-o]"));
			break;
		case R.id.btn_ee5:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:p]"));
			break;
		case R.id.btn_ee6:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(H)]"));
			break;
		case R.id.btn_ee7:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:@]"));
			break;
		case R.id.btn_ee8:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:s]"));
			break;
		case R.id.btn_ee9:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:$]"));
			break;
		case R.id.btn_ee10:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:(]"));
			break;
		case R.id.btn_ee11:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:'(]"));
			break;
		case R.id.btn_ee12:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:|]"));
			break;
		case R.id.btn_ee13:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(a)]"));
			break;
		case R.id.btn_ee14:
			edit.append(SmileUtils.getSmiledText(getContext(), "[8o|]"));
			break;
		case R.id.btn_ee15:
			edit.append(SmileUtils.getSmiledText(getContext(), "[8-|]"));
			break;
		case R.id.btn_ee16:
			edit.append(SmileUtils.getSmiledText(getContext(), "[+o(]"));
			break;
		case R.id.btn_ee17:
			edit.append(SmileUtils.getSmiledText(getContext(), "[<o)]"));
			break;
		case R.id.btn_ee18:
			edit.append(SmileUtils.getSmiledText(getContext(), "[|-)]"));
			break;
		case R.id.btn_ee19:
			edit.append(SmileUtils.getSmiledText(getContext(), "[*-)]"));
			break;
		case R.id.btn_ee20:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:-#]"));
			break;
		case R.id.btn_ee21:
			edit.append(SmileUtils.getSmiledText(getContext(), "[:-*]"));
			break;
		case R.id.btn_ee22:
			edit.append(SmileUtils.getSmiledText(getContext(), "[^o)]"));
			break;
		case R.id.btn_ee23:
			edit.append(SmileUtils.getSmiledText(getContext(), "[8-)]"));
			break;
		case R.id.btn_ee24:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(|)]"));
			break;
		case R.id.btn_ee25:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(u)]"));
			break;
		case R.id.btn_ee26:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(S)]"));
			break;
		case R.id.btn_ee27:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(*)]"));
			break;
		case R.id.btn_ee28:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(#)]"));
			break;
		case R.id.btn_ee29:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(R)]"));
			break;
		case R.id.btn_ee30:
			edit.append(SmileUtils.getSmiledText(getContext(), "[({)]"));
			break;
		case R.id.btn_ee31:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(})]"));
			break;
		case R.id.btn_ee32:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(k)]"));
			break;
		case R.id.btn_ee33:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(F)]"));
			break;
		case R.id.btn_ee34:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(W)]"));
			break;
		case R.id.btn_ee35:
			edit.append(SmileUtils.getSmiledText(getContext(), "[(D)]"));
			break;
		// Other ids append nothing but still reach dismiss below.
		default:
			break;
		}
		// Every click closes the dialog, so one smiley is inserted per opening.
		dismiss();
	}
}
