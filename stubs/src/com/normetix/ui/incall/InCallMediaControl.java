/*
 * Stand-in for the SIP library's in-call media settings screen: one slider for the in-call
 * (voice call stream) volume and an OK button. Built in code; the library's layout is not here.
 */
package com.normetix.ui.incall;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class InCallMediaControl extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		SeekBar level = new SeekBar(this);
		level.setMax(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		level.setProgress(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		root.addView(level);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(ok);
		setContentView(root);
	}
}
