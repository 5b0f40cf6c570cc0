package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the JSON wire format of a message: {"from","to","bodies":[{"type",...}],"ext":{...}}. The same text,
 * with the local fields, is what EMChatDB stores.
 */
public class MessageEncoder {

	private static final String TAG = "encoder";

	/**
	 * @param withLocal also the fields that stay on this device (local file path, call records)
	 */
	public static String getJSONMsg(EMMessage msg, boolean withLocal) {
		try {
			JSONObject json = new JSONObject();
			json.put("from", msg.getFrom());
			json.put("to", msg.getTo());
			JSONObject body = new JSONObject();
			switch (msg.type) {
			case TXT:
				body.put("type", "txt");
				body.put("msg", msg.body == null ? "" : ((TextMessageBody) msg.body).message);
				break;
			case CMD:
				body.put("type", "cmd");
				body.put("action", ((TextMessageBody) msg.body).message);
				break;
			case LOCATION:
				LocationMessageBody loc = (LocationMessageBody) msg.body;
				body.put("type", "loc");
				body.put("addr", loc.address);
				body.put("lat", loc.latitude);
				body.put("lng", loc.longitude);
				break;
			case CALL:
				CallRecorderMessageBody call = (CallRecorderMessageBody) msg.body;
				body.put("type", "call");
				body.put("duration", call.duration);
				body.put("calltype", call.callType);
				body.put("number", call.number);
				break;
			default:
				FileMessageBody file = (FileMessageBody) msg.body;
				body.put("type", fileTypeName(msg.type));
				body.put("url", file.remoteUrl);
				body.put("filename", file.fileName);
				body.put("secret", file.secret);
				if (file instanceof ImageMessageBody) {
					body.put("thumb", ((ImageMessageBody) file).thumbnailUrl);
				} else if (file instanceof VoiceMessageBody) {
					body.put("length", ((VoiceMessageBody) file).length);
				}
				if (withLocal) {
					body.put("localurl", file.localUrl);
				}
				break;
			}
			json.put("bodies", new JSONArray().put(body));
			if (!msg.attributes.isEmpty()) {
				JSONObject ext = new JSONObject();
				for (Map.Entry<String, Object> e : msg.attributes.entrySet()) {
					ext.put(e.getKey(), e.getValue());
				}
				json.put("ext", ext);
			}
			return json.toString();
		} catch (Exception e) {
			EMLog.e(TAG, "encode failed: " + e);
			return null;
		}
	}

	private static String fileTypeName(EMMessage.Type type) {
		switch (type) {
		case IMAGE:
			return "img";
		case VOICE:
			return "audio";
		case VIDEO:
			return "video";
		default:
			return "file";
		}
	}

	/**
	 * type, body and attributes from the JSON text; null if it is not a message
	 */
	static EMMessage parseJSON(String text) {
		if (text == null || !text.trim().startsWith("{")) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(text);
			JSONArray bodies = json.optJSONArray("bodies");
			if (bodies == null || bodies.length() == 0) {
				return null;
			}
			JSONObject body = bodies.getJSONObject(0);
			String type = body.optString("type");
			EMMessage msg;
			if ("txt".equals(type)) {
				msg = new EMMessage(EMMessage.Type.TXT);
				msg.body = new TextMessageBody(body.optString("msg"));
			} else if ("cmd".equals(type)) {
				msg = new EMMessage(EMMessage.Type.CMD);
				msg.body = new TextMessageBody(body.optString("action"));
			} else if ("loc".equals(type)) {
				msg = new EMMessage(EMMessage.Type.LOCATION);
				msg.body = new LocationMessageBody(body.optString("addr"), body.optDouble("lat", 0),
						body.optDouble("lng", 0));
			} else if ("call".equals(type)) {
				msg = new EMMessage(EMMessage.Type.CALL);
				msg.body = new CallRecorderMessageBody(body.optInt("duration"), body.optInt("calltype"),
						optString(body, "number"));
			} else if ("img".equals(type) || "audio".equals(type) || "video".equals(type) || "file".equals(type)) {
				FileMessageBody file;
				if ("img".equals(type)) {
					msg = new EMMessage(EMMessage.Type.IMAGE);
					ImageMessageBody img = new ImageMessageBody();
					img.thumbnailUrl = optString(body, "thumb");
					file = img;
				} else if ("audio".equals(type)) {
					msg = new EMMessage(EMMessage.Type.VOICE);
					VoiceMessageBody voice = new VoiceMessageBody();
					voice.length = body.optInt("length");
					file = voice;
				} else {
					msg = new EMMessage("video".equals(type) ? EMMessage.Type.VIDEO : EMMessage.Type.FILE);
					file = new FileMessageBody();
				}
				file.remoteUrl = optString(body, "url");
				file.fileName = optString(body, "filename");
				file.secret = optString(body, "secret");
				file.localUrl = optString(body, "localurl");
				msg.body = file;
			} else {
				return null;
			}
			if (json.has("from")) {
				msg.setFrom(optString(json, "from"));
			}
			if (json.has("to")) {
				msg.setTo(optString(json, "to"));
			}
			JSONObject ext = json.optJSONObject("ext");
			if (ext != null) {
				Iterator<String> keys = ext.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					msg.attributes.put(key, ext.get(key));
				}
			}
			return msg;
		} catch (JSONException e) {
			EMLog.e(TAG, "not a chat message: " + e);
			return null;
		}
	}

	private static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	/**
	 * a received XMPP message as a RECEIVE message, or null if it carries no chat payload. For a
	 * groupchat message "to" is the room jid and "from" the sender's nick.
	 */
	public static EMMessage parseXmppMsg(Message xmppMsg) {
		EMMessage msg = parseJSON(xmppMsg.getBody());
		if (msg == null) {
			return null;
		}
		msg.direct = EMMessage.Direct.RECEIVE;
		msg.unread = true;
		// an attachment is downloaded after this
		msg.status = msg.body instanceof FileMessageBody ? EMMessage.Status.INPROGRESS : EMMessage.Status.SUCCESS;
		msg.msgId = xmppMsg.getPacketID();
		if (xmppMsg.getType() == Message.Type.groupchat) {
			msg.chatType = EMMessage.ChatType.GroupChat;
			msg.setTo(StringUtils.parseBareAddress(xmppMsg.getFrom()));
			msg.setFrom(StringUtils.parseResource(xmppMsg.getFrom()));
		} else {
			msg.chatType = EMMessage.ChatType.Chat;
			msg.setFrom(EMContactManager.getUserNameFromEid(xmppMsg.getFrom()));
			msg.setTo(EMChatManager.getInstance().getCurrentUser());
			msg.gate = EMMessage.getGateWayByJid(xmppMsg.getFrom());
		}
		msg.msgTime = getDelayTime(xmppMsg);
		return msg;
	}

	/**
	 * the delay stamp of a stored (offline or history) message, else now
	 */
	static long getDelayTime(Message xmppMsg) {
		PacketExtension delay = xmppMsg.getExtension("delay", "urn:xmpp:delay");
		if (!(delay instanceof DelayInformation)) {
			delay = xmppMsg.getExtension("x", "jabber:x:delay");
		}
		if (delay instanceof DelayInformation && ((DelayInformation) delay).getStamp() != null) {
			return ((DelayInformation) delay).getStamp().getTime();
		}
		return System.currentTimeMillis();
	}
}
