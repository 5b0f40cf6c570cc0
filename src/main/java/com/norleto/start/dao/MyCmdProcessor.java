package com.norleto.start.dao;

import android.content.Context;
import android.os.Environment;

import com.easemob.user.EMUserManager;
import com.norleto.start.MyApp;
import com.norleto.start.utils.SMTLog;
import com.ixsarex.chat.CmdMsgProcessor;
import com.ixsarex.chat.EMMessage;

import java.io.File;

/**
 * 收到管理员发出的 "swipe" 命令时清除掉用户数据<br>
 */
public class MyCmdProcessor implements CmdMsgProcessor {
	private static final String TAG = "SWIPE";
	
	private static final String action = "swipe";
	@Override
	public String getAction() {
		return action;
	}

	@Override
	public boolean processCmd(EMMessage cmdMessage) {
		SMTLog.e(TAG, "SWIPE data on the phone...");
		try {
			if(!"admin".equals(cmdMessage.getFrom()) && !"cloudcode".equals(cmdMessage.getFrom())){
				SMTLog.d(TAG, "skip. only admin can requst swipe operation");
				return true;
			}
			
			// the user's name is read before the logout clears it
			String dbName = EMUserManager.getInstance().getCurrentUserName() + "_BusinessLinkDB.db";
			MyApp.getInstance().logout();
			
			/* ----- do swipe ----- */
			// 1. 删除店铺数据库
			Context c = MyApp.getInstance();
			c.deleteDatabase(dbName);
			SMTLog.e(TAG, "SWIPE _BusinessLinkDB database");
			
			// 2. 删除所有图片
			File imgDir = new File(Environment.getExternalStorageDirectory() + File.separator + "smt" + File.separator + "image" + File.separator);
			deleteDir(imgDir);
			SMTLog.e(TAG, "SWIPE data finished");
			
			SMTLog.e(TAG, "删除联系人完成！");
			
			//finish all activity
			MyApp.exitAllActivity(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private void deleteDir(File dir){
		try{
			if( !dir.exists() ){
				return;
			}
			
			if(!dir.isDirectory())
				dir.delete();
			
			// 删除目录下的文件（不递归）
			String[] pathList = dir.list();
			for ( int i = 0; i < pathList.length; i++ )
			{
				String path = pathList[i];
				File f = new File(dir,path);
				f.delete();
			}
			
			dir.delete();
			SMTLog.d(TAG, "deleted " + pathList.length + " files under:" + dir.getAbsolutePath());
		}catch (Exception e){
			e.printStackTrace();
		}
	}//end delete dir 

}
