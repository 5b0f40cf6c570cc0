package com.ixsarex.chat;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * a named worker thread that runs the posted runnables one after another. It starts itself.
 */
public class DispatchQueue extends HandlerThread {

	private final Handler handler;

	public DispatchQueue(String name) {
		super(name);
		start();
		handler = new Handler(getLooper());
	}

	public void postRunnable(Runnable runnable) {
		handler.post(runnable);
	}

}
