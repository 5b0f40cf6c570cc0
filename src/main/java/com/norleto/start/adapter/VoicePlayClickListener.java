package com.norleto.start.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.user.EMUser;
import com.easemob.user.service.ITask;
import com.easemob.user.service.ResourceHandler;
import com.easemob.user.service.ThreadPoolManager;
import com.norleto.start.R;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.VoiceMessageBody;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener {

	EMMessage message;
	VoiceMessageBody voiceBody;
	ImageView voiceIconView;

	private AnimationDrawable voiceAnimation = null;
	MediaPlayer mediaPlayer = null;
	ImageView iv_read_status;
	private BaseAdapter adapter;
	public static VoicePlayClickListener currentPlayListener = null;
	static EMMessage currentMessage = null;
	ChatActivity activity;
	private OnVoiceStopListener listener;
	private boolean isReadedDestory;

	public VoicePlayClickListener(EMMessage message, ImageView v, ImageView iv_read_status, BaseAdapter adapter,
			ChatActivity activity, EMUser user, OnVoiceStopListener listener) {
		this.message = message;
		voiceBody = (VoiceMessageBody) message.getBody();
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		voiceIconView = v;
		this.activity = activity;
		this.listener = listener;
		isReadedDestory = message.getBooleanAttribute("isReadedDestoryMsg", false);
	}

	public void stopPlayVoice() {
		try {
			voiceAnimation.stop();
			// 恢复图片

			if (message.direct == EMMessage.Direct.RECEIVE) {
				if (!isReadedDestory)
					voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
				else
					voiceIconView.setImageResource(R.drawable.chat_readed_destory_voice);
			} else {
				if (!isReadedDestory)
					voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
				else
					voiceIconView.setImageResource(R.drawable.chatto_readed_destory_voice);

			}
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			if (listener != null) {
				listener.onStop();
			}

			ChatActivity.isPlaying = false;
			ChatActivity.playingObj = null;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	private void playVoice(String filePath) {
		boolean playOK = true;
		try {
			if (!(new File(filePath).exists())) {
				SMTLog.e("voice", "voice file doesn't exists:" + filePath);
				return;
			}
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			} else {
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			}
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice(); // stop animation
				}

			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice();
					ToastUtil.useViewShowToast(voiceIconView, "语音文件出错");
					return true;
				}
			});
			ChatActivity.isPlaying = true;
			currentPlayListener = this;
			currentMessage = message;
			mediaPlayer.start();
			ChatActivity.playingObj = message;
			if (listener != null) {
				listener.onStart();
			}
			showAnimation();
		} catch (Exception e) {
			playOK = false;
            e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			ToastUtil.useViewShowToast(voiceIconView, "语音文件出错");
		}
		try {

			if (playOK && !message.getBooleanAttribute("isReadedDestoryMsg", false) && !message.isAcked
					&& message.direct == EMMessage.Direct.RECEIVE) {
				message.isAcked = true;
				// 交给sdk去处理
				EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
			}

		} catch (Exception e) {
			message.isAcked = false;
		}

	}

	private void showAnimation() {
		// 播放动画

		if (message.direct == EMMessage.Direct.RECEIVE) {
			if (!isReadedDestory)
				voiceIconView.setImageResource(R.anim.voice_from_icon);
			else
				voiceIconView.setImageResource(R.anim.voice_readed_destory_from_icon);
		} else {
			if (!isReadedDestory)
				voiceIconView.setImageResource(R.anim.voice_to_icon);
			else
				voiceIconView.setImageResource(R.anim.voice_readed_destory_to_icon);
		}
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	@Override
	public void onClick(View v) {
		if (iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
			iv_read_status.setVisibility(View.INVISIBLE);
			message.setAttribute("played", true);
		}
		// 播放录音
		if (ChatActivity.isPlaying) {
			currentPlayListener.stopPlayVoice();
			if (currentMessage != null && currentMessage.hashCode() == message.hashCode()) {
				currentMessage = null;
				return;
			}

		}
		if (message.direct == EMMessage.Direct.SEND) {
			// 本方播放发出的声音
			playVoice(voiceBody.getLocalUrl());
		} else {
			// 对方发来的声音
			if (message.status == EMMessage.Status.SUCCESS) {
				File file = new File(voiceBody.getLocalUrl());
				if (file.exists() && file.isFile()) {
					playVoice(voiceBody.getLocalUrl());
				} else {
					Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
					System.err.println("file not exist");
				}

			} else if (message.status == EMMessage.Status.INPROGRESS) {
				Toast.makeText(activity, activity.getString(R.string.loading_voice_file), Toast.LENGTH_SHORT).show();

			} else if (message.status == EMMessage.Status.FAIL) {
				Toast.makeText(activity, activity.getString(R.string.loading_voice_file), Toast.LENGTH_SHORT).show();
				ThreadPoolManager.getInstance().addTask(new ITask() {

					@Override
					public void run() {
						EMChatManager.getInstance().asyncFetchMessage(message);
						ThreadPoolManager.getInstance().complete(this);
						ResourceHandler.RunOnUIThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});

					}

					@Override
					public void released() {

					}

					@Override
					public int getState() {
						return 0;
					}

					@Override
					public String getName() {
						return "Task_download_voice_file";
					}

					@Override
					public void cancel() {

					}

					@Override
					public boolean equals(Object obj) {
						return getName().equals(((ITask) obj).getName());
					}
				});
			}
		}
	}

	interface OnVoiceStopListener {

		void onStop();

		void onStart();
	}

}
