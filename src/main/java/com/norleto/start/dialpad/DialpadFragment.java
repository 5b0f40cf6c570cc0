package com.norleto.start.dialpad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A dial pad: the digits field over twelve keys and a delete key (a long press clears). Every
 * change of the digits goes to the host activity, which implements
 * OnDialpadFragmentStateChangedListener.
 */
public class DialpadFragment extends Fragment {

	public interface OnDialpadFragmentStateChangedListener {
		void onDialpadFragmentStateChanged(String digits);
	}

	private static final String[][] KEYS = { { "1", "2", "3" }, { "4", "5", "6" }, { "7", "8", "9" }, { "*", "0", "#" } };

	private SysDigistsEditText digits;

	public DialpadFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout top = new LinearLayout(getActivity());
		top.setOrientation(LinearLayout.HORIZONTAL);
		digits = new SysDigistsEditText(getActivity(), null);
		digits.setInputType(InputType.TYPE_CLASS_PHONE);
		digits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		digits.setGravity(Gravity.CENTER);
		top.addView(digits, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageButton delete = new ImageButton(getActivity());
		delete.setImageResource(android.R.drawable.ic_input_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable text = digits.getText();
				int end = digits.getSelectionEnd() >= 0 ? digits.getSelectionEnd() : text.length();
				if (end > 0) {
					text.delete(end - 1, end);
				}
			}
		});
		delete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				digits.getText().clear();
				return true;
			}
		});
		top.addView(delete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(top);

		for (String[] row : KEYS) {
			LinearLayout line = new LinearLayout(getActivity());
			line.setOrientation(LinearLayout.HORIZONTAL);
			for (final String key : row) {
				Button button = new Button(getActivity());
				button.setText(key);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int at = digits.getSelectionEnd() >= 0 ? digits.getSelectionEnd() : digits.length();
						digits.getText().insert(at, key);
					}
				});
				line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			root.addView(line);
		}

		digits.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (getActivity() instanceof OnDialpadFragmentStateChangedListener) {
					((OnDialpadFragmentStateChangedListener) getActivity()).onDialpadFragmentStateChanged(s.toString());
				}
			}
		});
		return root;
	}
}
