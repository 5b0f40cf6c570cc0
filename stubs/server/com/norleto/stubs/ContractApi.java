/*
 * Stand-in for the maker's contact ("contract"), DFS file, SMS and web-page servers: contact
 * upload with number matching, device check, phone-book file upload, merge and the merged zip,
 * SMS invite, personal-info check, phone-book backup, the stored files, and the pages the app
 * opens (forgot password, personal info, bind sub-account, terms, about). Part of StandInServer.
 */
package com.norleto.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norleto.stubs.StandInServer.Part;
import com.norleto.stubs.StandInServer.Req;
import com.norleto.stubs.StandInServer.User;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class ContractApi {

	/** The daily phone-book upload time the device check hands out (hour of the day). */
	static final int SYNC_TIME_DAILY = 3;
	static final String FORGET_PWD_PAGE = "/user_app/page/userCenter/retrieve-password.html";
	static final String PERSONAL_INFO_PAGE = "/user_app/page/userCenter/men-info.html";
	static final String BIND_PAGE = "/user/mobile/goto_bind-login.action";

	static boolean handle(Req req) throws Exception {
		switch (req.path) {
		case "/contact/upContactInfo":
			uploadContacts(req);
			return true;
		case "/contract/validateDeviceId":
			validateDevice(req);
			return true;
		case "/dfs/upload":
			dfsUpload(req);
			return true;
		case "/contract/mergeContact":
			merge(req);
			return true;
		case "/contract/smsInvite":
			smsInvite(req);
			return true;
		case "/contract/checkPersonInfo":
			checkPersonInfo(req);
			return true;
		case FORGET_PWD_PAGE:
		case PERSONAL_INFO_PAGE:
		case BIND_PAGE:
		case "/user/mobile/bindSubAccount":
		case "/user_app/retrievePassword/sendCode":
		case "/user_app/page/terms.html":
		case "/user_app/page/about.html":
			WebPages.handle(req);
			return true;
		default:
		}
		if (req.path.startsWith("/backup/") && req.method.equals("POST")) {
			backup(req);
			return true;
		}
		if (req.method.equals("GET") || req.method.equals("DELETE")) {
			return file(req);
		}
		return false;
	}

	/** GET or DELETE of a stored file; a bare chat-file name is found among the chat files. */
	static boolean file(Req req) throws IOException {
		String path = req.path;
		byte[] data = StandInServer.FILES.get(path);
		if (data == null) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			for (String key : StandInServer.FILES.keySet()) {
				if (key.endsWith("/chatfiles/" + name)) {
					path = key;
					data = StandInServer.FILES.get(key);
				}
			}
		}
		if (data == null) {
			return false;
		}
		byte[] secret = StandInServer.FILES.get(path + "#secret");
		String given = req.header("share-secret");
		if (secret != null && given != null && !given.equals(new String(secret))) {
			req.send(401, "application/json", "{\"error\":\"unauthorized\",\"error_description\":\"wrong share-secret\"}");
		} else if (req.method.equals("DELETE")) {
			StandInServer.FILES.remove(path);
			StandInServer.FILES.remove(path + "#secret");
			req.json(new JSONObject());
		} else {
			StandInServer.sendBytes(req.ex, 200, "application/octet-stream", data);
		}
		return true;
	}

	private static JSONObject response(int result, String errorMsg, JSONObject info) {
		JSONObject resp = new JSONObject();
		resp.put("result", result);
		resp.put("errorMsg", errorMsg);
		resp.put("responseInfo", info == null ? new JSONObject() : info);
		return resp;
	}

	/** The "requestInfo" envelope of the form. */
	private static JSONObject requestInfo(Req req) {
		String raw = req.param("requestInfo");
		try {
			JSONObject o = raw == null ? null : JSON.parseObject(raw);
			return o == null ? new JSONObject() : o;
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static JSONObject requestParam(JSONObject info) {
		JSONObject p = info.getJSONObject("requestParam");
		return p == null ? new JSONObject() : p;
	}

	/**
	 * Contact upload: form countryCode, contactReqInfo [{"ID":..,"phone":[..]}], totalTelNumber.
	 * Answers the registered users among the numbers and which contact ID holds which of them.
	 */
	private static void uploadContacts(Req req) throws IOException {
		String countryCode = req.param("countryCode");
		User me = StandInServer.findByName(req.param("totalTelNumber"));
		if ((countryCode == null || countryCode.isEmpty()) && me != null) {
			countryCode = me.countryCode;
		}
		Map<String, JSONObject> infos = new LinkedHashMap<String, JSONObject>();
		JSONArray relations = new JSONArray();
		for (Object each : StandInServer.array(req.param("contactReqInfo"))) {
			if (!(each instanceof JSONObject)) {
				continue;
			}
			JSONObject contact = (JSONObject) each;
			List<String> uids = new ArrayList<String>();
			for (Object number : StandInServer.array(contact.get("phone"))) {
				User u = StandInServer.findByNumber(String.valueOf(number), countryCode);
				if (u == null) {
					continue;
				}
				JSONObject info = infos.get(u.uid);
				if (info == null) {
					info = new JSONObject();
					info.put("uid", u.uid);
					info.put("mainaccount", u.telNo);
					info.put("username", u.telNo);
					info.put("nick", u.nick);
					info.put("signature", u.signature);
					info.put("picture", u.picture);
					info.put("voipAccount", u.voipAccount);
					info.put("phone", new ArrayList<String>(u.telNoList));
					info.put("normalPhone", new JSONArray());
					info.put("ID", contact.getString("ID"));
					infos.put(u.uid, info);
				}
				info.getJSONArray("normalPhone").add(String.valueOf(number));
				if (!uids.contains(u.uid)) {
					uids.add(u.uid);
				}
			}
			JSONObject relation = new JSONObject();
			relation.put("ID", contact.getString("ID"));
			relation.put("camTalkUids", uids);
			relations.add(relation);
		}
		JSONObject resp = new JSONObject();
		resp.put("CamTalkCount", String.valueOf(infos.size()));
		// Left out when empty: the stranger path reads element 0 of a present list.
		if (!infos.isEmpty()) {
			resp.put("camTalkInfoList", new ArrayList<JSONObject>(infos.values()));
		}
		resp.put("contactRelation", relations);
		req.json(resp);
	}

	/** Device check: 0 = nothing stored yet, 1 = this device is in step, 2 = another device stored a phone book. */
	private static void validateDevice(Req req) throws IOException {
		JSONObject info = requestInfo(req);
		User u = StandInServer.findByUid(requestParam(info).getString("loginSubsId"));
		if (u == null) {
			req.json(response(-1, "unknown loginSubsId", null));
			return;
		}
		JSONObject out = new JSONObject();
		out.put("loginSubId", u.uid);
		out.put("loginTelno", u.telNo);
		out.put("syncTimeDaily", SYNC_TIME_DAILY);
		int result = u.phonebook == null ? 0 : u.devices.contains(info.getString("deviceId")) ? 1 : 2;
		req.json(response(result, "", out));
	}

	/** DFS upload (multipart requestInfo + file): stores the file and answers its URL. */
	private static void dfsUpload(Req req) throws IOException {
		Part file = req.parts().get("file");
		if (file == null) {
			req.json(response(-1, "no file", null));
			return;
		}
		String name = requestParam(requestInfo(req)).getString("fileName");
		if (name == null || name.isEmpty()) {
			name = file.fileName == null || file.fileName.isEmpty() ? "file" : file.fileName;
		}
		String path = "/dfs/files/" + UUID.randomUUID() + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		StandInServer.FILES.put(path, file.data);
		JSONObject out = new JSONObject();
		out.put("fileAbsolutePath", StandInServer.BASE_URL + path);
		req.json(response(0, "", out));
	}

	/**
	 * Merge: reads the uploaded phone book (contactFileUrl), hands back as "insert" the contacts
	 * other devices stored that this one lacks, and keeps the union as the user's phone book.
	 */
	private static void merge(Req req) throws IOException {
		JSONObject info = requestInfo(req);
		JSONObject param = requestParam(info);
		User u = StandInServer.findByUid(param.getString("loginSubsId"));
		if (u == null) {
			req.json(response(-1, "unknown loginSubsId", null));
			return;
		}
		List<JSONObject> device = new ArrayList<JSONObject>();
		String fileUrl = param.getString("contactFileUrl");
		if (fileUrl != null && !fileUrl.isEmpty()) {
			String path = fileUrl.startsWith(StandInServer.BASE_URL) ? fileUrl.substring(StandInServer.BASE_URL.length())
					: fileUrl;
			byte[] zip = StandInServer.FILES.get(path);
			String text = zip == null ? null : unzip(zip, "phonebook.txt");
			if (text == null) {
				req.json(response(-1, "contact file not found", null));
				return;
			}
			JSONObject request = JSON.parseObject(text).getJSONObject("request");
			for (Object c : StandInServer.array(request == null ? null : request.get("contactList"))) {
				device.add((JSONObject) c);
			}
		}
		List<JSONObject> insert = new ArrayList<JSONObject>();
		synchronized (u) {
			if (u.phonebook == null) {
				u.phonebook = new ArrayList<JSONObject>();
			}
			Set<String> deviceNumbers = numbers(device);
			for (JSONObject stored : u.phonebook) {
				if (!intersects(numbers(List.of(stored)), deviceNumbers)) {
					insert.add(asNewContact(stored));
				}
			}
			Set<String> storedNumbers = numbers(u.phonebook);
			for (JSONObject c : device) {
				if (!intersects(numbers(List.of(c)), storedNumbers)) {
					u.phonebook.add(c);
				}
			}
			u.devices.add(String.valueOf(info.getString("deviceId")));
			u.mergeSeq++;
		}
		JSONObject lists = new JSONObject();
		lists.put("update", new JSONArray());
		lists.put("delete", new JSONArray());
		lists.put("insert", insert);
		JSONObject merged = new JSONObject();
		merged.put("loginSubId", u.uid);
		merged.put("loginTelno", u.telNo);
		merged.put("lastMergeSeq", String.valueOf(u.mergeSeq));
		merged.put("contactList", lists);
		String path = "/dfs/files/" + UUID.randomUUID() + "/merged.zip";
		StandInServer.FILES.put(path, zip("provisional.txt", merged.toJSONString()));
		JSONObject out = new JSONObject();
		out.put("loginSubId", u.uid);
		out.put("loginTelno", u.telNo);
		out.put("margeFileUrl", StandInServer.BASE_URL + path);
		req.json(response(0, "", out));
	}

	private static Set<String> numbers(List<JSONObject> contacts) {
		Set<String> set = new HashSet<String>();
		for (JSONObject c : contacts) {
			for (Object p : StandInServer.array(c.get("phone"))) {
				if (p instanceof JSONObject) {
					String n = StandInServer.normalize(((JSONObject) p).getString("phoneno"));
					if (!n.isEmpty()) {
						set.add(n);
					}
				}
			}
		}
		return set;
	}

	private static boolean intersects(Set<String> a, Set<String> b) {
		for (String s : a) {
			if (b.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/** A stored contact as the device inserts it: id 0 (new), every field present. */
	private static JSONObject asNewContact(JSONObject stored) {
		JSONObject c = new JSONObject();
		c.put("id", 0);
		for (String key : new String[] { "displayName", "remark", "firstName", "lastName", "company", "email", "addr",
				"birthday" }) {
			c.put(key, stored.getString(key) == null ? "" : stored.getString(key));
		}
		JSONArray phones = new JSONArray();
		for (Object p : StandInServer.array(stored.get("phone"))) {
			JSONObject phone = new JSONObject();
			phone.put("type", ((JSONObject) p).getString("type"));
			phone.put("phoneno", ((JSONObject) p).getString("phoneno"));
			phones.add(phone);
		}
		c.put("phone", phones);
		return c;
	}

	static String unzip(byte[] zip, String entry) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.getName().equals(entry)) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	static byte[] zip(String entry, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** SMS invite: friends already registered come back in camTalkTelList, the others get an SMS. */
	private static void smsInvite(Req req) throws IOException {
		JSONObject param = requestParam(requestInfo(req));
		JSONArray friends = StandInServer.array(param.get("friends"));
		if (friends.isEmpty()) {
			req.json(response(1, "no friends to invite", null));
			return;
		}
		User me = StandInServer.findByName(param.getString("telno"));
		String countryCode = me == null ? null : me.countryCode;
		String inviter = param.getString("username") != null ? param.getString("username") : param.getString("telno");
		List<String> registered = new ArrayList<String>();
		for (Object each : friends) {
			JSONObject friend = (JSONObject) each;
			String number = friend.getString("telno");
			if (StandInServer.findByNumber(number, countryCode) != null) {
				registered.add(number);
			} else if (number != null && !number.isEmpty()) {
				StandInServer.sendSms(number, "[" + param.getString("msgLanguage") + "] " + friend.getString("name") + ", "
						+ inviter + " invites you to CamTalk");
			}
		}
		JSONObject out = new JSONObject();
		out.put("camTalkTelList", registered);
		req.json(response(0, "", out));
	}

	/** Personal-info check (form fullNum): validateType "-1" while the nick is not filled in. */
	private static void checkPersonInfo(Req req) throws IOException {
		User u = StandInServer.findByName(req.param("fullNum"));
		JSONObject resp = new JSONObject();
		if (u == null) {
			resp.put("error", "user not found");
		} else {
			resp.put("validateType", u.nick == null || u.nick.isEmpty() ? "-1" : "0");
		}
		req.json(resp);
	}

	/** Phone-book backup: POST /backup/{user}.zip (multipart "file") stores it for a later GET. */
	private static void backup(Req req) throws IOException {
		Part file = req.parts().get("file");
		if (file == null || file.data.length == 0) {
			req.send(400, "text/plain", "Invalid file: no file part");
			return;
		}
		StandInServer.FILES.put(req.path, file.data);
		JSONObject entity = new JSONObject();
		entity.put("uuid", UUID.randomUUID().toString());
		entity.put("name", req.path.substring(8));
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(entity);
		JSONObject resp = new JSONObject();
		resp.put("entities", list);
		req.json(resp);
	}

	/** The sub-account bind page's check: md5Hex(password + "McWiLL") as LoadWebViewActivity sends it. */
	static boolean bindPasswordMatches(User u, String md5) {
		return u != null && md5 != null && md5.equalsIgnoreCase(DigestUtils.md5Hex(u.password + "McWiLL"));
	}
}
