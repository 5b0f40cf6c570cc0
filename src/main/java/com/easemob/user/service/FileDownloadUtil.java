/*
 * Downloads a URL into a fixed file in the app's private files directory and returns that file's
 * absolute path. A null URL, or the literal text "null", skips the download and returns null. Any
 * failure is logged and rethrown as a RuntimeException that carries only the message.
 */
package com.easemob.user.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadUtil {
	public static String downLoad(Context context, String url){
		// Each call writes to this same path, replacing any earlier download.
		String filename = context.getFilesDir().getAbsolutePath() + "/mergedPhonebook.zip";
		File myFile = new File(filename);
		HttpURLConnection conn = null;
        InputStream is = null;  
        OutputStream os = null;		        
        try {  
        	if(url!=null){
        		if(!url.equals("null")){
        			URL downurl = new URL(url);
              	    Log.d("ResourceHandler","下载的地址->"+url);
                    conn = (HttpURLConnection) downurl.openConnection();  
                    is=conn.getInputStream();
                    Log.d("ResourceHandler","下载文件：可读字节数is.available()========"+is.available());
                    os=new FileOutputStream(myFile);
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[1024];
                    int ch = is.read(buf);
                    while (ch != -1) {
                        os.write(buf, 0, ch);
                        ch = is.read(buf);
                    }
                    return filename;
        		}
        	}
        } catch (Exception e) {
        	Log.e("ResourceHandler", e.getMessage());
            throw(new RuntimeException(e.getMessage()));
        } finally{
        	// The finally block runs before the path is returned. By the time the caller opens the
        	// file, the streams are closed and the connection is dropped.
        	try {  
                if(is!=null) is.close();  
                if(os!=null) os.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }
        	if(conn!=null)
        		conn.disconnect(); 
        }
		return null;
		
	}

}
