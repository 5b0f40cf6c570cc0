package com.easemob.user.service;

import static org.junit.Assert.assertEquals;

import com.easemob.user.service.NotificationCenter.NotificationCenterDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * delivery of NotificationCenter posts to the observers of an id.
 */
public class NotificationCenterTest {

	private final List<Object[]> delivered = new ArrayList<Object[]>();

	private final List<NotificationCenterDelegate> registered = new ArrayList<NotificationCenterDelegate>();

	private class Recorder implements NotificationCenterDelegate {
		final String name;

		Recorder(String name) {
			this.name = name;
		}

		@Override
		public void didReceivedNotification(int id, Object... args) {
			delivered.add(new Object[] { name, id, args });
		}
	}

	private void add(NotificationCenterDelegate observer, int id) {
		NotificationCenter.getInstance().addObserver(observer, id);
		registered.add(observer);
	}

	@After
	public void tearDown() {
		for (NotificationCenterDelegate observer : registered) {
			for (int id : new int[] { 6, 31, 38 }) {
				NotificationCenter.getInstance().removeObserver(observer, id);
			}
		}
	}

	@Test
	public void postReachesOnlyTheObserversOfItsId() {
		add(new Recorder("chats"), 38);
		add(new Recorder("contacts"), 6);

		NotificationCenter.getInstance().postNotificationName(38, "conversation-1");

		assertEquals(1, delivered.size());
		assertEquals("chats", delivered.get(0)[0]);
		assertEquals(38, delivered.get(0)[1]);
		assertEquals("conversation-1", ((Object[]) delivered.get(0)[2])[0]);
	}

	@Test
	public void observerRemovedDuringDeliveryGetsThisPostOnly() {
		final Recorder second = new Recorder("second");
		// the first observer leaves and takes the second one with it, as onPause does
		add(new NotificationCenterDelegate() {
			@Override
			public void didReceivedNotification(int id, Object... args) {
				delivered.add(new Object[] { "first", id, args });
				NotificationCenter.getInstance().removeObserver(this, id);
				NotificationCenter.getInstance().removeObserver(second, id);
			}
		}, 31);
		add(second, 31);

		NotificationCenter.getInstance().postNotificationName(31);
		assertEquals(2, delivered.size());
		assertEquals("second", delivered.get(1)[0]);

		NotificationCenter.getInstance().postNotificationName(31);
		assertEquals(2, delivered.size());
	}
}
