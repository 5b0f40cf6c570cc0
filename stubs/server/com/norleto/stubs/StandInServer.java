/*
 * Stand-in for the maker's servers, which can't be had here: one in-memory HTTP server on
 * 127.0.0.1:8086 (registration "ucenter", user API with login, profile and file storage, REST
 * findFriends/queryUsers/resetpwd, contact upload, device check, phone-book upload and merge,
 * SMS invite, personal-info check, phone-book backup, the web pages the app opens) and the FTP
 * server of the log upload on 127.0.0.1:2121. Chat accounts are created on the XMPP stand-in
 * (prosody, stubs/xmpp) by in-band registration.
 */
package com.norleto.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 8086;
	public static final int FTP_PORT = 2121;
	public static final int XMPP_PORT = 5222;
	public static final String XMPP_DOMAIN = "localhost";
	public static final String BASE_URL = "http://" + HOST + ":" + HTTP_PORT;
	/** The app's EASEMOB_APPKEY; chat accounts are named appkey_telNo (lower case). */
	public static final String APPKEY = System.getProperty("standin.appkey", "norleto#start");
	/** The constants FtpUploadLogThread logs in with. */
	public static final String FTP_USERNAME = "FTP_USERNAME_PLACEHOLDER";
	public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	public static final File FTP_ROOT = new File(System.getProperty("java.io.tmpdir"), "norleto-ftp");

	/**
	 * The SMS texts the server "sends", keyed by the number (phone id "00855#123", login name or
	 * invited number), newest last. Tests read them with smsCode/smsTexts, which ask the running
	 * server (GET /standin/sms?number=), whichever process or class loader started it.
	 */
	static final Map<String, List<String>> SMS_SENT = new ConcurrentHashMap<String, List<String>>();
	/** The current verification code per phone id / login name. */
	static final Map<String, String> SMS_CODES = new ConcurrentHashMap<String, String>();
	static final Map<String, User> USERS = new ConcurrentHashMap<String, User>();
	static final Map<String, User> TOKENS = new ConcurrentHashMap<String, User>();
	/** Stored files by URL path: avatars, chat files, phone books, merged zips, backups. */
	static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();
	static final Set<String> CHAT_ACCOUNTS = ConcurrentHashMap.newKeySet();
	static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicInteger NEXT_UID = new AtomicInteger(100001);

	private static HttpServer httpServer;
	private static FtpServer ftpServer;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers: HTTP " + BASE_URL + ", FTP " + HOST + ":" + FTP_PORT + ", XMPP " + HOST + ":"
				+ XMPP_PORT);
		Thread.currentThread().join();
	}

	/**
	 * Starts HTTP and FTP (and prosody through stubs/xmpp/start.sh when 5222 is closed). Does
	 * nothing when the stand-in already answers on 8086 (started by another class loader or process).
	 */
	public static synchronized void start() throws Exception {
		if (httpServer != null || portOpen(HTTP_PORT)) {
			return;
		}
		startProsodyIfNeeded();
		try {
			com.norleto.stubs.gateway.FacebookGateway.start();
		} catch (Exception e) {
			System.err.println("Facebook gateway stand-in not started: " + e.getMessage());
		}
		httpServer = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		httpServer.createContext("/", StandInServer::handle);
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
		startFtp();
	}

	public static synchronized void stop() {
		if (httpServer != null) {
			httpServer.stop(0);
			httpServer = null;
		}
		if (ftpServer != null) {
			ftpServer.stop();
			ftpServer = null;
		}
	}

	/** The verification code last "sent" to the number (phone id "00855#123" or login name), or null. */
	public static String smsCode(String number) throws IOException {
		return sms(number).getString("code");
	}

	/** Every SMS text "sent" to the number, oldest first. */
	public static List<String> smsTexts(String number) throws IOException {
		return sms(number).getJSONArray("texts").toJavaList(String.class);
	}

	private static JSONObject sms(String number) throws IOException {
		try (InputStream in = new java.net.URL(BASE_URL + "/standin/sms?number=" + java.net.URLEncoder.encode(number, "UTF-8"))
				.openStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static void startProsodyIfNeeded() throws Exception {
		if (portOpen(XMPP_PORT)) {
			return;
		}
		File script = new File(System.getProperty("user.dir"), "stubs/xmpp/start.sh");
		if (!script.exists()) {
			return;
		}
		new ProcessBuilder(script.getPath()).inheritIO().start().waitFor();
		final File stop = new File(script.getParentFile(), "stop.sh");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				new ProcessBuilder(stop.getPath()).start().waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}

	private static boolean portOpen(int port) {
		try (Socket s = new Socket(HOST, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void startFtp() throws Exception {
		new File(FTP_ROOT, "camtalklog").mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(HOST);
		listenerFactory.setPort(FTP_PORT);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(FTP_USERNAME);
		user.setPassword(FTP_PASSWORD);
		user.setHomeDirectory(FTP_ROOT.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);
		serverFactory.setUserManager(userManager);
		ftpServer = serverFactory.createServer();
		ftpServer.start();
	}

	// ---------------------------------------------------------------- users

	static final class User {
		String telNo;
		String userName;
		String password;
		String uid;
		String countryCode;
		final List<String> telNoList = new java.util.concurrent.CopyOnWriteArrayList<String>();
		final String uuid = UUID.randomUUID().toString();
		String nick = "";
		String signature = "";
		String sex = "U";
		String picture = "";
		String email = "";
		String voipAccount;
		String voipPwd;
		String subAccountSid;
		String subToken;
		final long created = System.currentTimeMillis();
		/** The phone book gathered from every device (contact JSON objects), null before the first merge. */
		List<JSONObject> phonebook;
		final Set<String> devices = ConcurrentHashMap.newKeySet();
		int mergeSeq;

		JSONObject entity() {
			JSONObject o = new JSONObject();
			o.put("uuid", uuid);
			o.put("type", "user");
			o.put("username", telNo);
			o.put("mobile", telNo);
			o.put("nick", nick);
			o.put("signature", signature);
			o.put("picture", picture);
			o.put("sex", sex);
			o.put("email", email);
			o.put("activated", true);
			o.put("created", created);
			return o;
		}
	}

	/**
	 * Registers a user as the ucenter does: the login name is the phone id without '#'
	 * ("00855#123" gives "00855123"), and the chat account is created on prosody with the
	 * same password. Null when the number or the name is taken.
	 */
	static synchronized User register(String phoneId, String userName, String password, String countryCode)
			throws XMPPException {
		String telNo = phoneId.replace("#", "");
		if (USERS.containsKey(telNo) || (userName != null && findByName(userName) != null)) {
			return null;
		}
		User u = new User();
		u.telNo = telNo;
		u.userName = userName;
		u.password = password;
		u.countryCode = countryCode;
		u.uid = String.valueOf(NEXT_UID.getAndIncrement());
		u.telNoList.add(telNo);
		u.voipAccount = "8" + u.uid + digits(4);
		u.voipPwd = digits(8);
		u.subAccountSid = UUID.randomUUID().toString().replace("-", "");
		u.subToken = UUID.randomUUID().toString().replace("-", "");
		createChatAccount(APPKEY, u);
		USERS.put(telNo, u);
		return u;
	}

	/** A user by login name, user name or one of its numbers. */
	static User findByName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		User u = USERS.get(name);
		if (u != null) {
			return u;
		}
		for (User each : USERS.values()) {
			if (name.equals(each.userName) || each.telNoList.contains(name)) {
				return each;
			}
		}
		return null;
	}

	static User findByUid(String uid) {
		for (User each : USERS.values()) {
			if (each.uid.equals(uid)) {
				return each;
			}
		}
		return null;
	}

	/**
	 * The registered user a phone-book number belongs to: the number as a full login name
	 * ("+" counts as "00"), or a local number in the given country (leading zeros dropped).
	 */
	static User findByNumber(String number, String countryCode) {
		String n = normalize(number);
		if (n.isEmpty()) {
			return null;
		}
		User u = findByName(n);
		if (u == null && !n.startsWith("00") && countryCode != null && !countryCode.isEmpty()) {
			u = findByName("00" + countryCode + n.replaceFirst("^0+", ""));
		}
		return u;
	}

	static String normalize(String number) {
		if (number == null) {
			return "";
		}
		String t = number.trim();
		StringBuilder b = new StringBuilder(t.startsWith("+") ? "00" : "");
		for (char c : t.toCharArray()) {
			if (c >= '0' && c <= '9') {
				b.append(c);
			}
		}
		return b.toString();
	}

	static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(RANDOM.nextInt(10));
		}
		return b.toString();
	}

	/** "Sends" an SMS: the text is kept in SMS_SENT under the number. */
	static void sendSms(String number, String text) {
		List<String> texts = SMS_SENT.get(number);
		if (texts == null) {
			texts = Collections.synchronizedList(new ArrayList<String>());
			SMS_SENT.put(number, texts);
		}
		texts.add(text);
	}

	// ---------------------------------------------------------------- chat accounts

	static String chatLocalpart(String appkey, User u) {
		return (appkey + "_" + u.telNo).toLowerCase();
	}

	private static XMPPConnection xmppConnection() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, XMPP_PORT, XMPP_DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	/** In-band registration (XEP-0077) of the user's chat account; an existing one must take the password. */
	static void createChatAccount(String appkey, User u) throws XMPPException {
		String localpart = chatLocalpart(appkey, u);
		if (CHAT_ACCOUNTS.contains(localpart)) {
			return;
		}
		XMPPConnection connection = xmppConnection();
		try {
			connection.getAccountManager().createAccount(localpart, u.password);
		} catch (XMPPException e) {
			if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
				throw e;
			}
			connection.disconnect();
			connection = xmppConnection();
			connection.login(localpart, u.password, "standin");
		} finally {
			connection.disconnect();
		}
		CHAT_ACCOUNTS.add(localpart);
	}

	/** Changes the password of every chat account of the user (XEP-0077), then the user's own. */
	static synchronized void changePassword(User u, String newPassword) throws XMPPException {
		for (String localpart : CHAT_ACCOUNTS) {
			if (!localpart.endsWith("_" + u.telNo)) {
				continue;
			}
			XMPPConnection connection = xmppConnection();
			try {
				connection.login(localpart, u.password, "standin");
				connection.getAccountManager().changePassword(newPassword);
			} finally {
				connection.disconnect();
			}
		}
		u.password = newPassword;
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Req req = new Req(ex);
			if (req.path.equals("/standin/sms")) {
				String number = String.valueOf(req.query.get("number"));
				JSONObject sms = new JSONObject();
				sms.put("code", SMS_CODES.get(number));
				sms.put("texts", SMS_SENT.containsKey(number) ? SMS_SENT.get(number) : new JSONArray());
				req.json(sms);
			} else if (!UserApi.handle(req) && !ContractApi.handle(req)) {
				req.send(404, "text/plain", "not found: " + req.path);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			JSONObject err = new JSONObject();
			err.put("error", "server_error");
			err.put("error_description", String.valueOf(e));
			sendBytes(ex, 500, "application/json", err.toJSONString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** One request: JSON, form and multipart bodies are all read, whatever the Content-Type says. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final Map<String, String> query;
		final byte[] body;
		private JSONObject json;
		private Map<String, String> form;
		private Map<String, Part> parts;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			this.method = ex.getRequestMethod();
			this.path = ex.getRequestURI().getRawPath();
			this.query = decodeForm(ex.getRequestURI().getRawQuery());
			try (InputStream in = ex.getRequestBody()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				this.body = out.toByteArray();
			}
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as a JSON object, null when it is none. */
		JSONObject json() {
			if (json == null) {
				try {
					Object o = JSON.parse(text());
					json = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
				} catch (Exception e) {
					json = new JSONObject();
				}
			}
			return json;
		}

		Map<String, String> form() {
			if (form == null) {
				String type = header("Content-Type");
				form = type != null && type.startsWith("multipart/") ? new HashMap<String, String>() : decodeForm(text());
			}
			return form;
		}

		Map<String, Part> parts() {
			if (parts == null) {
				parts = parseMultipart(header("Content-Type"), body);
			}
			return parts;
		}

		/** A parameter from the JSON body, the form, a text part or the query. */
		String param(String name) {
			Object v = json().get(name);
			if (v == null) {
				v = form().get(name);
			}
			if (v == null && parts().containsKey(name)) {
				v = parts().get(name).text();
			}
			if (v == null) {
				v = query.get(name);
			}
			return v == null ? null : v.toString();
		}

		/** The user of the Bearer token; null without a valid one. */
		User bearer() {
			String auth = header("Authorization");
			if (auth == null || !auth.startsWith("Bearer ")) {
				return null;
			}
			return TOKENS.get(auth.substring(7).trim());
		}

		void send(int status, String type, String text) throws IOException {
			sendBytes(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		void json(Object o) throws IOException {
			send(200, "application/json", JSON.toJSONString(o));
		}
	}

	static final class Part {
		String fileName;
		String contentType;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	static Map<String, String> decodeForm(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				map.put(k, v);
			} catch (Exception e) {
				// not a form: leave the pair out
			}
		}
		return map;
	}

	static Map<String, Part> parseMultipart(String contentType, byte[] body) {
		Map<String, Part> map = new LinkedHashMap<String, Part>();
		if (contentType == null || !contentType.startsWith("multipart/") || !contentType.contains("boundary=")) {
			return map;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		// ISO-8859-1 maps every byte to one char, so the part data keep their bytes.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String chunk : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = chunk.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = chunk.substring(0, headEnd);
			String data = chunk.substring(headEnd + 4);
			if (data.endsWith("\r\n")) {
				data = data.substring(0, data.length() - 2);
			}
			Part part = new Part();
			String name = null;
			for (String line : head.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = headerParam(line, "name");
					part.fileName = headerParam(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.contentType = line.substring(13).trim();
				}
			}
			if (name != null) {
				part.data = data.getBytes(StandardCharsets.ISO_8859_1);
				map.put(name, part);
			}
		}
		return map;
	}

	private static String headerParam(String line, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(line);
		return m.find() ? m.group(1) : null;
	}

	static JSONArray array(Object o) {
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		if (o instanceof String) {
			try {
				Object parsed = JSON.parse((String) o);
				if (parsed instanceof JSONArray) {
					return (JSONArray) parsed;
				}
			} catch (Exception e) {
				// not an array
			}
		}
		return new JSONArray();
	}
}
