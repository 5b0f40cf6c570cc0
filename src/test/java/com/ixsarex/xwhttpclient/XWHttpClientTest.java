package com.ixsarex.xwhttpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * XWHttpClient posts (form and multipart) against a local HTTP server, and its failure callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XWHttpClientTest {

	private HttpServer server;
	private String url;

	// what the server got
	private volatile String contentType;
	private volatile byte[] requestBody;

	// what the server answers
	private volatile int status = 200;
	private volatile String answer = "{\"result\":0}";

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				contentType = ex.getRequestHeaders().getFirst("Content-Type");
				requestBody = readAll(ex.getRequestBody());
				byte[] out = answer.getBytes("UTF-8");
				ex.sendResponseHeaders(status, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** records the one callback of a request */
	static class Result extends HttpResponseHandler {
		final CountDownLatch done = new CountDownLatch(1);
		boolean success;
		int statusCode;
		byte[] body;
		Throwable error;
		Header[] headers;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			this.success = true;
			this.statusCode = statusCode;
			this.headers = headers;
			this.body = responseBody;
			done.countDown();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			this.statusCode = statusCode;
			this.headers = headers;
			this.body = responseBody;
			this.error = error;
			done.countDown();
		}

		Result await() throws InterruptedException {
			assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Test
	public void formPostSendsUrlEncodedUtf8FieldsAndHandsBackTheAnswer() throws Exception {
		RequestParams params = new RequestParams();
		params.add("requestInfo", "{\"name\":\"张三\",\"a\":\"b&c\"}");
		params.add("fullNum", "0085512345678");

		Result r = new Result();
		new XWHttpClient().post(url, params, r);
		r.await();

		assertTrue(r.success);
		assertEquals(200, r.statusCode);
		assertEquals("{\"result\":0}", new String(r.body, "UTF-8"));
		assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
		String form = new String(requestBody, "US-ASCII");
		String[] fields = form.split("&");
		assertEquals(2, fields.length);
		assertEquals("requestInfo={\"name\":\"张三\",\"a\":\"b&c\"}", URLDecoder.decode(fields[0], "UTF-8"));
		assertEquals("fullNum=0085512345678", URLDecoder.decode(fields[1], "UTF-8"));
	}

	@Test
	public void postWithAFileIsMultipartWithTheTextFieldsAndTheFile() throws Exception {
		File file = File.createTempFile("phonebook", ".zip");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 'P', 'K', 3, 4, 0, (byte) 0xff });
		out.close();
		RequestParams params = new RequestParams();
		params.add("requestInfo", "{\"fileName\":\"phonebook.zip\"}");
		params.put("file", file);

		Result r = new Result();
		new XWHttpClient().post(url, params, r);
		r.await();

		assertTrue(r.success);
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String body = new String(requestBody, "ISO-8859-1");
		assertTrue(body, body.contains("name=\"requestInfo\""));
		assertTrue(body, body.contains("{\"fileName\":\"phonebook.zip\"}"));
		assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
		assertTrue(body, body.contains("Content-Type: application/octet-stream"));
		assertTrue(body, body.contains(new String(new byte[] { 'P', 'K', 3, 4, 0, (byte) 0xff }, "ISO-8859-1")));
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void puttingAMissingFileThrows() throws Exception {
		new RequestParams().put("file", new File("/nonexistent/phonebook.zip"));
	}

	@Test
	public void errorStatusOrNoServerEndsInOnFailure() throws Exception {
		status = 500;
		answer = "server broke";
		Result r = new Result();
		new XWHttpClient().post(url, new RequestParams(), r);
		r.await();
		assertTrue(!r.success);
		assertEquals(500, r.statusCode);
		assertEquals("server broke", new String(r.body, "UTF-8"));
		assertNotNull(r.error.getMessage());

		server.stop(0);
		XWHttpClient client = new XWHttpClient();
		client.setMaxRetriesAndTimeout(1, 2000);
		Result refused = new Result();
		client.post(url, new RequestParams(), refused);
		refused.await();
		assertTrue(!refused.success);
		assertEquals(0, refused.statusCode);
		assertNull(refused.body);
		// the callers log error.getMessage()
		assertNotNull(refused.error.getMessage());
	}

}
