package com.ixsarex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * HttpFileManager downloads from a local file server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpFileManagerTest {

	private static final byte[] VOICE = { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, (byte) 0x80 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String storageUrl;

	// path, authorization, thumbnail header of each request
	private final List<String[]> requests = new ArrayList<String[]>();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				synchronized (requests) {
					requests.add(new String[] { ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
							ex.getRequestHeaders().getFirst("Authorization"),
							ex.getRequestHeaders().getFirst("thumbnail") });
				}
				if (ex.getRequestURI().getPath().equals("/org/app/chatfiles/v1.amr")) {
					ex.sendResponseHeaders(200, VOICE.length);
					ex.getResponseBody().write(VOICE);
				} else {
					ex.sendResponseHeaders(404, -1);
				}
				ex.close();
			}
		});
		server.start();
		storageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static class Result implements CloudOperationCallback {
		String success, error;
		int lastProgress = -1;

		public void onSuccess(String result) {
			success = result;
		}

		public void onError(String msg) {
			error = msg;
		}

		public void onProgress(int progress) {
			lastProgress = progress;
		}
	}

	@Test
	public void downloadsARelativeNameOfTheAppFolderIntoTheLocalFile() throws Exception {
		HttpFileManager manager = new HttpFileManager(RuntimeEnvironment.getApplication(), storageUrl);
		File local = new File(tmp.getRoot(), "voice/v1.amr");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer token-1");

		Result r = new Result();
		manager.downloadFile("chatfiles/v1.amr", local.getPath(), "org#app", headers, r);

		assertEquals(local.getPath(), r.success);
		assertNull(r.error);
		assertEquals(100, r.lastProgress);
		assertArrayEquals(VOICE, Files.readAllBytes(local.toPath()));
		assertEquals("GET /org/app/chatfiles/v1.amr", requests.get(0)[0]);
		assertEquals("Bearer token-1", requests.get(0)[1]);
		assertNull(requests.get(0)[2]);

		// the thumbnail variant asks for the same file with the thumbnail header
		File thumb = new File(tmp.getRoot(), "thv1.amr");
		manager.downloadThumbnailFile(storageUrl + "org/app/chatfiles/v1.amr", thumb.getPath(), "org#app", null,
				headers, new Result());
		assertEquals("GET /org/app/chatfiles/v1.amr", requests.get(1)[0]);
		assertEquals("true", requests.get(1)[2]);
		assertTrue(thumb.exists());
	}

	@Test
	public void aMissingRemoteFileIsAnErrorAndLeavesNoLocalFile() throws Exception {
		HttpFileManager manager = new HttpFileManager(RuntimeEnvironment.getApplication(), storageUrl);
		File local = new File(tmp.getRoot(), "gone.jpg");

		Result r = new Result();
		manager.downloadFile(storageUrl + "org/app/chatfiles/gone.jpg", local.getPath(), null, r);

		assertNull(r.success);
		assertTrue(r.error, r.error.contains("404"));
		assertFalse(local.exists());
	}

}
