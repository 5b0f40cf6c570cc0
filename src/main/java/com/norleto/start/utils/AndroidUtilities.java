package com.norleto.start.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_S;
import com.easemob.user.FBInviteContact;
import com.easemob.user.GroupChatContact;
import com.easemob.user.GroupContact;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.activity.AddNewContactActivity;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.adapter.PhoneSelectAdapter;
import com.norleto.start.domain.DetailItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * UI helpers shared by the contact, chat and call screens.
 */
public class AndroidUtilities {
	private static final String TAG = "AndroidUtilities";

	private static final String PREF_VIEW_ORDER = "contact_view_order";
	private static final String PREF_SORT_ORDER = "contact_sort_order";

	/**
	 * Section keys of the contact lists, in list order.
	 */
	private static final String[] KEYS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * The select-phone dialog now showing; closed by closeSelectPhoneDialog when its screen
	 * pauses.
	 */
	private static Dialog selectPhoneDialog;

	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Groups contacts by head char, upper-cased, into "#" and "A" to "Z"; a contact whose head char
	 * is none of these is left out, and empty groups are removed. Null users gives no groups.
	 */
	public static void populateHashMapData(Map<String, List<CMTContact>> datas, List<?> users) {
		group(datas, users, null);
	}

	/**
	 * The Facebook friends list: with isFacebook the "invite Facebook friends" row (type 5) comes
	 * first, above the letter groups.
	 */
	public static void populateHashMapData(Map<String, List<CMTContact>> datas, List<?> users, boolean isFacebook) {
		List<CMTContact> fixed = new ArrayList<CMTContact>();
		if (isFacebook) {
			fixed.add(new FBInviteContact());
		}
		group(datas, users, fixed);
	}

	/**
	 * The Facebook invite list (Facebook_InviteContact). Its select adapter shows contacts only,
	 * so no fixed rows are added whatever the flags.
	 */
	public static void populateHashMapData(Map<String, List<CMTContact>> datas, List<?> users, boolean isFacebook,
			boolean isInvite) {
		group(datas, users, null);
	}

	/**
	 * The all-contacts list: the "group chat" row (type 3) and the "invite" row (type 4) come first,
	 * above the letter groups; AllContactListFragment opens the group rooms and the invite list
	 * from them.
	 */
	public static void populateHashMapData(Map<String, List<CMTContact>> datas, List<?> users, boolean withGroupChat,
			boolean withInvite, boolean isAll) {
		List<CMTContact> fixed = new ArrayList<CMTContact>();
		if (withGroupChat) {
			fixed.add(new GroupChatContact());
		}
		if (withInvite) {
			fixed.add(new GroupContact());
		}
		group(datas, users, fixed);
	}

	/**
	 * Fixed rows go under the key "" (their head char), which sorts before "#" and shows no header.
	 */
	private static void group(Map<String, List<CMTContact>> datas, List<?> users, List<CMTContact> fixed) {
		if (datas == null) {
			throw new RuntimeException("datas can not be null");
		}
		datas.clear();
		for (String key : KEYS) {
			datas.put(key, new ArrayList<CMTContact>());
		}
		if (users != null) {
			for (Object o : users) {
				if (!(o instanceof CMTContact)) {
					continue;
				}
				CMTContact c = (CMTContact) o;
				String head = c.getHeadChar();
				List<CMTContact> list = head == null ? null : datas.get(head.toUpperCase(Locale.getDefault()));
				if (list != null) {
					list.add(c);
				}
			}
		}
		for (String key : KEYS) {
			if (datas.get(key).size() == 0) {
				datas.remove(key);
			}
		}
		if (fixed != null && fixed.size() > 0) {
			datas.put("", fixed);
		}
	}

	/**
	 * A group (user type 7) opens its group chat. A contact gets a dialog of its numbers: its
	 * main numbers, then its other numbers in one "system phone" entry; mode 1 calls the number
	 * picked, 0 opens the chat with it.
	 */
	public static void showSelectPhoneDialog(CMTContact contact, int mode, Context context) {
		if (contact == null) {
			return;
		}
		if (contact.getUserType() == 7) {
			Intent intent = new Intent(context, ChatActivity.class);
			intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
			intent.putExtra("groupId", contact.keyword);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return;
		}
		List<CMTContact.Phone> phones = new ArrayList<CMTContact.Phone>();
		List<CMTContact.Phone> others;
		String title = null;
		if (contact instanceof CMTContact_S) {
			CMTContact_S s = (CMTContact_S) contact;
			phones.addAll(s.getCamTalkMainPhones());
			others = s.getNormalPhones();
			title = s.getDisplayName();
		} else {
			others = contact.phones;
		}
		if (others != null && others.size() > 0) {
			CMTContact.Phone other = new CMTContact.Phone();
			other.type = CMTContact.Phone.PHONE_TYPE.ORTHER;
			other.normals = others;
			phones.add(other);
		}
		closeSelectPhoneDialog();
		ListView listView = new ListView(context);
		listView.setAdapter(new PhoneSelectAdapter(phones, context, mode, contact.ID));
		selectPhoneDialog = new AlertDialog.Builder(context).setTitle(title).setView(listView).create();
		selectPhoneDialog.show();
	}

	public static void closeSelectPhoneDialog() {
		if (selectPhoneDialog != null) {
			try {
				if (selectPhoneDialog.isShowing()) {
					selectPhoneDialog.dismiss();
				}
			} catch (Exception e) {
				SMTLog.e(TAG, "closeSelectPhoneDialog: " + e);
			}
			selectPhoneDialog = null;
		}
	}

	/**
	 * Opens the one-to-one chat with the number; rawId is the system contact's id.
	 */
	public static void toChatMessageUI(CMTContact.Phone p, Context ctx, int rawId) {
		closeSelectPhoneDialog();
		Intent intent = new Intent(ctx, ChatActivity.class);
		intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
		intent.putExtra("userId", p.phoneNumber);
		intent.putExtra("sys_id", rawId);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/**
	 * One row of the select-phone dialog: the number, with "00" shown as "+", and a sub number
	 * indented.
	 */
	public static View getPhoneView(CMTContact.Phone p, Context ctx) {
		TextView tv = new TextView(ctx);
		String number = p.phoneNumber == null ? "" : p.phoneNumber;
		if (number.startsWith("00")) {
			number = "+" + number.substring(2);
		}
		tv.setText(number);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		int pad = CommonUtils.convertDipOrPx(ctx, 12);
		int indent = p.type == CMTContact.Phone.PHONE_TYPE.SUB ? pad * 3 : pad;
		tv.setPadding(indent, pad, pad, pad);
		return tv;
	}

	/**
	 * A phone row of the contact screens (contact_detail_phone_item), tagged with the item. Typing
	 * changes the item's phone number. An editable item shows the delete icon; others show the
	 * chat and call icons, which open the chat with the number or call it.
	 */
	public static View getDetailItem(final DetailItem item, final Activity a) {
		View view = View.inflate(a, R.layout.contact_detail_phone_item, null);
		view.setTag(item);
		final CMTContact.Phone phone = item.getPhone();
		EditText et = (EditText) view.findViewById(R.id.et_phoneNum);
		et.setText(phone == null ? "" : phone.phoneNumber);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (item.getPhone() != null) {
					item.getPhone().phoneNumber = s.toString();
				}
			}
		});
		ImageView ivFlag = (ImageView) view.findViewById(R.id.iv_flag);
		ImageView ivLock = (ImageView) view.findViewById(R.id.iv_lock);
		ImageView ivMsg = (ImageView) view.findViewById(R.id.iv_message);
		ImageView ivPhone = (ImageView) view.findViewById(R.id.iv_phone);
		ivLock.setVisibility(View.GONE);
		boolean editable = item.isCanEdited();
		et.setEnabled(editable);
		ivFlag.setVisibility(editable ? View.VISIBLE : View.GONE);
		ivMsg.setVisibility(editable ? View.GONE : View.VISIBLE);
		ivPhone.setVisibility(editable ? View.GONE : View.VISIBLE);
		ivMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phone != null && !TextUtils.isEmpty(phone.phoneNumber)) {
					toChatMessageUI(phone, a, item.getRawId());
				}
			}
		});
		ivPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phone != null && !TextUtils.isEmpty(phone.phoneNumber)) {
					try {
						((MyApp) a.getApplication()).getSipService().makeCall(phone.phoneNumber);
					} catch (RemoteException e) {
						SMTLog.e("makeCall", "fail:" + e.getMessage());
					}
				}
			}
		});
		return view;
	}

	public static Intent getAddToContactIntent(String phone) {
		return getAddToContactIntent(null, phone);
	}

	/**
	 * Opens the new-contact screen with the number filled in ("phoneNumber"); with no number, the
	 * screen's own empty number row. The screen reads no name, so name is not passed on.
	 */
	public static Intent getAddToContactIntent(String name, String phone) {
		Intent intent = new Intent(MyApp.getInstance(), AddNewContactActivity.class);
		if (!TextUtils.isEmpty(phone)) {
			intent.putExtra("phoneNumber", phone);
		}
		return intent;
	}

	/**
	 * The text with the first occurrence of the key coloured; the plain text when the key is empty
	 * or absent.
	 */
	public static CharSequence highLightSearchKey(String text, String key) {
		if (text == null) {
			return "";
		}
		if (TextUtils.isEmpty(key) || !text.contains(key)) {
			return text;
		}
		int index = text.indexOf(key);
		int len = key.length();
		return Html.fromHtml(TextUtils.htmlEncode(text.substring(0, index)) + "<font color='#FF7A73'>"
				+ TextUtils.htmlEncode(text.substring(index, index + len)) + "</font>"
				+ TextUtils.htmlEncode(text.substring(index + len)));
	}

	/**
	 * The full size of the screen in pixels, system bars included.
	 */
	public static Point getRealScreenSize() {
		Point size = new Point();
		WindowManager wm = (WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealSize(size);
		return size;
	}

	/**
	 * How names are shown (0, 1 or 2, as EaseMobUserConfig.displayNameOrder); 2 until set.
	 */
	public static int getViewOrder(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_VIEW_ORDER, 2);
	}

	public static void setViewOrder(int order, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_VIEW_ORDER, order).commit();
	}

	/**
	 * Sort by first (0) or last (1) name, as EaseMobUserConfig.sortOrder; 1 until set.
	 */
	public static int getSortOrder(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SORT_ORDER, 1);
	}

	public static void setSortListOrder(int order, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_SORT_ORDER, order).commit();
	}
}
