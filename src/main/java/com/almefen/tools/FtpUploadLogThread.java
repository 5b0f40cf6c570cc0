/*
 * Uploads local log files to an FTP server and deletes each file the server accepted. run first
 * calls connect to open and log in, then sends the exception-log files into /camtalklog. It then
 * sends the logcat files into a per-user subdirectory, creating it if it cannot be entered.
 * disconnect runs in a finally block whatever happened before. The three methods share one
 * FTPClient field, so each upload pass depends on the connection that connect opened on that same
 * instance.
 */
package com.almefen.tools;

import android.os.Environment;
import android.util.Log;

import com.norleto.start.MyApp;
import com.norleto.start.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploadLogThread implements Runnable {
	static final String TAG = FtpUploadLogThread.class.getSimpleName();
	
	/**
	 * Host and port come from app resources during class initialisation, so MyApp.getInstance()
	 * must already return the application when this class is first loaded.
	 */
	public static final int FTP_SERVER_PORT = MyApp.getInstance().getResources().getInteger(R.integer.FTP_SERVER_PORT);
	public static final String FTP_SERVER_HOST = MyApp.getInstance().getString(R.string.FTP_SERVER_HOST);
	public static final String FTP_USERNAME = "FTP_USERNAME_PLACEHOLDER";
	public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	public static final String EXCEPTION_FILE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/camtalklog";
	public static final String LOGCAT_FILE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/ACME/log/";
	
	FTPClient ftpClient = new FTPClient();

	@Override
	public void run() {
		
		try { 
			boolean ret = this.connect();
			if(!ret){
				Log.d(TAG,"---->FTP 连接失败！");
				return;
			}
			
			ftpClient.changeWorkingDirectory("/camtalklog");
			
			ftpClient.setBufferSize(1024);  
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.enterLocalPassiveMode();
			// Binary type sends the file bytes unchanged, with no line-ending conversion.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			File file = new File(EXCEPTION_FILE_DIRECTORY);
			FileInputStream in = null;
			File[] files = file.listFiles();
			// listFiles returns null when the directory does not exist or is not a directory, and
			// the empty array then skips the loop.
			for(File f : files != null ? files : new File[0]){
				in = new FileInputStream(f);
				boolean stored;
				// The stream is closed even if storeFile throws, and the file is deleted only when
				// storeFile reports success, so a failed file stays for the next run.
				try {
					//保存文件
					stored = ftpClient.storeFile(f.getName(), in);
				} finally {
					in.close();
				}
				if (stored) {
					f.delete();
				}
			}
			// changeWorkingDirectory returns false when the per-user directory is absent, so it is
			// created and entered again.
			if (!ftpClient.changeWorkingDirectory("/camtalklog/" + MyApp.getInstance().getUserName())) {
				ftpClient.makeDirectory("/camtalklog/" + MyApp.getInstance().getUserName());
				ftpClient.changeWorkingDirectory("/camtalklog/" + MyApp.getInstance().getUserName());
			}
			File logCatFile = new File(LOGCAT_FILE_DIRECTORY);
			for(File f : logCatFile.listFiles()){
				in = new FileInputStream(f);
				boolean stored;
				try {
					stored = ftpClient.storeFile(f.getName(), in);
				} finally {
					in.close();
				}
				if (stored) {
					f.delete();
				}
			}
			if(in!=null){
				in.close();
			}              
		}catch (Exception e) {
			Log.e(TAG, "Exception", e);
		} finally{
			try {
				this.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}
	
	/**
	 * Returns true only when the reply after connecting is a positive completion and login
	 * succeeds; because of the && short circuit, login is not attempted after a negative reply.
	 */
	public boolean connect() throws IOException {
		ftpClient.connect(FTP_SERVER_HOST, FTP_SERVER_PORT);
		ftpClient.setControlEncoding("GBK");
		return FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
				&& ftpClient.login(FTP_USERNAME, FTP_PASSWORD);
	} 

	/**
	 * The isConnected check lets this run after a failed connect without sending logout.
	 */
	public void disconnect() throws IOException {
		if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

}
