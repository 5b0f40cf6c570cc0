package com.easemob.user.service;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The in-process event bus: observers register for an id and get every post of that id, at once,
 * on the poster's thread (the posters post on the UI thread).
 */
public class NotificationCenter {

	public interface NotificationCenterDelegate {
		public void didReceivedNotification(int id, Object... args);
	}

	private static NotificationCenter instance;

	private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<Integer, ArrayList<NotificationCenterDelegate>>();

	public static synchronized NotificationCenter getInstance() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}

	public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
		ArrayList<NotificationCenterDelegate> list = observers.get(id);
		if (list == null) {
			list = new ArrayList<NotificationCenterDelegate>();
			observers.put(id, list);
		}
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
		ArrayList<NotificationCenterDelegate> list = observers.get(id);
		if (list != null) {
			list.remove(observer);
		}
	}

	/**
	 * Delivers to the observers registered when the post starts: one that an observer removes
	 * during the delivery still gets this post, one added during it gets the next.
	 */
	public void postNotificationName(int id, Object... args) {
		ArrayList<NotificationCenterDelegate> copy;
		synchronized (this) {
			ArrayList<NotificationCenterDelegate> list = observers.get(id);
			if (list == null || list.isEmpty()) {
				return;
			}
			copy = new ArrayList<NotificationCenterDelegate>(list);
		}
		for (NotificationCenterDelegate observer : copy) {
			observer.didReceivedNotification(id, args);
		}
	}
}
