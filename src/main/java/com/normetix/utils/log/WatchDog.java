package com.normetix.utils.log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timeout: each start() arms a task that fires after delay ms unless stop() is called
 * first. After halt() the timer is gone, so no other method may be called.
 */
public class WatchDog {
	public final static String TAG = WatchDog.class.getSimpleName();
	private long delay;
	private Timer timer = new Timer(TAG);
	private TimerTask timerTask;
	private TimerListener listener;
	private volatile TimerListener callBack;
	
	public static interface TimerListener {
		/**
		 * Called when the timer expires.
		 */
		public void onTimeout();
	}

	/**
	 * Create a WatchDog with a listener and timeout.
	 * @param millisecond
	 * @param watchDogListener
	 */
	public WatchDog(long millisecond, TimerListener watchDogListener) {
		this.delay = millisecond;
		this.listener = watchDogListener;
	}

	/**
	 * Starts the WatchDog.
	 */
	public void start() {
		// callBack is cleared after firing or by stop(), so the listener is notified at most once
		// per start().
		callBack = listener;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				TimerListener cb = callBack;
				if (cb != null){
					cb.onTimeout();
					callBack = null;
				}
			}
		};
		timer.schedule(timerTask, delay);
	}

	/**
	 * Stops the WatchDog and reset it.
	 */
	public void stop() {
		callBack = null;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	public void halt(){
		stop();
		timer.cancel();
		timer.purge();
		timer = null;
		timerTask=null;
	}
}
