/*
 * Stand-in for the maker's user centre: registration with SMS code ("ucenter"), login with the
 * access token, the usergrid-style user API (profile update, user query, avatar and chat-file
 * storage), the REST calls findFriends, queryUsers and resetpwd, and the contact upload that
 * matches phone-book numbers to registered users. Part of StandInServer.
 */
package com.norleto.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norleto.stubs.StandInServer.Part;
import com.norleto.stubs.StandInServer.Req;
import com.norleto.stubs.StandInServer.User;

import org.jivesoftware.smack.XMPPException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UserApi {

	/** /{org}/{app}/{resource}[/{rest}]: the usergrid-style API. */
	private static final Pattern APP_PATH = Pattern
			.compile("^/([^/]+)/([^/]+)/(token|users|avator|chatfiles|queryUsers)(?:/(.*))?$");
	/** /users/{name}/findFriends and /queryUsers without org/app. */
	private static final Pattern REST_PATH = Pattern.compile("^/(users|queryUsers)(?:/(.*))?$");

	static boolean handle(Req req) throws Exception {
		if (req.path.startsWith("/ucenter/")) {
			ucenter(req, req.path.substring(9));
			return true;
		}
		Matcher m = APP_PATH.matcher(req.path);
		if (m.matches()) {
			return app(req, m.group(1) + "#" + m.group(2), m.group(3), m.group(4));
		}
		m = REST_PATH.matcher(req.path);
		if (m.matches()) {
			return app(req, StandInServer.APPKEY, m.group(1), m.group(2));
		}
		return false;
	}

	// ---------------------------------------------------------------- ucenter (registration)

	private static void ucenter(Req req, String action) throws Exception {
		JSONObject body = req.json();
		JSONObject resp = new JSONObject();
		String phoneId = body.getString("userPhoneNo");
		switch (action) {
		case "isUserNameExist":
			if (phoneId != null) {
				// 0 = the number is registered, 1 = free
				resp.put("result", StandInServer.findByName(phoneId.replace("#", "")) != null ? 0 : 1);
			} else {
				// 0 = the name is free, 100 = taken
				String name = body.getString("userName");
				resp.put("result", name == null || name.isEmpty() ? 1
						: StandInServer.findByName(name) != null ? 100 : 0);
			}
			break;
		case "beforeRegisterForInternetUser":
			if (phoneId == null || phoneId.isEmpty()) {
				resp.put("result", 1);
				resp.put("errorMsg", "userPhoneNo missing");
			} else {
				sendCode(phoneId);
				resp.put("result", 0);
			}
			break;
		case "resendCheckCode":
			String phoneNo = body.getString("phoneNo");
			if (phoneNo == null || !StandInServer.SMS_CODES.containsKey(phoneNo)) {
				resp.put("result", 1);
			} else {
				StandInServer.sendSms(phoneNo, "Your verification code is " + StandInServer.SMS_CODES.get(phoneNo));
				resp.put("result", 0);
			}
			break;
		case "authCheckCode":
			resp.put("result", codeMatches(phoneId, req.query.get("checkcode")) ? 0 : -3);
			break;
		case "registerForInternetUser":
			register(req, body, phoneId, resp);
			break;
		default:
			resp.put("result", -2);
			resp.put("errorMsg", "unknown action " + action);
		}
		req.json(resp);
	}

	private static void sendCode(String number) {
		String code = StandInServer.digits(6);
		StandInServer.SMS_CODES.put(number, code);
		StandInServer.sendSms(number, "Your verification code is " + code);
	}

	private static boolean codeMatches(String number, String code) {
		return number != null && code != null && code.equals(StandInServer.SMS_CODES.get(number));
	}

	private static void register(Req req, JSONObject body, String phoneId, JSONObject resp) throws Exception {
		String password = body.getString("encryptPwd");
		if (!codeMatches(phoneId, req.query.get("checkcode"))) {
			resp.put("result", -3);
			return;
		}
		if (password == null || password.isEmpty()) {
			resp.put("result", 1);
			resp.put("statusMsg", "password missing");
			return;
		}
		String countryCode = body.getString("countryCode");
		if (countryCode == null && phoneId.startsWith("00") && phoneId.contains("#")) {
			countryCode = phoneId.substring(2, phoneId.indexOf('#'));
		}
		User u;
		try {
			u = StandInServer.register(phoneId, body.getString("userName"), password, countryCode);
		} catch (XMPPException e) {
			resp.put("result", -2);
			resp.put("statusMsg", "chat account: " + e.getMessage());
			return;
		}
		if (u == null) {
			resp.put("result", 1);
			resp.put("statusMsg", "number or name already registered");
			return;
		}
		StandInServer.SMS_CODES.remove(phoneId);
		resp.put("result", 0);
		resp.put("activated", true);
		resp.put("statusCode", "000000");
		resp.put("statusMsg", "registered");
		resp.put("dateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(u.created)));
		resp.put("voipAccount", u.voipAccount);
		resp.put("voipPwd", u.voipPwd);
		resp.put("subAccountSid", u.subAccountSid);
		resp.put("subToken", u.subToken);
		resp.put("mobile", u.telNo);
		resp.put("pinCode", StandInServer.digits(4));
		resp.put("subscriberId", Integer.parseInt(u.uid));
	}

	// ---------------------------------------------------------------- user API and REST

	private static boolean app(Req req, String appkey, String resource, String rest) throws Exception {
		if (resource.equals("token")) {
			login(req, appkey);
		} else if (resource.equals("queryUsers")) {
			queryUsers(req);
		} else if (resource.equals("avator") || resource.equals("chatfiles")) {
			files(req, resource);
		} else if (rest == null || rest.isEmpty()) {
			usersQuery(req);
		} else if (rest.endsWith("/resetpwd")) {
			resetPassword(req, rest.substring(0, rest.length() - 9));
		} else if (rest.endsWith("/findFriends")) {
			findFriends(req, rest.substring(0, rest.length() - 12));
		} else if (!rest.contains("/")) {
			user(req, rest);
		} else {
			return false;
		}
		return true;
	}

	/** Login (usergrid style POST {org}/{app}/token, form or JSON username/password). */
	private static void login(Req req, String appkey) throws Exception {
		String name = req.param("username");
		String password = req.param("password");
		User u = StandInServer.findByName(name);
		JSONObject resp = new JSONObject();
		if (u == null || password == null || !password.trim().equals(u.password)) {
			resp.put("result", 1);
			resp.put("error", "invalid_grant");
			resp.put("error_description", u == null ? "user not found" : "invalid username or password");
			req.json(resp);
			return;
		}
		// The chat account of this app key (registration made the one of the default key).
		StandInServer.createChatAccount(appkey, u);
		String token = UUID.randomUUID().toString().replace("-", "");
		StandInServer.TOKENS.put(token, u);
		JSONObject auth = new JSONObject();
		auth.put("retCode", 0);
		auth.put("uid", u.uid);
		auth.put("telNo", u.telNo);
		auth.put("telNoList", new ArrayList<String>(u.telNoList));
		auth.put("countryCode", u.countryCode);
		auth.put("username", u.userName);
		JSONObject voip = new JSONObject();
		voip.put("uuid", u.uuid);
		voip.put("username", u.telNo);
		voip.put("mobile", u.telNo);
		voip.put("email", u.email);
		voip.put("fileName", "");
		voip.put("picture", u.picture);
		voip.put("nick", u.nick);
		voip.put("signature", u.signature);
		voip.put("voipAccount", u.voipAccount);
		voip.put("voipPwd", u.voipPwd);
		voip.put("subAccountSid", u.subAccountSid);
		voip.put("subToken", u.subToken);
		resp.put("result", 0);
		resp.put("access_token", token);
		resp.put("authResult", auth);
		resp.put("voipAccount", voip);
		req.json(resp);
	}

	private static JSONObject entities(List<JSONObject> list) {
		JSONObject resp = new JSONObject();
		resp.put("entities", list);
		return resp;
	}

	private static void error(Req req, int status, String error, String description) throws IOException {
		JSONObject resp = new JSONObject();
		resp.put("error", error);
		resp.put("error_description", description);
		req.send(status, "application/json", resp.toJSONString());
	}

	/** GET {org}/{app}/users?ql=select * where username = '...' */
	private static void usersQuery(Req req) throws IOException {
		String ql = req.query.get("ql");
		List<JSONObject> list = new ArrayList<JSONObject>();
		Matcher m = ql == null ? null : Pattern.compile("username\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(ql);
		if (m != null && m.find()) {
			User u = StandInServer.findByName(m.group(1).replaceAll("\\\\(.)", "$1"));
			if (u != null) {
				list.add(u.entity());
			}
		} else {
			for (User u : StandInServer.USERS.values()) {
				list.add(u.entity());
			}
		}
		req.json(entities(list));
	}

	/** GET or PUT {org}/{app}/users/{name}: read or update the profile (sex, nick, signature, picture, email). */
	private static void user(Req req, String name) throws IOException {
		User u = StandInServer.findByName(name);
		if (u == null) {
			error(req, 404, "service_resource_not_found", "user " + name + " not found");
			return;
		}
		if (req.method.equals("PUT") || req.method.equals("POST")) {
			if (req.header("Authorization") != null && req.bearer() != u) {
				error(req, 401, "unauthorized", "the token does not belong to " + name);
				return;
			}
			JSONObject body = req.json();
			if (body.containsKey("sex")) {
				u.sex = body.getString("sex");
			}
			if (body.containsKey("nick")) {
				u.nick = body.getString("nick");
			}
			if (body.containsKey("signature")) {
				u.signature = body.getString("signature");
			}
			if (body.containsKey("picture")) {
				u.picture = body.getString("picture");
			}
			if (body.containsKey("email")) {
				u.email = body.getString("email");
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(u.entity());
		req.json(entities(list));
	}

	/** POST {org}/{app}/avator/ or chatfiles (multipart "file"); GET and DELETE of the stored file. */
	private static void files(Req req, String resource) throws IOException {
		if (!req.method.equals("POST")) {
			if (!ContractApi.file(req)) {
				error(req, 404, "service_resource_not_found", "no file " + req.path);
			}
			return;
		}
		Part file = req.parts().get("file");
		// The avatar upload names the token in the "app" part.
		User owner = resource.equals("avator") ? StandInServer.TOKENS.get(String.valueOf(req.param("app")))
				: req.bearer();
		if (owner == null && resource.equals("avator")) {
			owner = req.bearer();
		}
		if (file == null || file.data.length == 0 || owner == null) {
			req.send(400, "text/plain", "Invalid file: " + (file == null ? "no file part" : owner == null ? "no valid token"
					: "empty file"));
			return;
		}
		String dir = req.path.endsWith("/") ? req.path : req.path + "/";
		String id = UUID.randomUUID().toString();
		StandInServer.FILES.put(dir + id, file.data);
		JSONObject entity = new JSONObject();
		entity.put("uuid", id);
		entity.put("type", resource);
		entity.put("owner", owner.telNo);
		if (resource.equals("chatfiles")) {
			String secret = UUID.randomUUID().toString().replace("-", "");
			StandInServer.FILES.put(dir + id + "#secret", secret.getBytes());
			entity.put("share-secret", secret);
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(entity);
		JSONObject resp = entities(list);
		resp.put("uri", StandInServer.BASE_URL + dir);
		req.json(resp);
	}

	/** PUT {org}/{app}/users/{name}/resetpwd {oldPassword,newPassword}: answers "boolean" and "result". */
	private static void resetPassword(Req req, String name) throws Exception {
		User u = StandInServer.findByName(name);
		JSONObject body = req.json();
		String oldPassword = body.getString("oldPassword");
		String newPassword = body.getString("newPassword");
		Map<String, Object> resp = new LinkedHashMap<String, Object>();
		if (u == null) {
			resp.put("boolean", false);
			resp.put("result", "user " + name + " not found");
		} else if (oldPassword == null || !oldPassword.equals(u.password)) {
			resp.put("boolean", false);
			resp.put("result", "old password is wrong");
		} else if (newPassword == null || newPassword.trim().isEmpty()) {
			resp.put("boolean", false);
			resp.put("result", "new password is empty");
		} else {
			StandInServer.changePassword(u, newPassword);
			resp.put("boolean", true);
			resp.put("result", "ok");
		}
		req.json(resp);
	}

	/** POST users/{name}/findFriends {"phoneNumber":"a-b-c"}: which numbers belong to registered users. */
	private static void findFriends(Req req, String name) throws IOException {
		User me = StandInServer.findByName(name);
		String countryCode = me == null ? null : me.countryCode;
		JSONArray resp = new JSONArray();
		String numbers = req.json().getString("phoneNumber");
		if (numbers != null) {
			for (String number : numbers.split("-")) {
				if (number.trim().isEmpty()) {
					continue;
				}
				User u = StandInServer.findByNumber(number, countryCode);
				JSONObject o = new JSONObject();
				o.put("auth", u != null);
				o.put("total_number", u != null ? u.telNo : number);
				resp.add(o);
			}
		}
		req.json(resp);
	}

	/** POST queryUsers {"smtUsers":"n1,n2,"}: the public profile of each registered user named. */
	private static void queryUsers(Req req) throws IOException {
		JSONArray resp = new JSONArray();
		String names = req.json().getString("smtUsers");
		if (names != null) {
			for (String name : names.split(",")) {
				User u = StandInServer.findByName(name.trim());
				if (u != null) {
					JSONObject o = new JSONObject();
					o.put("username", u.telNo);
					o.put("mobile", u.telNo);
					o.put("nick", u.nick);
					o.put("signature", u.signature);
					o.put("picture", u.picture);
					o.put("voipAccount", u.voipAccount);
					resp.add(o);
				}
			}
		}
		req.json(resp);
	}
}
