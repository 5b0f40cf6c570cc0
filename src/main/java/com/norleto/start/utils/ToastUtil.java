package com.norleto.start.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * 弹出工具类
 */
public class ToastUtil {
	/**
	 * One Toast is shared by all calls, so a new message replaces the text of the one showing
	 * instead of queueing behind it. It is built with the context from the first call.
	 */
	static Toast mToast;

	/**
	 * 弹出toast信息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showTest(Context context, String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * 弹出short toast信息
	 * 
	 * @param context
	 * @param resid
	 */
	public static void showShort(Context context, int resid) {
		// Only this overload ignores a null context, and it treats -1 as "no resource".
		if (context == null || resid == -1)
			return;
		if (mToast == null) {
			mToast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(resid);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * 弹出short toast信息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showShort(Context context, String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * 弹出long toast信息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showLong(Context context, String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		} else {
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * 弹出long toast信息
	 * 
	 * @param context
	 * @param resid
	 */
	public static void showLong(Context context, int resid) {
		if (mToast == null) {
			mToast = Toast.makeText(context, resid, Toast.LENGTH_LONG);
		} else {
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(resid);
		}
		mToast.show();
	}

	/**
	 * 线程中快速弹出toast信息
	 * 
	 * @param act
	 * @param tips
	 */
	public static void showToast4Thread(final Activity act, final String tips) {
		// Posts to the activity's UI thread so the method can be called from worker threads. act
		// must not be null.
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showShort(act, tips);
			}
		});
	}

	/**
	 * 快速使用控件弹出Toast信息
	 * 
	 * @param view
	 * @param tips
	 */
	public static void useViewShowToast(final View view, final String tips) {
		// Runs on the view's message queue and takes the context from the view itself.
		view.post(new Runnable() {

			@Override
			public void run() {
				showTest(view.getContext(), tips);
			}
		});
	}
}
