/*
 * Settings screen: setUpView makes this fragment the click listener of every row, and onClickEvent
 * either opens another activity, shows a single-choice dialog that stores a preference and posts
 * notification 6, or asks for a confirmation first. Confirmed backup and restore, the picked
 * ringtone and profile edits come back through onActivityResult, where backup and restore run on
 * their own threads and report to backupHandler by message code. Between onResume and onPause,
 * didReceivedNotification takes gateway agent state and result maps from NotificationCenter, sets
 * agent, have_facebook and have_refacebook, and forwards result codes to h_handler. The popup
 * built by iniData and then iniPopupWindow acts on that agent.
 */
package com.norleto.start.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.easemob.user.facebookdao.AgentBean;
import com.easemob.user.service.FileDownloadUtil;
import com.easemob.user.service.NotificationCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.activity.AboutUsActivity;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.activity.Facebook_BindingAgent;
import com.norleto.start.activity.LoadWebViewActivity;
import com.norleto.start.activity.LockThePwdActivity;
import com.norleto.start.activity.LogoutActivity;
import com.norleto.start.activity.MAlertDialog;
import com.norleto.start.activity.MainActivity;
import com.norleto.start.activity.MyProfileActivity;
import com.norleto.start.activity.PingActivity;
import com.norleto.start.activity.SelectContactsActivity;
import com.norleto.start.activity.ShowBigImage;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.utils.ZipUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.exceptions.EMResourceNotExistException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.usergrid.java.client.utils.ZIPUtils;

/**
 * 设置界面
 */
public class SettingFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate  {

	private static final String TAG = SettingFragment.class.getSimpleName();
	private View settingRL;
	private RelativeLayout logoutBtn;
	private RelativeLayout lock_pwd;
	private RelativeLayout setting_ring;
	private RelativeLayout about_us;
	private LinearLayout edit_data;
	private RelativeLayout invite_camtalk;
	private RelativeLayout check_updata;
	private RelativeLayout feed_back;
	private RelativeLayout rl_switch;
	private RelativeLayout backupBook;
	private RelativeLayout recoverBook;
	private RelativeLayout sortListBy;
	private ImageView iv_switch_close;
	private TextView promptToGeneralCall;
	private ImageView iv_switch_open;
	private TextView tvNickName;
	private TextView tvMobile;
	private ImageView avatar;
	private RelativeLayout rl_setting_facebook;

	/**
	 * Read in setUpView and read again after a profile edit; onActivityResult ignores every result
	 * while it is null, and the backup thread names its files after it.
	 */
	private EMUser currentUser;
	/**
	 * Built in setUpView and used by updateView; the REQUEST_CODE_MYDATA branch loads the avatar
	 * with a listener instead and rounds the bitmap itself.
	 */
	private DisplayImageOptions options;
	private RelativeLayout merge;
	/**
	 * Created only when a merge is confirmed, and dismissed when notification 34 brings the merge
	 * result.
	 */
	private ProgressDialog merge_dialog;
	private RelativeLayout facebook_ico;
	private RelativeLayout rl_ping;
	private TextView tvSortOrder;
	/**
	 * Created on the first backup and reused by later ones; backupHandler and the upload error
	 * runnable dismiss it.
	 */
	private ProgressDialog progressDialog;
	private RelativeLayout rl_bind;
	private RelativeLayout backUpView;
	/**
	 * Stored ringtone URI as a string; while it is null, doPickRingtone preselects the system
	 * default ringtone.
	 */
	private String mRingtoneUri = null;
	/**
	 * Together with have_refacebook this is the gateway state: both false until an agent arrives
	 * (or for another agent name), only have_facebook true when the gateway is known but no
	 * account is registered, and both true when one is registered.
	 */
	private boolean have_facebook = false;
	private boolean have_refacebook = false;
	/**
	 * Built lazily on an icon click and set back to null after refresh, unregister or a new agent,
	 * so the next click builds it again.
	 */
	private PopupWindow pwMyPopWindow;
	private ListView lvPopupList;
	/**
	 * Progress dialog for gateway refresh and unregister; each result code handled by h_handler
	 * dismisses it.
	 */
	private ProgressDialog s_dialog;
	//facebook 弹出菜单
	List<Map<String,String>> moreList;
	//facebook 信息
	private AgentBean agent;
	private TextView tvViewOrder;
	/**
	 *导出电话本
	 */
	Handler backupHandler = new Handler(){
		// Any result first closes the progress dialog. The codes are 1 for a write error, 2 for no
		// SD card, 3 for a zip or upload-setup error, 4 for a finished upload, 5 for a finished
		// restore and 6 for a failed one.
		public void handleMessage(android.os.Message msg) {
			// A no-argument Handler is bound to the looper of the thread that constructs it, so
			// the backup and restore threads use it to get their toasts off their own thread.
			super.handleMessage(msg);
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				
			}
			switch (msg.what) {
			case 1:
				ToastUtil.showShort(getActivity(), R.string.error_output);
									
				break;
			case 2:
				ToastUtil.showShort(getActivity(), R.string.sdcard_no_exits);
								
				break;
			case 3:
				ToastUtil.showShort(getActivity(), R.string.zip_fail);
								
				break;
				
			case 4: 
				ToastUtil.showShort(getActivity(), R.string.backup_success);
				break;
			case 5:
				ToastUtil.showShort(getActivity(), R.string.recover_success);
				break;
			case 6:
				ToastUtil.showShort(getActivity(), R.string.recover_fail);
				break;
				
			default:
				break;
			}
		};
	};
	
	/**
	 * Takes the result codes that didReceivedNotification copies from notification maps; each
	 * handled code dismisses s_dialog and shows a toast, and any other what value, including the 0
	 * sent for unknown keys, falls to default and is ignored.
	 */
	private Handler h_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (s_dialog != null) {
					s_dialog.dismiss();
					
				}
				ToastUtil.showShort(getActivity(), R.string.facebook_refreshcontact_success);
				break;
				
			case 29:
				if (s_dialog != null) {
					s_dialog.dismiss();
				}
				ToastUtil.showShort(getActivity(), R.string.success_hint);
				break;
			case 30:
				if (s_dialog != null) {
					s_dialog.dismiss();
				}
				ToastUtil.showShort(getActivity(), R.string.failed_hint);
				break;
			case 24:
				if (s_dialog != null) {
					s_dialog.dismiss();
				}
				ToastUtil.showShort(getActivity(),R.string.facebook_XMPPERR);
				break;
			case 25:// 反注册成功
				if (s_dialog != null) {
					s_dialog.dismiss();
				}
				ToastUtil.showShort(getActivity(),R.string.s_unregistered);
				if (pwMyPopWindow != null) {
					if (pwMyPopWindow.isShowing()) {
						pwMyPopWindow.dismiss();
					} 
					pwMyPopWindow = null;
				}	
				// After unregistering, the gateway is still known but has no account, so the
				// settings row now opens the binding screen and the more icon is hidden and
				// disabled.
				facebook_ico.setVisibility(View.GONE);
				facebook_ico.setClickable(false);
				have_refacebook = false;
				have_facebook = true;
				break;
			case 26:// 反注册成功
				if (s_dialog != null) {
					s_dialog.dismiss();
				}
				ToastUtil.showShort(getActivity(),R.string.s_unregistered);
				if (pwMyPopWindow != null) {
					if (pwMyPopWindow.isShowing()) {
						pwMyPopWindow.dismiss();
					} 
					pwMyPopWindow = null;
				}	
				facebook_ico.setVisibility(View.GONE);
				facebook_ico.setClickable(false);
				have_refacebook = false;
				have_facebook = true;
				break;
			case 21:// 需要重连网关
				if (s_dialog != null) {
					s_dialog.dismiss();
				}
				ToastUtil.showShort(getActivity(),R.string.facebook_gateway);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected View setViewLayout() {
		// inflater and container are not declared in this class; they come from BaseFragment.
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	protected void findViewById() {
		// Every lookup goes through getView(), so this only works once the fragment's view exists.
		tvViewOrder = (TextView) getView().findViewById(R.id.tv_show_view_order);
		tvSortOrder = (TextView) getView().findViewById(R.id.tv_sort_order);
		sortListBy = (RelativeLayout) getView().findViewById(R.id.btn_sortListBy);
		settingRL = getView().findViewById(R.id.btn_setting);
		edit_data = (LinearLayout) getView().findViewById(R.id.ll_edit_data);
		logoutBtn = (RelativeLayout) getView().findViewById(R.id.btn_logout);
		lock_pwd = (RelativeLayout) getView().findViewById(R.id.rl_lock_pwd);
		avatar = (ImageView) getView().findViewById(R.id.avatar);
		setting_ring = (RelativeLayout) getView().findViewById(R.id.rl_setting_ring);
		invite_camtalk = (RelativeLayout) getView().findViewById(R.id.rl_invite_camtalk);
		rl_switch = (RelativeLayout) getView().findViewById(R.id.rl_switch);
		check_updata = (RelativeLayout) getView().findViewById(R.id.rl_check_updata);
		feed_back = (RelativeLayout) getView().findViewById(R.id.rl_feed_back);
		about_us = (RelativeLayout)  getView().findViewById(R.id.rl_about_us);
		promptToGeneralCall = (TextView) getView().findViewById(R.id.prompt_togeneral_call);
		backupBook = (RelativeLayout) getView().findViewById(R.id.rl_book_backup);
		recoverBook = (RelativeLayout) getView().findViewById(R.id.rl_book_recover);
		iv_switch_close = (ImageView) getView().findViewById(R.id.iv_switch_close);
		iv_switch_open = (ImageView) getView().findViewById(R.id.iv_switch_open);
		tvMobile = (TextView) getView().findViewById(R.id.tv_telphone);
		tvNickName = (TextView) getView().findViewById(R.id.tv_nickname);
		rl_setting_facebook = (RelativeLayout) getView().findViewById(R.id.rl_setting_facebook);
		rl_bind = (RelativeLayout) getView().findViewById(R.id.rl_bind);
		facebook_ico = (RelativeLayout) getView().findViewById(R.id.facebook_ico);
		rl_ping = (RelativeLayout) getView().findViewById(R.id.rl_ping);
		merge = (RelativeLayout) getView().findViewById(R.id.merge);
		backUpView = (RelativeLayout) getView().findViewById(R.id.upLoadContact);
		// Read here so that doPickRingtone can preselect the ringtone the user chose before.
		mRingtoneUri = PreferenceUtils.getInstance(getActivity()).getAllRingUri();
		mRingtoneUri = PreferenceUtils.getInstance(getActivity()).getAllRingUri();
	}

	/**
	 * When Umeng is off, the check-update row is hidden and no check is made. init true is the
	 * silent check from setUpView: no popup, and status 0 only sets isUpdate and shows the update
	 * tip. init false is the user's check: popup on, a dialog for status 0 and toasts for 1, 2 and
	 * 3. Each call replaces the update listener, so the most recent call decides how answers are
	 * handled.
	 */
	private void checkUmeng(boolean init){
		if (!MyApp.getInstance().isUmeng()) {
			check_updata.setVisibility(View.GONE);
		}else{
			if(init){
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 0: // has update
							isUpdate = true;
							// The answer can arrive before the view is inflated; then only
							// isUpdate records it and the tip stays hidden.
							if(getView() == null || getView().findViewById(R.id.iv_tip_update) == null){//界面尚未初始化
							}else{
								getView().findViewById(R.id.iv_tip_update).setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
						}

					}
				});
				UmengUpdateAgent.update(getActivity());
			}else{
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(true);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 0: // has update
							if (getActivity() != null) {
								UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
							} 
							break;
						case 1: // has no update
							// The && stops before getString when the fragment is detached, since
							// getString needs an attached activity and the callback can come back
							// after the user has left.
							if (getActivity() != null && !TextUtils.isEmpty(getString(R.string.current_version_isuptodate))) {							
								ToastUtil.showShort(getActivity(), R.string.current_version_isuptodate);
							} 
							break;
						case 2: // none wifi
							if (getActivity() != null && !TextUtils.isEmpty(getString(R.string.no_wifi))) {
								Toast.makeText(getActivity(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
							} 
							
							break;
						case 3: // time out
							if (getActivity() != null && !TextUtils.isEmpty(getString(R.string.timeout_check_network))) {
								Toast.makeText(getActivity(), R.string.timeout_check_network, Toast.LENGTH_SHORT).show();
							} 
							break;
						}

					}
				});
				UmengUpdateAgent.update(getActivity());
			}
			
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void setUpView() {
		checkUmeng(true);// 自动检测版本更新
		getActivity().setTheme(R.style.horizontal_slide);
		backUpView.setOnClickListener(this);
		avatar.setOnClickListener(this);
		edit_data.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		lock_pwd.setOnClickListener(this);
		rl_setting_facebook.setOnClickListener(this);
		setting_ring.setOnClickListener(this);
		invite_camtalk.setOnClickListener(this);
		rl_switch.setOnClickListener(this);
		check_updata.setOnClickListener(this);
		feed_back.setOnClickListener(this);
		rl_bind.setOnClickListener(this);
		about_us.setOnClickListener(this);
		backupBook.setOnClickListener(this);
		recoverBook.setOnClickListener(this);
		facebook_ico.setOnClickListener(this);
		merge.setOnClickListener(this);
		settingRL.setOnClickListener(this);
		sortListBy.setOnClickListener(this);
		rl_ping.setOnClickListener(this);
		// Value 0 maps to first-last, 2 to "last, first" and any other value to last-first, the
		// same indices as choiceItems in the btn_setting dialog.
		int order = AndroidUtilities.getViewOrder(getActivity());
		if (order == 0) {
			tvViewOrder.setText(R.string.first_last);
		} else if (order == 2) {
			tvViewOrder.setText(R.string.last_comma_first);
		} else {
			tvViewOrder.setText(R.string.last_first);
		}
		// 0 shows first name; every other value shows last name, matching the two rows of the sort
		// dialog.
		int sortOrder = AndroidUtilities.getSortOrder(getActivity());
		if (sortOrder==0) {
			tvSortOrder.setText(getString(R.string.first_name));
		}else{
			tvSortOrder.setText(getString(R.string.last_name));
		}
		
		currentUser = EaseMobUserConfig.getInstance().getCurrentUser();
		
		// Passed to the image loader as extra data for its downloader, so avatar downloads can
		// carry the access token; the token is copied into the string here, so a later change is
		// not seen by these options.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
		maps.put("Accept", "application/octet-stream");
		
		// Default avatar while loading, for an empty URI and on failure; corner radius 45 and
		// RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(com.normetix.R.drawable.default_avatar)
		.showImageForEmptyUri(com.normetix.R.drawable.default_avatar)
		.showImageOnFail(com.normetix.R.drawable.default_avatar)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.extraForDownloader(maps)
		.displayer(new RoundedBitmapDisplayer(45))
		.build();
		
		updateView(currentUser);
		
	}
	
	/**
	 * A null user gets only the default avatar. Otherwise the nickname is shown, falling back to
	 * the username when the nickname is empty, followed by the mobile and the avatar thumbnail.
	 */
	private void updateView(EMUser userInfo) {
		if (userInfo == null) {
			avatar.setImageResource(com.normetix.R.drawable.default_avatar);
			
		} else {
			
			if (userInfo != null) {
				if (!TextUtils.isEmpty(userInfo.getNick())) {
					tvNickName.setText(userInfo.getNick());
				} else {
					tvNickName.setText(userInfo.getUsername());
				}
				String displayPhoneName = EMUserManager.getInstance().getCurrentMobile();
				// A leading international "00" becomes "+", e.g. "0044123456" is shown as
				// "+44123456"; other numbers are shown unchanged.
				if (displayPhoneName.startsWith("00")){
					displayPhoneName = "+" + displayPhoneName.substring(2);
				} 
				tvMobile.setText(displayPhoneName);
			}
			
			if (userInfo != null) {
				ImageLoader.getInstance().displayImage(CommonUtils.getThumbnailFileUrl(currentUser.getAvatorUrl()), avatar, options);
			}
		}
	}
	
	@Override
	protected void loadAndShowData() {
	}
	
	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.avatar://查看大图
			
			final Intent ii = new Intent(getActivity(), ShowBigImage.class);
			ii.putExtra("username", currentUser.getUsername());
			ii.putExtra("default_image", com.normetix.R.drawable.default_avatar);
			ii.putExtra("remotepath", currentUser.getAvatorUrl());
			ii.putExtra("uri", currentUser.getAvatorPath());
			ii.putExtra("showAvator", true);
			startActivity(ii);
			return;
		case R.id.btn_setting://第一个排序规则
			
			// Item positions are the stored view-order values: 0 first-last, 1 last-first, 2
			// "last, first"; the stored value preselects its row.
			String[] choiceItems = {getString(R.string.first_last),getString(R.string.last_first),getString(R.string.last_name)+", "+getString(R.string.first_name)};
			int order = AndroidUtilities.getViewOrder(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.view_contact_name_as))
					.setSingleChoiceItems(choiceItems, order, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, final int which){
							// Each choice stores the order both in EaseMobUserConfig in memory and
							// in preferences before posting notification 6, so any observer of
							// that id reads the new value; Close leaves everything unchanged.
							switch(which){
							case 0:
								EaseMobUserConfig.getInstance().displayNameOrder = 0;
								AndroidUtilities.setViewOrder(0,getActivity());
								tvViewOrder.setText(R.string.first_last);
								dialog.dismiss();
								NotificationCenter.getInstance().postNotificationName(6);
								break;
							case 1:
								EaseMobUserConfig.getInstance().displayNameOrder = 1;
								AndroidUtilities.setViewOrder(1,getActivity());
								tvViewOrder.setText(R.string.last_first);
								dialog.dismiss();
								NotificationCenter.getInstance().postNotificationName(6);
								break;
							case 2:
								EaseMobUserConfig.getInstance().displayNameOrder = 2;
								AndroidUtilities.setViewOrder(2,getActivity());
								tvViewOrder.setText(R.string.last_comma_first);
								dialog.dismiss();
								NotificationCenter.getInstance().postNotificationName(6);
								break;
							default:
							}
						}
					})
					.setNegativeButton(R.string.close, null).create().show();
			break;
		case R.id.ll_edit_data:
			// The profile screen's OK result refreshes the header in onActivityResult.
			startActivityForResult(new Intent(getActivity(), MyProfileActivity.class), REQUEST_CODE_MYDATA);
			return;
		case R.id.rl_setting_facebook://facebook注册
			// If no agent is known yet, this either asks for gateway discovery or requests the
			// agent. Either way the no-gateway hint is shown, and the binding state only changes
			// when didReceivedNotification receives an AgentBean. A known gateway with no account
			// bound opens the binding screen.
			if (have_refacebook) {// 已经注册过
				ToastUtil.showShort(getActivity(), R.string.facebook_bind_account_hint);
			} else {
				if (!have_facebook) {//facebook未注册

					if (!MyApp.isAvaiablegetGate) {//尚未获取网关
						CMTContactService.getInstance().doRequestDiscoverAgent();
					} else if (agent == null) {
						CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
					}
					ToastUtil.showShort(getActivity(), R.string.no_gateway);
				} else {
					startActivity(new Intent(getActivity(), Facebook_BindingAgent.class).putExtra("status", 2));
				}
		
			}
			break;
		case R.id.facebook_ico:// 点击更多
			// The icon only acts while an account is registered; each click shows the popup or
			// hides it, building it first if it was dropped.
			if (have_refacebook) {
				if (pwMyPopWindow == null) {
					iniData();
					iniPopupWindow();
				}

				if (pwMyPopWindow.isShowing()) {
					pwMyPopWindow.dismiss();
				} else {
					// Dropped below the icon and moved 50 to the left, converted through
					// CommonUtils.convertDipOrPx.
					pwMyPopWindow.showAsDropDown(facebook_ico,-CommonUtils.convertDipOrPx(getActivity(), 50), 0);
				}

			}
			break;
		case R.id.rl_invite_camtalk:
			startActivity(new Intent(getActivity(), SelectContactsActivity.class));
			break;
		case R.id.rl_setting_ring:
			doPickRingtone();
			break;
			//备份电话本
			case R.id.rl_book_backup:
				// Only a confirmation opens here; the backup itself starts in onActivityResult
				// when MAlertDialog returns RESULT_OK for REQUEST_CODE_BACKUP.
				Intent backIntent = new Intent();
				backIntent.setClass(getActivity(), MAlertDialog.class);
				backIntent.putExtra("cancel", true);
				backIntent.putExtra("msg", getActivity().getString(R.string.tip_msg_backup_contact));
				startActivityForResult(backIntent, REQUEST_CODE_BACKUP);	
				break;
			case R.id.rl_book_recover:
				// Restore works the same way: confirmation first, then the REQUEST_CODE_RECOVER
				// branch downloads and applies the backup.
				Intent recoverIntent = new Intent();
				recoverIntent.setClass(getActivity(), MAlertDialog.class);
				recoverIntent.putExtra("cancel", true);
				recoverIntent.putExtra("msg", getActivity().getString(R.string.tip_msg_recover_contact));
				startActivityForResult(recoverIntent, REQUEST_CODE_RECOVER);
				break;
			case R.id.rl_switch:
				// The visible image is the switch state: when the closed image is showing, a click
				// turns auto change on, stores true and hides the prompt; otherwise it turns it
				// off and shows the prompt.
				if (iv_switch_close.getVisibility() == View.VISIBLE) {
					iv_switch_close.setVisibility(View.INVISIBLE);
					iv_switch_open.setVisibility(View.VISIBLE);
					PreferenceUtils.getInstance(getActivity()).setAutoChangeCall(true);
					promptToGeneralCall.setVisibility(View.GONE);
				}else {
					iv_switch_close.setVisibility(View.VISIBLE);
					iv_switch_open.setVisibility(View.INVISIBLE);
					PreferenceUtils.getInstance(getActivity()).setAutoChangeCall(false);
					promptToGeneralCall.setVisibility(View.VISIBLE);
				}
				break;
				
			case R.id.rl_about_us://关于我们
				startActivity(new Intent(getActivity(),AboutUsActivity.class));
				break;
			case R.id.btn_logout:
				startActivityForResult(new Intent(getActivity(), LogoutActivity.class), REQUEST_CODE_LOGOUT);
				break;
			case R.id.rl_lock_pwd:// 密码锁管理 (entrance 2)
				startActivity(new Intent(getActivity(), LockThePwdActivity.class));
				LockThePwdActivity.handler.obtainMessage(0, 2, 0).sendToTarget();
				break;
			case R.id.btn_sortListBy:
				
				// resetHeadChar runs on every system contact before the dialog opens, so it
				// happens even when the user then closes the dialog; the SparseArray is walked by
				// index through keyAt.
				SparseArray<CMTContact_S> contacts = ContactManager.getInstance().findSystemContacts();
				for (int i = 0; i < contacts.size(); i++) {
					contacts.get(contacts.keyAt(i)).resetHeadChar();
				}
				int sortOrder = AndroidUtilities.getSortOrder(getActivity());
				// Same pattern as the view-order dialog: position 0 is first name and 1 is last
				// name, stored in memory and in preferences, then notification 6 is posted.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.sort_list_by)
						.setSingleChoiceItems(
								new String[] { getString(R.string.first_name).trim(), getString(R.string.last_name).trim() },
								sortOrder, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, final int which) {
										
										switch (which) {
										case 0:
											
											EaseMobUserConfig.getInstance().sortOrder = 0;
											AndroidUtilities.setSortListOrder(0,getActivity());
											tvSortOrder.setText(R.string.first_name);
											dialog.dismiss();
											NotificationCenter.getInstance().postNotificationName(6);
											break;
										case 1:

											EaseMobUserConfig.getInstance().sortOrder = 1;
											AndroidUtilities.setSortListOrder(1,getActivity());
											tvSortOrder.setText(R.string.last_name);
											dialog.dismiss();
											NotificationCenter.getInstance().postNotificationName(6);
											break;
										default:
										}
									}
								}).setNegativeButton(R.string.close, null)
						.create().show();
				break;
				case R.id.rl_ping:
					startActivity(new Intent(getActivity(), PingActivity.class));
					break;
			
					case R.id.merge:
						// On confirmation a cancelable spinner (style 0) is shown and the merge is
						// requested; didReceivedNotification dismisses merge_dialog when
						// notification 34 brings the result.
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.merge_contacts_hint))
						.setPositiveButton(getString(R.string.dialog_btn), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								merge_dialog = new ProgressDialog(getActivity());
								merge_dialog.setProgressStyle(0);
								merge_dialog.setTitle(getString(R.string.str_dialog_title));
								merge_dialog.setMessage(getString(R.string.merge_contacts_process));
								merge_dialog.setCancelable(true);
								merge_dialog.setIndeterminate(false);
								merge_dialog.show();
									CMTContactService.getInstance().doRequestMergeContact(2);
							
							}

						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						});
						dialog.create();
						dialog.show();
						
						break;
						
						case R.id.upLoadContact:
							// On OK, the host is cast to MainActivity to show its dialog (skipped
							// when detached) and the upload is started through CMTContactService.
							new AlertDialog.Builder(getActivity())
							.setTitle(getActivity().getString(R.string.title_name))
							.setMessage(R.string.sync_contact)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
													MainActivity act = (MainActivity) getActivity();
													if (act!=null) {
														act.showDialog();
													}
													CMTContactService.getInstance().doUploadContact();
												}
												})
									.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
												}
												}).create().show();
													
							break;
							
			case R.id.rl_bind:
				bindSubAccount();
				break;
			case R.id.rl_check_updata:// 检查更新
				checkUmeng(false);
				break;
			case R.id.rl_feed_back:// 意见反馈
				feedBack();
				break;
		default:
			break;
		}
	}
	
	/**
	 * Builds one user object as text: each non-empty field becomes a quoted, escaped string
	 * followed by a comma, and birthday is always written as a number. The last comma is then
	 * replaced by "}," so the backup thread can join objects. Example: mobile "123", username "a"
	 * and nothing else gives {"mobile":"123","username":"a","birthday":0},. getUserFromJson reads
	 * the same keys back.
	 */
	public String getUserJson(EMUser user){
		StringBuilder sb = new StringBuilder("{");
		if (!TextUtils.isEmpty(user.getMobile())) {
			sb.append("\"mobile\":\"");
			sb.append(escapeJson(user.getMobile()));
			sb.append("\",");
		}
		if (!TextUtils.isEmpty(user.getUsername())) {
			sb.append("\"username\":\"").append(escapeJson(user.getUsername())).append("\",");
		}
		
		if (!TextUtils.isEmpty(user.getEmail())) {
			sb.append("\"email\":\"").append(escapeJson(user.getEmail())).append("\",");
		}

		if (!TextUtils.isEmpty(user.getNick())) {
			sb.append("\"nick\":\"").append(escapeJson(user.getNick())).append("\",");
		}
		
		String strAddress="";
		// A missing property throws EMResourceNotExistException; the field then stays empty and is
		// left out.
		try {
			strAddress = user.getStringProperty("CONTACT_ADDRESS");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strAddress)) {
			sb.append("\"address\":\"").append(escapeJson(strAddress)).append("\",");
		}
		
		String strCompany ="";
		try {
			strCompany = user.getStringProperty("CONTACT_COMPANY_NAME");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strCompany)) {
			sb.append("\"company\":\"").append(escapeJson(strCompany)).append("\",");
		}
		
		// Any exception leaves 0, the value getUserFromJson treats as no birthday.
		long longBirthday =0;
		try {
			longBirthday = user.getLongProperty("CONTACT_BIRTHDAY");
		} catch (Exception e) {
		}
		// The birthday is always written, so the object has at least one field and the deletion
		// below always removes a comma, never the opening brace.
		sb.append("\"birthday\":").append(longBirthday).append(",");
		String strVoipAccout = "";
		try {
			strVoipAccout = user.getStringProperty("voipAccount");
		} catch (EMResourceNotExistException e) {
		}
		if (!TextUtils.isEmpty(strVoipAccout)) {
			sb.append("\"voipaccount\":\"").append(escapeJson(strVoipAccout)).append("\",");
		}
		String strNoteName = "";
		try {
			strNoteName =user.getStringProperty("CONTACT_NOTE");
		} catch (Exception e) {
		}
		if (!TextUtils.isEmpty(strNoteName)) {
			sb.append("\"note\":\"").append(escapeJson(strNoteName)).append("\",");
		}
		
		if (!TextUtils.isEmpty(user.getSignature())) {
			sb.append("\"signature\":\"").append(escapeJson(user.getSignature())).append("\",");
		}
		//子电话
		if (user.getSubPhone().size()>0) {
			try {
				String json = user.getStringProperty("property_subphone").toString().replace("\"", "'");
				sb.append("\"subPhone\":\"").append(escapeJson(json)).append("\",");
			} catch (EMResourceNotExistException e) {
				e.printStackTrace();
			}
		}
		// Drops the trailing comma of the last field written.
		sb.delete(sb.length()-1, sb.length());
		sb.append("},");
		SMTLog.d("####", sb.toString());
		return sb.toString();
	}
	

	/**
	 * JSONObject.quote returns the value in double quotes with quotes, backslashes and control
	 * characters escaped; cutting the first and last character leaves the escaped body, e.g. a"b
	 * gives "a\"b" and then a\"b.
	 */
	private static String escapeJson(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Builds the sub-account binding page URL from the country code, the local part of the user
	 * name and the password, then opens it in LoadWebViewActivity.
	 */
	private void bindSubAccount(){
		Intent intent = new Intent();
		// Leading zeros are removed, e.g. "0044" becomes "44".
		String countrycode = MyApp.getInstance().getCountryCode().replaceFirst("^0+", "");
		String fullName = MyApp.getInstance().getUserName();
		// The local part is what follows the first match of the code: user name "44123456" with
		// code "44" gives index 0 and "123456". If the code is not found, indexOf gives -1 and the
		// text starts at length minus 1.
		int index =fullName.indexOf(countrycode);
		String simple =fullName.substring(countrycode.length() + index);
		String passcode = MyApp.getInstance().getPassword();
		String url = LoadWebViewActivity.createBindSubAccountUrl(simple, countrycode, passcode);
		// the url carries the password, so it is not logged
		Log.v(TAG, "555");
		intent.setClass(getActivity(), LoadWebViewActivity.class);
		intent.putExtra("loadurl", url);
		startActivity(intent);
	}
	
	
	/**
	 * Opens the system ringtone picker with Default shown and Silent hidden, preselecting the
	 * stored URI or the default ringtone; the choice comes back as REQUEST_CODE_PICK_RINGTONE.
	 */
	private void doPickRingtone(){
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);  
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);  
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);  
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);  
		Uri ringtoneUri;
		if(mRingtoneUri != null){
			ringtoneUri =  Uri.parse(mRingtoneUri);
		}else{
			ringtoneUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); 
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);  
		
		startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
	}
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct so each result reaches its own branch.
	 */
	private static final int REQUEST_CODE_LOGOUT = 0;
	private static final int REQUEST_CODE_PICK_RINGTONE = 1;
	private static final int REQUEST_CODE_MYDATA = 3;
	private static final int REQUEST_CODE_BACKUP = 4;
	private static final int REQUEST_CODE_RECOVER = 5;
	private static final int REQUEST_CODE_SETTING = 6;
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with RESULT_OK are handled, and only while currentUser is set; the cases
		// below assume both.
		super.onActivityResult(requestCode, resultCode, data);
		if(currentUser == null){//防空指针
			return;// 该界面已经不存在
		}
		
		if (resultCode != Activity.RESULT_OK) {// 结果不是OK的就不处理
			return;
		}
		
		switch (requestCode) {
		case REQUEST_CODE_PICK_RINGTONE://设置消息铃声

			Uri mUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);  //得到选中的铃声uri  
			// If no URI comes back, the previous value is kept and stored again.
			if(mUri != null){//防空指针
				mRingtoneUri = mUri.toString();
			}
			PreferenceUtils.getInstance(getActivity()).setAllRingUri(mRingtoneUri);//设置消息铃声 
			
			break;
		case REQUEST_CODE_MYDATA:			
			// Reread because the profile screen may have changed the user. Unlike updateView, an
			// empty nickname leaves the old text instead of showing the username, and the avatar
			// is only reloaded when its URL is not empty.
			currentUser = EaseMobUserConfig.getInstance().getCurrentUser();
			if (currentUser != null) {
				if (!TextUtils.isEmpty(currentUser.getNick())) {
					tvNickName.setText(currentUser.getNick());
				} 
				String displayPhoneName = EMUserManager.getInstance().getCurrentMobile();
				if (displayPhoneName.startsWith("00")){
					displayPhoneName = "+" + displayPhoneName.substring(2);
				} 
				tvMobile.setText(displayPhoneName);
			}
			if (currentUser != null && !TextUtils.isEmpty(currentUser.getAvatorUrl())) {
				String uri = CommonUtils.getThumbnailFileUrl(currentUser.getAvatorUrl());
				ImageLoader.getInstance().displayImage(uri, avatar, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						if (arg2 != null) {
							// These display calls pass no options, so the loaded bitmap is rounded
							// here with the same radius of 45.
							avatar.setImageDrawable((new RoundedBitmapDisplayer.RoundedDrawable(arg2, 45, 0)));
						}
						
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});
			}
			
			break;
		case REQUEST_CODE_BACKUP:
			// Not cancelable, so the dialog stays until backupHandler or the upload error runnable
			// dismisses it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
			}
			progressDialog.setMessage(getActivity().getString(R.string.contact_updloading));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			new Thread() {
				

				@Override
				public void run() {
					
					// The thread collects every other user, builds the JSON, Base64 encodes it
					// into <username>.txt in the cache directory, zips that into <username>.zip
					// and uploads it to the phone-book URL. Each outcome reaches backupHandler as
					// a code.
					Map<String, EMUser> allUsers = EMUserManager.getInstance().getAllUsers();

					String currentUsername = EMUserManager.getInstance().getCurrentUserName();

					//拼为字符串，并Base64编码
					String jsonString = "{\"users\":[";
					List<EMUser> filterList = new ArrayList<EMUser>();
					for (Map.Entry<String, EMUser> item : allUsers.entrySet()) {
						// Skips the current user, the fixed id that feedBack chats with, and users
						// already collected; contains relies on EMUser's equals.
						if (item.getKey().equals(currentUsername) || item.getKey().equals("10000000000") || filterList.contains(item.getValue())) {
							continue;
						}

						// Each object ends with "},", so after n users the string ends in a comma,
						// which the step below removes.
						jsonString += getUserJson(item.getValue());
						filterList.add(item.getValue());
					}
					// Removes the comma left after the last user object. When no user object was
					// added, nothing is removed.
					if (filterList.size() > 0) {
						jsonString = jsonString.substring(0, jsonString.length() - 1);
					}
					// Two users give {"users":[{...},{...}]}; with none it is {"users":[]}.
					jsonString += "]}";
					
				
					if (!UserUtil.sdCardIsExsit()) {
						// 需要备份到sd卡上的
						backupHandler.sendEmptyMessage(2);
					} else {
						File sdcardPath = getActivity().getCacheDir();
						File saveFile = new File(sdcardPath, currentUsername + ".txt");
						FileOutputStream outStream = null;
						try {
							outStream = new FileOutputStream(saveFile);
							
							// Base64.DEFAULT breaks lines in the output; restore decodes with the
							// same flag.
							String jsonStringEnc = new String(
									Base64.encode(jsonString.getBytes(), Base64.DEFAULT));

							//把json字符串写入文件
							outStream.write(jsonStringEnc.getBytes());
							
							// 压缩文件zip

							File file = new File(sdcardPath, currentUser.getUsername() + ".zip");

							List<File> files = new ArrayList<File>();
							files.add(saveFile);

							// 把文件压缩到文件中去
							try {
								ZipUtils.zipFiles(files, file);
								
								// Success sends code 4; progress is ignored.
								CloudOperationCallback callback = new CloudOperationCallback() {
									@Override
									public void onSuccess(String arg0) {
										//上传成功
										SMTLog.d("###", "upload complete");
										backupHandler.sendEmptyMessage(4);
									}

									@Override
									public void onProgress(int progress) {

									}

									@Override
									public void onError(String error) {
										// Upload errors are posted to backupHandler as a runnable
										// rather than sent as a message, so they dismiss
										// progressDialog themselves.
										backupHandler.post(new Runnable() {
											
											@Override
											public void run() {
												progressDialog.dismiss();
												if (getActivity() != null) {
													ToastUtil.showShort(getActivity(), R.string.upload_fail);
												}
											}
										});
									}
								};
								// The remote name matches the local zip, <username>.zip, which is
								// the name restore downloads.
								String remoteName = ".zip";
								if (currentUser != null) {
									remoteName = currentUser.getUsername() + ".zip";
								}
								
								String remotePath = getPhoneBookUrl()+remoteName;
								String localPath = file.getPath();
								SMTLog.d(TAG, "LocalPath = "+localPath + " remote path = "+remotePath);
								//上传电话本文件
								CommonUtils.uploadFileInBackground(getActivity(), localPath, remotePath, remoteName, EaseMobUserConfig.getInstance().APPKEY, callback);
							} catch (Exception e) {
								// Zip and upload-setup failures are caught here and send 3, so the
								// outer catch does not send a second code for them.
								backupHandler.sendEmptyMessage(3);
							}
						} catch (Exception e) {
							// Failures opening or writing the text file send 1.
							backupHandler.sendEmptyMessage(1);
						} finally {
							if (outStream != null) {
								try {
									outStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						filterList.clear();
					}
				};
			}.start();
			
			break;
		case REQUEST_CODE_RECOVER:
			// The backup above comes back: the zip from the same place, its .txt entry Base64
			// decoded to the users' JSON, and the users into the user store.
			new Thread() {
				@Override
				public void run() {
					// Same file name as in the backup: the current user name plus ".txt".
					String txtName = EMUserManager.getInstance().getCurrentUserName() + ".txt";
					try {
						// Same URL as the upload: the phone-book prefix plus <username>.zip.
						FileDownloadUtil.downLoad(getActivity(), getPhoneBookUrl() + currentUser.getUsername() + ".zip");
						ZIPUtils.getInstance().ExtractSingleFile(getActivity(), "mergedPhonebook.zip", txtName);
						String json = new String(Base64.decode(ZIPUtils.readFromFile(getActivity(), txtName), Base64.DEFAULT));
						JSONArray users = new JSONObject(json).getJSONArray("users");
						List<EMUser> restored = new ArrayList<EMUser>();
						// Every user is parsed before any is stored, so a failure at any step
						// (download, unzip, decode or JSON) sends 6 and leaves the local users as
						// they were.
						for (int i = 0; i < users.length(); i++) {
							restored.add(getUserFromJson(users.getJSONObject(i)));
						}
						EMUserManager.getInstance().updateLocalUsers(restored);
						backupHandler.sendEmptyMessage(5);
					} catch (Exception e) {
						backupHandler.sendEmptyMessage(6);
					}
				}
			}.start();
			break;
		}
	}
	
	/**
	 * The user that getUserJson wrote, with the sub phones' double quotes back.
	 */
	private EMUser getUserFromJson(JSONObject json) throws JSONException {
		// optString gives "" for a missing username or mobile, but email, nickname and signature
		// become null when missing.
		EMUser user = new EMUser(json.optString("username"));
		user.setMobile(json.optString("mobile"));
		user.setEmail(json.optString("email", null));
		user.setNick(json.optString("nick", null));
		user.setSignature(json.optString("signature", null));
		// Each pair maps the JSON key written by getUserJson to the property name it was read
		// from; only keys present are set.
		String[][] properties = { { "address", "CONTACT_ADDRESS" }, { "company", "CONTACT_COMPANY_NAME" },
				{ "voipaccount", "voipAccount" }, { "note", "CONTACT_NOTE" } };
		for (String[] property : properties) {
			if (json.has(property[0])) {
				user.setProperty(property[1], json.getString(property[0]));
			}
		}
		// getUserJson writes 0 for a missing birthday
		if (json.optLong("birthday") != 0) {
			user.setProperty("CONTACT_BIRTHDAY", json.getLong("birthday"));
		}
		if (json.has("subPhone")) {
			// Turns the single quotes back into double quotes, e.g. a'b becomes a"b.
			user.setProperty("property_subphone", json.getString("subPhone").replace("'", "\""));
		}
		return user;
	}

	public String getPhoneBookUrl(){
		// The same prefix builds the upload path and the download URL, so a backup is only found
		// again under the same string resource. It needs an attached activity.
		return getActivity().getString(R.string.PHONEBOOK_BACKUP);
	}
	
	private void feedBack(){
		// Opens a chat with the fixed id "10000000000", the same id the backup leaves out.
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("userId", "10000000000");
		intent.putExtra("isFromContacts", true);
		intent.putExtra("fromfeedback", "feedback");
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Notifications are only received while the fragment is resumed; onPause removes exactly
		// these five ids, so both lists must change together.
		NotificationCenter.getInstance().addObserver(this, 18);
		NotificationCenter.getInstance().addObserver(this, 21);
		NotificationCenter.getInstance().addObserver(this, 14);
		NotificationCenter.getInstance().addObserver(this, 15);
		NotificationCenter.getInstance().addObserver(this, 34);	
	}
	
	@Override
	public void onPause() {
		NotificationCenter.getInstance().removeObserver(this, 18);
		NotificationCenter.getInstance().removeObserver(this, 21);
		NotificationCenter.getInstance().removeObserver(this, 14);
		NotificationCenter.getInstance().removeObserver(this, 15);
		NotificationCenter.getInstance().removeObserver(this, 34);
		super.onPause();
	}
	
	
	/**
	 * Needs iniData first, because both the adapter and the height use moreList. Width is the
	 * list's measured width; height is (measured height + 3) times the item count, e.g. 40
	 * measured with three items gives 129.
	 */
	private void iniPopupWindow() {
		View layout = LayoutInflater.from(getActivity()).inflate(
				R.layout.task_detail_popupwindow, null);
		lvPopupList = (ListView) layout.findViewById(R.id.lv_popup_list);
		pwMyPopWindow = new PopupWindow(layout);
		pwMyPopWindow.setFocusable(true);
		// This background is replaced by the popup drawable near the end of this method.
		pwMyPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		lvPopupList.setAdapter(new SimpleAdapter(getActivity(), moreList,
				R.layout.list_item_popupwindow, new String[] { "key" },
				new int[] { R.id.tv_list_item }));

		lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Event "1" refreshes contacts, event "2" asks for confirmation and then
				// unregisters, and event "0" opens the binding screen to change the account.
				String event = moreList.get(position).get("event");
				if (event.equals("1")) {
					if (!MyApp.isAvaiablegetGate) {
						CMTContactService.getInstance().doRequestDiscoverAgent();
						ToastUtil.showShort(getActivity(), R.string.no_gateway);
					}else if (agent == null) {
						CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
						ToastUtil.showShort(getActivity(), R.string.no_gateway);
					}else {
						CMTContactService.getInstance().doRequestFaceBook(agent.userName, agent.agentJid);
						
						if (s_dialog != null) {
							s_dialog = null;
						}
						s_dialog = ProgressDialog.show(getActivity(), "",
								"         "+getString(R.string.be_ungisting));
						s_dialog.setCancelable(true);
						s_dialog.show();
						// Captured so the two-second task only dismisses the dialog shown here,
						// even if s_dialog is replaced before it runs.
						final ProgressDialog shownDialog = s_dialog;
						h_handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null && shownDialog.isShowing()) {
									shownDialog.dismiss();
								}
							}
						}, 2000);
						// Dropping the popup makes the next icon click build it again.
						if (pwMyPopWindow != null) {
							if (pwMyPopWindow.isShowing()) {
								pwMyPopWindow.dismiss();
							} 
							pwMyPopWindow = null;
						}	
					}
				}else if (event.equals("2")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.unregister_warning))
							.setPositiveButton(getString(R.string.dialog_btn), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									if (!MyApp.isAvaiablegetGate) {
										CMTContactService.getInstance().doRequestDiscoverAgent();
										ToastUtil.showShort(getActivity(), R.string.no_gateway);
									} else if (agent == null) {
										CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
										ToastUtil.showShort(getActivity(), R.string.no_gateway);
									} else {
										// The result comes back as code 25 or 26, and h_handler
										// then hides the icon and clears have_refacebook.
										CMTContactService.getInstance().doRequestUnRegisterAgent(agent.name, agent.agentJid, agent.userName);

										if (s_dialog != null) {
											s_dialog = null;
										}
										s_dialog = ProgressDialog.show(getActivity(), "",
												"         "+getString(R.string.be_ungisting));
										s_dialog.setCancelable(true);
										s_dialog.show();
									}
								}

							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
							dialog.create();
							dialog.show();
					
						}else if (event.equals("0")) {
							// ischange marks that the binding screen is opened to change the bound
							// account.
							startActivity(new Intent(getActivity(), Facebook_BindingAgent.class).putExtra("status", 2)
									.putExtra("ischange", true));
						}
			}
		});
		lvPopupList.measure(0, 0);
		pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth());
		pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight() + 3)* moreList.size());
		pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.facebook_bg_popupwindow));
    	pwMyPopWindow.setOutsideTouchable(true);
	}

	private void iniData() {
		// Three entries in display order: "key" is the shown text and "event" is the code the
		// click listener reads.
		moreList = new ArrayList<Map<String, String>>();

		Map<String, String> map = new HashMap<String, String>();
		map.put("key", getString(R.string.facebook_refresh_contact));
		map.put("event", "1");
		moreList.add(map);

		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("key", getString(R.string.unregister));
		map1.put("event", "2");
		moreList.add(map1);

		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("key", getString(R.string.change));
		map2.put("event", "0");
		moreList.add(map2);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Ids 18, 21, 14 and 15 carry Documents whose payload is either a map of result codes or
		// an AgentBean; id 34 carries the merge status.
		if (id == 18 || id == 21 || id == 14 ||
				id == 15) {
			for (Object object : args) {
		
				// Every argument is cast to Document; a different type would throw here.
				Document d = (Document) object;
				Object instance = d.getObject();
				if (instance instanceof Map) {
					// Keys are taken as Integer codes; known codes become a Message with the same
					// what value and the text as obj.
					Map<Integer, String> map = (HashMap<Integer, String>) instance;
					Iterator<Map.Entry<Integer, String>> iter = map.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, String> entry = iter.next();
						int key = entry.getKey();
						String val = entry.getValue();
						Message msg = new Message();
						switch (key) {
						case 21:
							msg.what = 21;
							msg.obj = val;
							break;

						case 24:
							msg.what = 24;
							msg.obj = val;
							break;

						case 25:
							msg.what = 25;
							msg.obj = val;
							break;
						case 26:
							msg.what = 26;
							msg.obj = val;
							break;
							
						case 29:
							msg.what = 29;
							msg.obj = val;
							break;
							
						case 30:
							msg.what = 30;
							msg.obj = val;
							break;
						default:
							break;
						}
						// One message is sent for every entry; unknown keys leave what at 0, which
						// h_handler does not handle.
						h_handler.sendMessage(msg);
					}
				}else if (instance instanceof AgentBean) {
					// Both flags are reset first, so an agent with another name, or with any other
					// isRegisted value, leaves both false.
					have_facebook =false;
					have_refacebook = false;
					agent = (AgentBean) d.getObject();
					
					// A registered gateway sets both flags and shows and enables the more icon.
					if (agent.name.equals("Facebook Gateway")&&"registed".equals(agent.isRegisted)) {
						have_facebook = true;
						have_refacebook = true;
						facebook_ico.setVisibility(View.VISIBLE);
						facebook_ico.setClickable(true);
					}else if (agent.name.equals("Facebook Gateway") && "unregisted".equals(agent.isRegisted)) {
						have_refacebook = false;
						// A gateway with no account sets only have_facebook, hides the icon and
						// drops the popup so it is rebuilt next time.
						have_facebook = true;
						facebook_ico.setVisibility(View.GONE);
						facebook_ico.setClickable(false);
						if (pwMyPopWindow != null) {
							pwMyPopWindow = null;
						}
					}
				}
			}
		}else if (id == 34) {// 联系人匹配结果
			merge_dialog.dismiss();
			Document doc = (Document) args[0];
			// A status of -1 means the merge failed; any other value counts as success.
			int status = (Integer) doc.getObject();
			if (status != -1) {
				Toast.makeText(getActivity(), R.string.merge_contacts_success, Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(getActivity(), R.string.merge_contacts_fail, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	public interface onSettingIndexInterface {
		public void setindex(int index, AgentBean agent);
	}
}
