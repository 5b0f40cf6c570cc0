package com.norleto.start;

import com.norleto.stubs.StandInServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (README: mvn -q test-compile exec:java): the stand-in servers (prosody through
 * stubs/xmpp/start.sh, then HTTP and FTP), then MyApp and the launcher activity under
 * Robolectric, as a phone starts the app; prints the screen the launcher shows.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		StandInServer.start();
		Result result = new JUnitCore().run(StartScreen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
