/*
 * After the screen is created, a delayed task runs the system ping command against the SIP server
 * address from SipManager, and a background thread streams the command's output back to the UI.
 * The reader thread appends each output line to the shared sbReader builder. After each line it
 * posts the whole text so far to mHandler, which hides the progress bar and replaces the text
 * view's content. Starting the process and reading its output happen on different threads.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normetix.api.SipManager;
import com.norleto.start.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingActivity extends BaseActivity {
	private static String TAG = PingActivity.class.getCanonicalName();
	private TextView tvPingResults;
	private ProgressBar largeIndeterminate;

	@Override
	protected int getContentViewID() {
		return R.layout.ping;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This Handler is built on the main thread, so PingTask runs there after 300 ms; it only
		// starts the process and hands the blocking reads to a new thread.
		Handler h = new Handler();
		h.postDelayed(new PingTask(), 300);
	}

	@Override
	protected void setUpView() {

	}

	@Override
	protected void findViewById() {
		tvPingResults = (TextView) findViewById(R.id.tv_ping_results);
		largeIndeterminate = (ProgressBar) findViewById(R.id.large_indeterminate);
	}

	@Override
	protected void loadAndShowData() {

	}

	class PingTask implements Runnable {

		@Override
		public void run() {
			try {
				// "-c 10" stops after ten replies and "-s 100" sets a 100-byte payload.
				ProcessBuilder processBuilder = new ProcessBuilder("ping",
						"-c", "10", "-s", "100", SipManager.getServerIP());
				// Merging stderr into stdout means error text, such as an unknown host, shows in
				// the same view, and only one stream has to be drained.
				processBuilder.redirectErrorStream(true);
				Process pro = processBuilder.start();
				final InputStream is = pro.getInputStream();
				final InputStreamReader isReader = new InputStreamReader(is);
				final BufferedReader bfReader = new BufferedReader(isReader);
				new Thread(new Runnable() {
					public void run() {
						String s = "";
						try {
							// readLine blocks until ping prints a line, which is why this loop
							// runs off the main thread.
							while ((s = bfReader.readLine()) != null) {
								sbReader.append(s);
								sbReader.append("\r\n");
								Message m = new Message();
								Bundle b = new Bundle();
								// Each message carries the full text so far, not just the new
								// line; after three lines the bundle holds all three, each ending
								// in "\r\n", and setText replaces the view with it.
								b.putString("msg", sbReader.toString());
								m.setData(b);
								mHandler.sendMessage(m);
							}
						} catch (IOException e) {
							Log.e(TAG, "IOException", e);
						} finally {
							// The readers are closed from the outermost wrapper inward, each in
							// its own try, so a failed close does not stop the next one.
							if (bfReader != null)
								try {
									bfReader.close();
								} catch (IOException e1) {
								}
							if (isReader != null)
								try {
									isReader.close();
								} catch (IOException e1) {
								}
							if (is != null)
								try {
									is.close();
								} catch (IOException e1) {
								}
						}
					}
				}).start();
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}

	}

	/**
	 * The reader thread appends to this builder, and the UI only sees snapshots taken with
	 * toString and passed in each message.
	 */
	StringBuilder sbReader = new StringBuilder();
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			largeIndeterminate.setVisibility(View.GONE);
			tvPingResults.setText(b.getString("msg"));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onClickEvent(View v) {

	}

}
