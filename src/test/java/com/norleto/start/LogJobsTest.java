package com.norleto.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.almefen.tools.FtpUploadLogThread;
import com.normetix.utils.log.LogService;
import com.norleto.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Log capture switches, log upload and the update check at service start */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

	@Test
	public void logCaptureWithEverySwitchOffReportsStoppedAndStops() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(LogService.PREF_LOG_MAIN, false).putBoolean(LogService.PREF_LOG_RADIO, false)
				.putBoolean(LogService.PREF_LOG_EVENTS, false).putBoolean(LogService.PREF_LOG_TRACES, false).commit();
		ServiceController<LogService> service = Robolectric.buildService(LogService.class).create().startCommand(0, 1);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		String[] logs = { LogService.LOG_MAIN_BROADCAST, LogService.LOG_RADIO_BROADCAST, LogService.LOG_EVENTS_BROADCAST,
				LogService.LOG_TRACES_BROADCAST };
		for (String log : logs) {
			assertTrue(log, sent.stream().anyMatch(i -> log.equals(i.getAction())
					&& i.getIntExtra(LogService.LOG_BROADCAST_KEY, -1) == LogService.LOG_STOPED));
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceStartUploadsTheLogsByFtpAndFindsNoUpdate() throws Exception {
		StandInServer.start();
		String user = AppTestSupport.loginName(AppTestSupport.newNumber());
		MyApp.getInstance().setUserName(user);
		File crash = new File(FtpUploadLogThread.EXCEPTION_FILE_DIRECTORY, "crash" + System.nanoTime() + ".txt");
		File logcat = new File(FtpUploadLogThread.LOGCAT_FILE_DIRECTORY, "main.txt");
		crash.getParentFile().mkdirs();
		logcat.getParentFile().mkdirs();
		Files.writeString(crash.toPath(), "crash report");
		Files.writeString(logcat.toPath(), "logcat lines");

		Robolectric.buildService(ContactService.class).create();
		File uploaded = new File(StandInServer.FTP_ROOT, "camtalklog/" + crash.getName());
		File uploadedLog = new File(StandInServer.FTP_ROOT, "camtalklog/" + user + "/main.txt");
		assertTrue(AppTestSupport.waitFor(() -> uploadedLog.exists() && !logcat.exists(), 15000));
		assertEquals("crash report", Files.readString(uploaded.toPath()));
		assertEquals("logcat lines", Files.readString(uploadedLog.toPath()));
		assertFalse(crash.exists());

		// with no crash-log folder at all, the logcat files still go up
		assertTrue(new File(FtpUploadLogThread.EXCEPTION_FILE_DIRECTORY).delete());
		Files.writeString(logcat.toPath(), "more lines");
		Robolectric.buildService(ContactService.class).create();
		assertTrue(AppTestSupport.waitFor(() -> !logcat.exists(), 15000));
		assertEquals("more lines", Files.readString(uploadedLog.toPath()));

		// the update check at the same start answers "no update": no dialog
		assertNull(ShadowDialog.getLatestDialog());
	}
}
