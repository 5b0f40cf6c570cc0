package com.norleto.start.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.norleto.start.activity.ShowBigImage;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.FileUtils;
import com.norleto.start.utils.ImageCache;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.exceptions.EaseMobException;
import com.norleto.start.utils.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a chat image thumbnail in the background, downloading it first for received messages when
 * needed. It then shows the image in iv and makes iv open ShowBigImage.
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
	private ImageView iv = null;
	String localFullSizePath = null;
	String thumbnailPath = null;
	String remotePath = null;
	EMMessage.ChatType chatType;
	Activity activity;
	EMMessage message = null;
	ListView listView;

	@Override
	protected Bitmap doInBackground(Object... args) {
		// Callers must pass exactly these eight arguments in this order: thumbnail path, full-size
		// path, remote path, chat type, ImageView, Activity, EMMessage, ListView. A mismatched
		// type throws ClassCastException.
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		chatType = (EMMessage.ChatType) args[3];
		iv = (ImageView) args[4];
		activity = (Activity) args[5];
		message = (EMMessage) args[6];
		listView = (ListView) args[7];

		Bitmap bitmap = null;
		File file = new File(thumbnailPath);
		if (file.exists()) {
            bitmap = ImageUtils.decodeScaleImage(thumbnailPath,160, 160);
            // A thumbnail file that exists but cannot be decoded is rebuilt. Sent messages use the
            // local full-size file, and received ones download again into the thumbnail path.
            if(bitmap == null){
    			if (message.direct == EMMessage.Direct.SEND) {
    				// 发送的消息
    				bitmap = ImageUtils.decodeScaleImage(localFullSizePath,160, 160);
    			} else {
    				// Without a remote path, a received message cannot be fetched, and the result
    				// stays null.
    				if(!TextUtils.isEmpty(remotePath)){
    					// 接收到的消息
    					try
    					{
    						Map<String,String> maps = new HashMap<String,String>();
    						maps.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
    						maps.put("Accept", "application/octet-stream");
    						HttpFileManager hfm = new HttpFileManager(activity,"");
    						hfm.downloadFile(remotePath, thumbnailPath, maps, null);
    						
    					} catch (Exception e)
    					{
    						e.printStackTrace();
    					}
    					// Download errors are only printed. Decoding is still tried, and a missing
    					// or broken file leaves bitmap null.
    					bitmap = ImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
    				}
    			}
            }

		} else {
			if (message.direct == EMMessage.Direct.SEND) {
				// 发送的消息
				bitmap = ImageUtils.decodeScaleImage(localFullSizePath,160, 160);
			} else {
				// 接收到的消息
				if(!TextUtils.isEmpty(remotePath)){
					try
					{
						Map<String,String> maps = new HashMap<String,String>();
						maps.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
						maps.put("Accept", "application/octet-stream");

						FileUtils.DownloadFile(remotePath, thumbnailPath, maps);
						
						
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					bitmap = ImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap image) {
		boolean flag = true;
		// List rows are recycled, so the image is applied only if iv is still the view tagged with
		// this message id. If no view carries the tag, flag stays true.
		if(message.direct == EMMessage.Direct.RECEIVE && listView != null && message != null){
			ImageView imageView = (ImageView) listView.findViewWithTag(message.getMsgId());
			if(imageView != null){
				if(iv == (ImageView) listView.findViewWithTag(message.getMsgId())){
					flag = true;
				}else{
					flag = false;
				}
			}
		}
		if (image != null && flag) {
			// The view shows a 70 dp square copy, while the cache keeps the decoded bitmap under
			// the thumbnail path.
			iv.setImageBitmap(CommonUtils.convertBitmap(image, 
					CommonUtils.convertDipOrPx(activity, 70), 
					CommonUtils.convertDipOrPx(activity, 70)));
			ImageCache.getInstance().put(thumbnailPath, image);
			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (thumbnailPath != null) {
						Intent intent = new Intent(activity, ShowBigImage.class);
						intent.putExtra("imageTypeKey", 1);
						File file = new File(localFullSizePath);
						if (file.exists()) {
							Uri uri = Uri.fromFile(file);
							intent.putExtra("uri", uri);
						}
						else {
							// The local full size pic does not exist yet.
							// ShowBigImage needs to download it from the server
							// first
							intent.putExtra("remotepath", remotePath);
							intent.putExtra("encrypt", false);
							intent.putExtra("fromUser", message.getFrom());
						}
						// In one-to-one chat, a message with this attribute also passes delete
						// true to ShowBigImage.
						if (message.getChatType() == EMMessage.ChatType.Chat && message.getBooleanAttribute("isReadedDestoryMsg", false)){
							intent.putExtra("delete", true);
						}
						// isAcked is set before the read ack is sent, so later taps do not send it
						// again unless sending failed.
						if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.getBooleanAttribute("isReadedDestoryMsg", false) 
								&& !message.isAcked) {
							message.isAcked = true;
							try {
								EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
							} catch (EaseMobException e) {
								message.isAcked = false;
								e.printStackTrace();
							}
						}
						activity.startActivity(intent);
					}
				
				}
			});
		} else {
			// When no image is available, a message with FAIL status is fetched again on a new
			// thread, but only while a network is connected.
			if (message.status == EMMessage.Status.FAIL) {
				if (CommonUtils.isNetWorkConnected(activity)) {
					new Thread(new Runnable() {
						public void run() {
							EMChatManager.getInstance().asyncFetchMessage(message);
						}
					}).start();
				}
			}
			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In this branch, tapping does nothing for sent messages.
					if (message.direct == EMMessage.Direct.RECEIVE) {
						Intent intent = new Intent(activity, ShowBigImage.class);
						intent.putExtra("imageTypeKey", 1);
						File file = new File(localFullSizePath);
						if (file.exists()) {
							Uri uri = Uri.fromFile(file);
							intent.putExtra("uri", uri);
						}
						else {
							// The local full size pic does not exist yet.
							// ShowBigImage needs to download it from the server
							// first
							intent.putExtra("remotepath", remotePath);
							intent.putExtra("encrypt", false);
							intent.putExtra("fromUser",message.getFrom());
						}
						activity.startActivity(intent);
					}
				
				}
			});
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public DisplayImageOptions options;
}
