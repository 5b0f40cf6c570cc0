/*
 * Stand-in for the maker's web pages that the app opens in LoadWebViewActivity or the browser:
 * forgot password (SMS code, new password, then the "gotologin" bridge call), personal info
 * (nick and signature, then "appandinfo"), bind sub-account (checks md5(password+"McWiLL"),
 * binds a number, then "finish"), terms and about. Part of StandInServer.
 */
package com.norleto.stubs;

import com.norleto.stubs.StandInServer.Req;
import com.norleto.stubs.StandInServer.User;

import java.io.IOException;

class WebPages {

	/** Calls a handler of the app's JS bridge (WebViewJavascriptBridge) once it is there. */
	private static final String BRIDGE = "<script>function bridge(cb){if(window.WebViewJavascriptBridge){cb(WebViewJavascriptBridge);}"
			+ "else{document.addEventListener('WebViewJavascriptBridgeReady',function(){cb(WebViewJavascriptBridge);},false);}}</script>";

	static void handle(Req req) throws Exception {
		switch (req.path) {
		case ContractApi.FORGET_PWD_PAGE:
			if (req.method.equals("POST")) {
				resetPassword(req);
			} else {
				page(req, "Retrieve password", "<form method='post' action='/user_app/retrievePassword/sendCode'>"
						+ "Phone <input id='u' name='username' value='" + esc(req.query.get("username")) + "'>"
						+ "<button>Send code</button></form>"
						+ "<script>bridge(function(b){b.callHandler('username','',function(u){if(u){document.getElementById('u').value=u;}});});</script>");
			}
			break;
		case "/user_app/retrievePassword/sendCode":
			String name = req.param("username");
			User u = StandInServer.findByName(name);
			if (u == null) {
				page(req, "Retrieve password", "<p id='error'>Unknown number " + esc(name) + "</p>");
				return;
			}
			String code = StandInServer.digits(6);
			StandInServer.SMS_CODES.put(u.telNo, code);
			StandInServer.sendSms(u.telNo, "Your verification code is " + code);
			page(req, "Retrieve password", "<form method='post' action='" + ContractApi.FORGET_PWD_PAGE + "'>"
					+ "<input type='hidden' name='username' value='" + esc(u.telNo) + "'>"
					+ "Code <input name='code'> New password <input type='password' name='password'>"
					+ "<button>Reset</button></form>");
			break;
		case ContractApi.PERSONAL_INFO_PAGE:
			personalInfo(req);
			break;
		case ContractApi.BIND_PAGE:
		case "/user/mobile/bindSubAccount":
			bind(req);
			break;
		case "/user_app/page/terms.html":
			page(req, "Terms of service", "<p>Use of the service is at your own risk. Calls, messages and contacts are"
					+ " sent to the service to deliver them. You may delete your account at any time.</p>");
			break;
		default:
			page(req, "About", "<p>CamTalk: calls, chat and contacts.</p>");
		}
	}

	private static void resetPassword(Req req) throws Exception {
		User u = StandInServer.findByName(req.param("username"));
		String code = req.param("code");
		String password = req.param("password");
		if (u == null || code == null || !code.equals(StandInServer.SMS_CODES.get(u.telNo))) {
			page(req, "Retrieve password", "<p id='error'>Wrong verification code</p>");
		} else if (password == null || password.trim().isEmpty()) {
			page(req, "Retrieve password", "<p id='error'>Empty password</p>");
		} else {
			StandInServer.SMS_CODES.remove(u.telNo);
			StandInServer.changePassword(u, password.trim());
			page(req, "Retrieve password", "<p id='ok'>Password changed</p>"
					+ "<script>bridge(function(b){b.callHandler('gotologin','',function(r){});});</script>");
		}
	}

	private static void personalInfo(Req req) throws IOException {
		String fullNum = req.param("fullNum");
		if (req.method.equals("POST")) {
			User u = StandInServer.findByName(fullNum);
			String nick = req.param("nick");
			if (u == null || nick == null || nick.trim().isEmpty()) {
				page(req, "Personal info", "<p id='error'>" + (u == null ? "Unknown number" : "Nick is required") + "</p>");
				return;
			}
			u.nick = nick.trim();
			if (req.param("signature") != null) {
				u.signature = req.param("signature");
			}
			page(req, "Personal info", "<p id='ok'>Saved</p>"
					+ "<script>bridge(function(b){b.callHandler('appandinfo','',function(r){});});</script>");
			return;
		}
		page(req, "Personal info", "<form method='post'>Number <input id='u' name='fullNum' value='" + esc(fullNum) + "'>"
				+ " Nick <input name='nick'> Signature <input name='signature'><button>Save</button></form>"
				+ "<script>bridge(function(b){b.callHandler('username','',function(u){if(u){document.getElementById('u').value=u;}});});</script>");
	}

	/** userName (number without country code), password = md5Hex(password + "McWiLL"), countryCode. */
	private static void bind(Req req) throws IOException {
		String number = req.param("userName");
		String md5 = req.param("password");
		String countryCode = req.param("countryCode");
		User u = StandInServer.findByName("00" + countryCode + number);
		if (!ContractApi.bindPasswordMatches(u, md5)) {
			page(req, "Bind sub-account", "<p id='error'>Login failed</p>"
					+ "<script>bridge(function(b){b.callHandler('gotologin','',function(r){});});</script>");
			return;
		}
		String hidden = "<input type='hidden' name='userName' value='" + esc(number) + "'>"
				+ "<input type='hidden' name='password' value='" + esc(md5) + "'>"
				+ "<input type='hidden' name='countryCode' value='" + esc(countryCode) + "'>";
		String sub = req.param("subNumber");
		if (sub == null) {
			page(req, "Bind sub-account", "<p>Sub-accounts: " + esc(String.join(", ", u.telNoList)) + "</p>"
					+ "<form method='post' action='/user/mobile/bindSubAccount'>" + hidden
					+ "Number <input name='subNumber'><button>Bind</button></form>");
			return;
		}
		String full = StandInServer.normalize(sub);
		if (!full.startsWith("00")) {
			full = "00" + countryCode + full.replaceFirst("^0+", "");
		}
		User owner = StandInServer.findByName(full);
		if (full.length() <= 2 + String.valueOf(countryCode).length() || (owner != null && owner != u)) {
			page(req, "Bind sub-account", "<p id='error'>The number can't be bound</p>");
			return;
		}
		if (!u.telNoList.contains(full)) {
			u.telNoList.add(full);
		}
		page(req, "Bind sub-account", "<p id='ok'>Bound " + esc(full) + "</p>"
				+ "<script>bridge(function(b){b.callHandler('finish','',function(r){});});</script>");
	}

	private static void page(Req req, String title, String body) throws IOException {
		req.send(200, "text/html", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title>" + BRIDGE
				+ "</head><body><h1>" + title + "</h1>" + body + "</body></html>");
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
