/*
 * Shows and edits the signed-in user's profile: avatar, nickname, signature and sex. Nickname and
 * signature are edited in a separate screen, and their results come back through onActivityResult.
 * Sex is picked in an inline dialog. Each edit first updates the in-memory user and the label,
 * then pushes only that field to the user server, and puts the old value back if the push fails. A
 * new avatar is picked, cropped, written to a JPEG, uploaded to cloud storage, and then saved as
 * the user's picture field through headerHander. fallBack returns isChanged to the caller.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.easemob.user.callbacks.UpdateAccountCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.utils.UploadUtils;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileActivity extends BaseActivity {

	public static final String TAG = MyProfileActivity.class.getSimpleName();

	/* 请求码 */
	private static final int REQUEST_CODE_BEFORE_CROP = 0;
	/**
	 * The avatar flow chains BEFORE_CROP into CROP. NICK_NAME and SIGNATURE route results back
	 * from the same edit screen, which is launched for both fields.
	 */
	private static final int REQUEST_CODE_CROP = 1;
	private static final int REQUEST_CODE_NICK_NAME = 2;
	private static final int REQUEST_CODE_SIGNATURE = 4;

	/**
	 * Cropped avatar taken from the application object once CROP returns. It is only written to a
	 * file, never displayed directly.
	 */
	private Bitmap headBitmap;
	public DisplayImageOptions options;
	private RelativeLayout change_avator;
	private ImageView show_image;
	private TextView nickName;
	private TextView signature;// 个性签名
	private TextView sex;// 性别
	private String strSex = "U";// 性别的标志，U表示无，F表示女，M表示男
	/**
	 * Sex value last known to be saved. The sex dialog's failure callback restores strSex and the
	 * user property from it.
	 */
	private String oldStrSex = "";
	/**
	 * Nickname shown before an edit. A failed nickname update restores both the model and the
	 * label from it.
	 */
	private String oldNick="";
	private EMUser currentUser;
	/**
	 * Base avatar folder URL from getBaseUrlByAppKey. The uploaded file's uuid is appended to it
	 * to form the avatar URL.
	 */
	private String remoteHeaderPath = "";
	/**
	 * Set by the picture, nickname and signature success callbacks, and reported to the caller by
	 * fallBack.
	 */
	private boolean isChanged = false;

	private RelativeLayout rl_nickName;// 昵称
	private RelativeLayout rl_individualitySignature;// 个性签名
	private RelativeLayout rl_sex;// 性别

	/**
	 * Shared by the crop upload and headerHander. It is created fresh for each cropped image and
	 * set to null once message 2 dismisses it.
	 */
	private ProgressDialog saveinfoPD;// 用于保存资料时的进度条

	@Override
	protected int getContentViewID() {
		return R.layout.activity_my_profile;
	}

	@Override
	protected void findViewById() {
		// These headers go to the image downloader so avatar fetches carry the bearer token. The
		// token is read once here, so a later token change is not picked up by these options.
		Map<String, String> maps = new HashMap<String, String>();// extra
		// header
		maps.put("Authorization", "Bearer "
				+ EMChatConfig.getInstance().AccessToken);
		maps.put("Accept", "application/octet-stream");
		// Every image state (loading, empty URI, failure) falls back to the default avatar. Images
		// are cached in memory and on disk and drawn with rounded corners of radius 45.
		options = new DisplayImageOptions.Builder().showImageOnLoading(com.normetix.R.drawable.default_avatar)
				.showImageForEmptyUri(com.normetix.R.drawable.default_avatar)
				.showImageOnFail(com.normetix.R.drawable.default_avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置为RGB565比起默认的ARGB_8888要节省一半内存
				.extraForDownloader(maps).displayer(new RoundedBitmapDisplayer(45))
				.build();
		change_avator = (RelativeLayout) findViewById(R.id.rl_change_avator);
		rl_nickName = (RelativeLayout) findViewById(R.id.rl_nick_name);
		rl_individualitySignature = (RelativeLayout) findViewById(R.id.rl_individuality_signature);
		rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
		show_image = (ImageView) findViewById(R.id.iv_show_image);
		nickName = (TextView) findViewById(R.id.tv_nickname);
		signature = (TextView) findViewById(R.id.tv_signature);
		sex = (TextView) findViewById(R.id.tv_sex);
		
		setVerify(false);
	}

	@Override
	protected void onClickEvent(View view) {

	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		SMTLog.e("###", "onstart myprofile");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SMTLog.e("###", "onrestart myprofile");

	}

	@SuppressLint("NewApi")
	@Override
	protected void setUpView() {
		// Each view gets its own listener instance, but all instances share one switch on the
		// clicked view id.
		change_avator.setOnClickListener(new ClickListener());
		show_image.setOnClickListener(new ClickListener());
		rl_nickName.setOnClickListener(new ClickListener());
		rl_individualitySignature.setOnClickListener(new ClickListener());
		rl_sex.setOnClickListener(new ClickListener());

		// With no current user, the labels keep their layout defaults and the old-value fields
		// stay empty.
		currentUser = EaseMobUserConfig.getInstance().getCurrentUser();
		if (currentUser != null) {
			// Falls back to the username when the nick is empty. oldNick mirrors whatever is
			// displayed, so a failed rename restores that.
			if (!TextUtils.isEmpty(currentUser.getNick())){
				nickName.setText(currentUser.getNick());
				oldNick = currentUser.getNick();
			}else{
				nickName.setText(currentUser.getUsername());
				oldNick = currentUser.getUsername();
			}

			if (!TextUtils.isEmpty(currentUser.getSignature()))
				signature.setText(currentUser.getSignature());
			// If the property does not exist, strSex keeps its previous value, which is "U" on
			// first load, so the label reads as not set.
			try {
				strSex = currentUser.getStringProperty("sex");// 读取用户的性别属性
			} catch (EMResourceNotExistException e1) {
			}
			oldStrSex=strSex;
			setSexText();
			// Shows the thumbnail URL that CommonUtils derives from the avatar URL, not the full
			// image.
			if (!TextUtils.isEmpty(currentUser.getAvatorUrl())) {
				ImageLoader.getInstance().displayImage(
						CommonUtils.getThumbnailFileUrl(currentUser
								.getAvatorUrl()), show_image, options);
			} else {
				show_image.setImageResource(com.normetix.R.drawable.default_avatar);
			}
		}
	}

	/**
	 * Handles taps on the avatar row, the avatar image, and the nickname, signature and sex rows.
	 */
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog;

			switch (v.getId()) {
			case R.id.rl_change_avator:
				// The chooser's result comes back under BEFORE_CROP, where the image URI is picked
				// and the crop screen is started.
				startActivityForResult(
						new Intent(MyProfileActivity.this, ActionSheet.class)
								.putExtra("return-data", true),
						REQUEST_CODE_BEFORE_CROP);
				break;

			case R.id.iv_show_image:
				// Opens the full-size viewer with both the remote URL and the local path, plus the
				// default avatar for when neither is available.
				Intent intent = new Intent(MyProfileActivity.this, ShowBigImage.class);
				intent.putExtra("username", currentUser.getUsername());
				intent.putExtra("default_image", com.normetix.R.drawable.default_avatar);
				intent.putExtra("remotepath", currentUser.getAvatorUrl());
				intent.putExtra("uri", currentUser.getAvatorPath());
				intent.putExtra("showAvator", true);
				startActivity(intent);
				break;
			case R.id.rl_nick_name:
				Intent nickIntent = new Intent();
				nickIntent.setClass(MyProfileActivity.this,
						ModifyContactItemActivity.class);
				// Passes the raw nick, which may be empty even when the label shows the username.
				// requesttype 1 is sent only for the nickname.
				String nick_contnent=currentUser.getNick();
				nickIntent.putExtra("title",
						getString(R.string.nick_name)).putExtra("content",nick_contnent)
						.putExtra("requesttype", 1);
				startActivityForResult(nickIntent, REQUEST_CODE_NICK_NAME);
				break;
			case R.id.rl_individuality_signature:
				Intent signatureIntent = new Intent();
				signatureIntent.setClass(MyProfileActivity.this,
						ModifyContactItemActivity.class);
				String signature_content=currentUser.getSignature();
				signatureIntent.putExtra("title",
						getString(R.string.individuality_signature))
						.putExtra("content",signature_content);
				startActivityForResult(signatureIntent, REQUEST_CODE_SIGNATURE);
				break;
			case R.id.rl_sex:
				// A new dialog is inflated on each tap, so the radio buttons always start from the
				// current strSex.
				View sexView = LayoutInflater.from(CTX).inflate(
						R.layout.modify_contact_sex_activity, null);
				dialog = new AlertDialog.Builder(CTX);
				dialog.setCancelable(true);
				dialog.setView(sexView);
				final Dialog alertDialog = dialog.create();
				final RadioButton rb1 = (RadioButton) sexView
						.findViewById(R.id.rb_male);
				final RadioButton rb2 = (RadioButton) sexView
						.findViewById(R.id.rb_female);
				// Any value other than "M" or "F" leaves both buttons unchecked.
				if (strSex.equals("M")) {
					rb1.setChecked(true);
					rb2.setChecked(false);
				} else if (strSex.equals("F")) {
					rb1.setChecked(false);
					rb2.setChecked(true);
				} else {
					rb1.setChecked(false);
					rb2.setChecked(false);
				}
				// Attached after the pre-selection, so the setChecked calls above do not reach the
				// listener and do not change strSex.
				rb1.setOnCheckedChangeListener(onCheckedListener);
				rb2.setOnCheckedChangeListener(onCheckedListener);
				Button btnEntrue = (Button) sexView.findViewById(R.id.entrue);
				btnEntrue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Closing the dialog without this button leaves strSex set to whatever was
						// last checked, but nothing is uploaded and the label is not redrawn.
						alertDialog.dismiss();
						setSexText();
						// 上传到服务器保存
						currentUser.setProperty("sex", strSex);
						// Sends only the "sex" field, so the other profile fields are not
						// overwritten on the server.
						EMUserManager.getInstance().updateRemoteUser(currentUser, new String[]{"sex"}, new UpdateAccountCallBack() {
							@Override
							public void onSuccess(EMUser user) {
								// Replaces currentUser with the server's copy, then re-reads the
								// saved sex into oldStrSex as the next revert point.
								EMUserManager.getInstance().updateLocalUser(user);
								currentUser = user;
								// 记录已保存的性别
								try {
									oldStrSex=currentUser.getStringProperty("sex");
								} catch (EMResourceNotExistException e) {
								}
								CTX.runOnUiThread(new Runnable() {
									public void run() {
										ToastUtil.showShort(CTX, R.string.update_gender_success);
									}
								});
							}

							@Override
							public void onFailure(EaseMobException e) {
								// Rolls back both the property and strSex, then redraws the label
								// on the UI thread because views can only be touched there.
								SMTLog.d(TAG, e.getMessage());
								currentUser.setProperty("sex", oldStrSex);
								strSex=oldStrSex;
								CTX.runOnUiThread(new Runnable() {
									public void run() {
										setSexText();
										ToastUtil.showShort(CTX, R.string.update_gender_failed);
									}
								});
							}
						});
					}
				});
				alertDialog.show();
				break;
			
			default:
				break;
			}

		}
	}

	/**
	 * 退出activity，并返回资料是否已修改
	 * 
	 * @param v
	 */
	public void fallBack(View v) {
		// The caller reads "isChanged" from the result. The back key goes through the same path,
		// so the result is set on every exit.
		Intent intent = new Intent();
		intent.putExtra("isChanged", isChanged);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		fallBack(null);
	}

	/**
	 * 设置性别
	 */
	private void setSexText() {
		// "U", null and any unknown code all show the not-set text. For example, strSex "X"
		// displays no_set.
		if ("U".equals(strSex))
			sex.setText(R.string.no_set);
		else if ("F".equals(strSex))
			sex.setText(R.string.female);
		else if ("M".equals(strSex))
			sex.setText(R.string.male);
		else
			sex.setText(R.string.no_set);
	}

	/**
	 * 设置性别的监听
	 */
	CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only checked events write strSex. The paired uncheck event on the other button is
			// ignored, so the last checked button wins.
			if (buttonView.getId() == R.id.rb_male) {
				if (isChecked) {
					strSex = "M";
				}
			} else if (buttonView.getId() == R.id.rb_female) {
				if (isChecked) {
					strSex = "F";
				}
			}
		}
	};

	/**
	 * 处理头像上传与更新的消息
	 */
	Handler headerHander = new Handler() {

		// Created as a field without a Looper argument, so it runs on the thread that built the
		// activity. Upload and update callbacks reach the UI through these message codes.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 pushes only the "picture" field, using the avatar URL already set on
			// currentUser by the upload callback.
			case 0:
				if (saveinfoPD == null) {
					saveinfoPD = new ProgressDialog(MyProfileActivity.this);
				}
				saveinfoPD.setMessage(getString(R.string.updating));
				EMUserManager.getInstance().updateRemoteUser(currentUser, new String[]{"picture"}, new UpdateAccountCallBack() {

					@Override
					public void onSuccess(EMUser user) {
						currentUser = user;
						EMUserManager.getInstance().updateLocalUser(user);
						isChanged = true;
						// Message 2 dismisses the dialog and redraws the avatar from the server's
						// user.
						headerHander.sendEmptyMessage(2);
					}

					@Override
					public void onFailure(EaseMobException e) {
						// The error text travels in msg.obj and is logged by case 1.
						Message msg =Message.obtain();
						msg.obj= e.getMessage();
						msg.what=1;
						headerHander.sendMessage(msg);
					}
				});
				break;
			case 1:
				if (saveinfoPD != null) {
					saveinfoPD.dismiss();
				}
				// 更新数据失败
				SMTLog.e(TAG, "更新数据失败，请重试！错误码：:" + msg.obj);
				ToastUtil.showShort(CTX, R.string.data_update_failed);
				break;
			// Dismisses and clears the dialog, then displays the thumbnail for the current avatar
			// URL.
			case 2:
				if (saveinfoPD != null) {
					saveinfoPD.dismiss();
					saveinfoPD = null;
				}
				ImageLoader.getInstance().displayImage(CommonUtils.getThumbnailFileUrl(currentUser.getAvatorUrl()), show_image, options);
				break;
			// Only re-shows the upload text when the dialog exists and its owner activity is set
			// and not destroyed.
			case 3:
				if (saveinfoPD != null
						&& saveinfoPD.getOwnerActivity() != null
						&& !saveinfoPD.getOwnerActivity().isDestroyed()) {
					saveinfoPD.setMessage(getString(R.string.upload_pic));
					saveinfoPD.show();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 拼接云上存储的地址，格式为:http://xxx.xxx.xxx.xxx:xxx/
	 * apiserver/app_name/org_name#app_id/avator/ ex:http://
	 * 203.0.113.10:8080/apiserver/easemob
	 * /easemobdemo#demo/avator/8bb5e8d0-40f3-11e5-
	 * b8a0-df0c5ab4a62a
	 * 
	 * @return
	 * 
	 */
	private String getBaseUrlByAppKey() {

		String baseUrl;
		if (MyApp.USER_SERVER.contains("http://")) {
			baseUrl = MyApp.USER_SERVER + "/"
					+ MyApp.APPKEY.replaceFirst("#", "/") + "/avator/";
		} else {
			baseUrl = "http://" + MyApp.USER_SERVER + "/"
					+ MyApp.APPKEY.replaceFirst("#", "/") + "/avator/";
		}
		return baseUrl;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so every branch below assumes data and currentUser are
		// present.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_BEFORE_CROP:

				Uri uri;
				// A "isLocal" result carries the picked image's URI. Otherwise the image is read
				// from tmp.jpg in the external cache dir.
				if (data.getBooleanExtra("isLocal", false)) {
					uri = data.getData();
				} else {
					uri = Uri.fromFile(new File(getExternalCacheDir(),
							"tmp.jpg"));
				}

				startActivityForResult(
						new Intent(this, CropImage.class).putExtra("uri", uri),
						REQUEST_CODE_CROP);
				break;
			case REQUEST_CODE_CROP:

				// The crop screen's output is read from a field on MyApp, not from the result
				// intent.
				headBitmap = ((MyApp) getApplication()).myHeadBm;
				FileOutputStream out = null;
				// 用唯一ID给取得的图片命名
				String localfileName = CommonUtils.getUniqueID();
				// Without external storage, the method returns before writing the file or starting
				// any upload.
				if (!UserUtil.sdCardIsExsit()) {
					ToastUtil.showShort(CTX,
							R.string.sdcard_no_exits);
					return;
				}
				try {
					// The file name comes from a unique ID, so each crop writes a new JPEG at
					// quality 100. A missing file is only logged, and the upload below still runs
					// with that path.
					out = new FileOutputStream(
							UserUtil.getAvatorPath(localfileName));
					headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					SMTLog.e(TAG, e.getMessage());
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// The spinner stays up until upload or update finishes, and touching outside does
				// not cancel it.
				saveinfoPD = new ProgressDialog(this);
				saveinfoPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				saveinfoPD.setCanceledOnTouchOutside(false);
				saveinfoPD.setMessage(getString(R.string.upload_pic));
				saveinfoPD.show();
				UploadUtils uploadInstance;

				// 上传头像, 使用sdk提供的上传方法
				uploadInstance = new UploadUtils(this, EMChatConfig
						.getInstance().getStorageUrl());

				// Computed per upload, and kept in a field because the success callback appends
				// the uuid to it.
				remoteHeaderPath = getBaseUrlByAppKey();

				final String localPath = UserUtil.getAvatorPath(localfileName)
						.getAbsolutePath();
				SMTLog.d(TAG, "LocalPath = "+ localPath + " remote path = " + remoteHeaderPath);
				Map<String, String> headers = new HashMap<String, String>();
				// Without an access token, no upload is attempted and the user is told to check
				// the network.
				if (EMChatConfig.getInstance().AccessToken != null) {
					headers.put("Authorization", "Bearer "
							+ EMChatConfig.getInstance().AccessToken);
					// 云操作异步调用
					uploadInstance.uploadFileInBackground(localPath,
							remoteHeaderPath,
							EMChatConfig.getInstance().AccessToken, null,
							headers, new CloudOperationCallback() {

								@Override
								public void onSuccess(String result) {
									SMTLog.d("###", "upload complete");
									String fileUuid="";
									JSONObject jobj;
									try {
										// Expects a response like {"entities":[{"uuid":"…"}]}. On
										// a parse failure fileUuid stays "", and the URL ends at
										// the folder.
										jobj = new JSONObject(result);
										JSONArray jsonarr=jobj.getJSONArray("entities");
										JSONObject jobFile=jsonarr.getJSONObject(0);
										fileUuid=jobFile.getString("uuid");
									} catch (Exception e) {
										EMLog.e("sendImageMessage","json parse exception remotefilepath:"+ remoteHeaderPath);
									}
									// Saves the new URL and local path to the config before the
									// server update, so the local profile already points at the
									// new avatar.
									currentUser
											.setAvatorUrl(remoteHeaderPath+ fileUuid);
									currentUser.setAvatorPath(localPath);
									EaseMobUserConfig.getInstance().setCurrentUser(currentUser);
									EaseMobUserConfig.getInstance().saveConfig(true);
									// Message 2 redraws the avatar right away, and message 0 then
									// pushes the picture field. The handler processes them in this
									// order.
									headerHander.sendEmptyMessage(2);
									headerHander.sendEmptyMessage(0);// 保存到服务器
								}

								@Override
								public void onProgress(final int progress) {
									SMTLog.d("###", "Progress: " + progress);
									// Progress is forwarded as message 3 with the percentage in
									// arg1. Case 3 only resets the dialog text.
									MyProfileActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Message msg = Message.obtain();
											msg.what = 3;
											msg.arg1 = progress;
											headerHander.sendMessage(msg);
										}
									});
								}

								@Override
								public void onError(String msg) {
									SMTLog.d("###", "Error: " + msg);
									// The dialog is dismissed on the UI thread, and currentUser
									// keeps its old avatar.
									MyProfileActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											saveinfoPD.dismiss();
											Toast.makeText(
													MyProfileActivity.this,
													R.string.prompty_uploading_avatar_fail,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
				} else {
					saveinfoPD.dismiss();
					Toast.makeText(CTX, R.string.check_network,
							Toast.LENGTH_SHORT).show();
				}

				break;
			case REQUEST_CODE_NICK_NAME:
				// An empty nickname is rejected with a toast. Nothing on the model or the server
				// changes.
				String strContent = data.getStringExtra("content");
			    if(TextUtils.isEmpty(strContent)){
                	ToastUtil.showShort(CTX, R.string.nick_no_null);
                	return;
                }
				// Updates the model and the label before the request, and the failure callback
				// reverts both from oldNick.
				currentUser.setNick(strContent);
				nickName.setText(strContent);
				EMUserManager.getInstance().updateRemoteUser(currentUser, new String[]{"nick"}, new UpdateAccountCallBack() {
					@Override
					public void onSuccess(EMUser user) {
						// Saves the local currentUser, not the returned user, to the config.
						oldNick = currentUser.getNick();
						EaseMobUserConfig.getInstance().setCurrentUser(currentUser);
						EaseMobUserConfig.getInstance().saveConfig(true);
						SMTLog.d(TAG, "onSuccess:" + user.getUsername());
						isChanged = true;
						CTX.runOnUiThread(new Runnable() {
							public void run() {
								ToastUtil.showShort(CTX, R.string.update_nikname_sucess);
							}
						});
					}

					@Override
					public void onFailure(EaseMobException e) {
						SMTLog.e(TAG, e.getMessage());
						currentUser.setNick(oldNick);
						CTX.runOnUiThread(new Runnable() {
							public void run() {
								ToastUtil.showShort(CTX, R.string.update_nikname_failed);
								nickName.setText(oldNick);
							}
						});
					}
				});
				break;
			case REQUEST_CODE_SIGNATURE:
				// Unlike the nickname, an empty signature is not rejected and is sent as is.
				String signature_content = data.getStringExtra("content");
				// Keeps both the model value and the exact label text, because the label may
				// differ from the model when the signature was empty at load.
				final String oldSignature = currentUser.getSignature();
				final CharSequence oldSignatureText = signature.getText();
				currentUser.setSignature(signature_content);
				signature.setText(signature_content);
				
				EMUserManager.getInstance().updateRemoteUser(currentUser, new String[]{"signature"}, new UpdateAccountCallBack() {
					@Override
					public void onSuccess(EMUser user) {
						// Success persists currentUser to the config and marks the profile
						// changed. The toast is posted to the UI thread.
						isChanged = true;
						EaseMobUserConfig.getInstance().setCurrentUser(currentUser);
						EaseMobUserConfig.getInstance().saveConfig(true);
						SMTLog.d(TAG, "onSuccess:" + user.getUsername());
						runOnUiThread(new Runnable() {
							public void run() {
								ToastUtil.showShort(CTX, R.string.update_signature_sucess);
							}
						});
					}

					@Override
					public void onFailure(EaseMobException e) {
						SMTLog.e(TAG, e.getMessage());
						currentUser.setSignature(oldSignature);
						runOnUiThread(new Runnable() {
							public void run() {
								signature.setText(oldSignatureText);
								ToastUtil.showShort(CTX, R.string.update_signature_failed);
							}
						});
					}
				});
				break;
			default:
				break;
			}
		}
	}
}
