package com.norleto.start.receiver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.easemob.user.CMTContactService;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.MyApp;
import com.easemob.user.FileLog;

public class HSContentObservers {
	private static final int CONTACTS_CHANGED = 300;
	private MyContactObserver contactObserver;
	
	private HSContentObservers(){
		Log.e(HSContentObservers.class.getSimpleName(), "HSContentObservers");
	}
	
	/**
	 * The holder class creates the single instance when first accessed.
	 */
	public static HSContentObservers getInstance(Context context){
		return HSContentObserverHolder.INSTANCE;
	}
	
	public void initContentObserver(){
		Log.e(HSContentObservers.class.getSimpleName(), "initContentObserver");
		ContentResolver resolver = MyApp.getInstance().getContentResolver();
		// With no handler, onChange runs on the thread delivering the notification. The work is
		// posted to observerHandler on the main looper.
		contactObserver = new MyContactObserver(null);
		// Passing true also reports changes to rows below Data.CONTENT_URI.
		resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactObserver);
	}
	
	public void uninstallContactObserver(){
		Log.e(HSContentObservers.class.getSimpleName(), "uninstallContactObserver");
		ContentResolver resolver = MyApp.getInstance().getContentResolver();
		// Does nothing if initContentObserver was never called.
		if(contactObserver != null){
			resolver.unregisterContentObserver(contactObserver);
		}
	}
	 private static class HSContentObserverHolder{  
	        private static final HSContentObservers INSTANCE = new HSContentObservers();  
	        }
	private Handler observerHandler = new Handler(MyApp.getInstance().getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CONTACTS_CHANGED:
						Log.e(HSContentObservers.class.getSimpleName(), "local contact changed!");
						CMTContactService.getInstance().doReloadContacts();
					// While the merge/backup flag is set, the flag is cleared and this change is
					// not counted.
					if (SharedPreferencesUtil.getInstance().getNetMergeAndBackUpInterface(MyApp.getInstance())) {
						SharedPreferencesUtil.getInstance().setNetMergeAndBackupInterface(MyApp.getInstance(),
								false);
						break;
					}else if(SharedPreferencesUtil.getInstance().isCancelOrSure(MyApp.getInstance())){
						long changeTimes = SharedPreferencesUtil.getInstance().getContactChangeTimes(MyApp.getInstance());
						changeTimes +=1;
						FileLog.e(HSContentObservers.class.getSimpleName(), "local contact changed count is " + changeTimes);
						// Every fifth counted change resets the count to 0 and sets the Wi-Fi
						// upload switch status to true. Below that, only the new count is stored.
						if(changeTimes>=5){
							SharedPreferencesUtil.getInstance().setContactChangeTimes(MyApp.getInstance(), 0l);
							Context context=EaseMobUserConfig.getInstance().applicationContext;
							SharedPreferencesUtil.getInstance().setSwitchWifiUploadContactStatus(context, true);
						}else{
							SharedPreferencesUtil.getInstance().setContactChangeTimes(MyApp.getInstance(),changeTimes);
						}
					}
					break;
				default:
					break;
				}
			}
	};
	private class MyContactObserver extends ContentObserver{

		public MyContactObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// 合并短时间内的多次变化，延迟处理
			observerHandler.removeMessages(CONTACTS_CHANGED);
			observerHandler.sendEmptyMessageDelayed(CONTACTS_CHANGED, 5000);
			
		}
	}
	
}
