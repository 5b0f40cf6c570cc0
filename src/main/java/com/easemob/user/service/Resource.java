/*
 * Holds one request's parameters and runs as a pooled task. Callers fill in the key, properties,
 * params and type, then submit the task to ThreadPoolManager. run() passes it to ResourceHandler
 * and then always hands it to ThreadPoolManager.complete, which cancels and releases it. Identity
 * comes from getName, so tasks with the same resource type are equal and the pool accepts one at a
 * time. After released, the maps, document and url are null.
 */
package com.easemob.user.service;

import android.util.Log;

import com.easemob.user.Document;
import com.easemob.user.dao.IIDataAdapterInterface;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.usergrid.java.client.Client;

/**
 * Description: 
 * 1、封装对Client请求的参数容器
 * 2、最终放入线程池进行运行
 */
public class Resource implements ResourceDelegate, ITask{
	
	private static final Logger log = Logger.getLogger(Client.class.getSimpleName());
	
	private Document document;
	//请求的服务KEY
	private String requestKey = "";
	private HashMap<String, Object> requestProperties;
	private HashMap<String, List<?>> params;
	private IIDataAdapterInterface dataAdapter;
	//资源类型
	private int resourceType = RESOURCE_NETWORK;
	//任务状态
	private volatile boolean cancelled = false;
	/**
	 * Starts at 0, which matches none of PENDING, RUNNING or OVER.
	 * ThreadPoolManager.cancelTask(String) finds the task only after setState(RUNNING).
	 */
	private int resRunState = 0;
	//请求URL
	private String url = "";
	//请求数据的总字节长度
	private int contentLength = 0;
	
	/**
	 * Final静态属性
	 */
	public static final String Request_Body = "Request-Body";
	
	private int trytimes = 1;
	public static final int MAX_TRY_TIMES = 3;
	/**
	 * 是否强制重新加载数据
	 */
	private boolean isForce = false;
	
	public IIDataAdapterInterface getDataAdapter() {
		return dataAdapter;
	}

	public void setDataAdapter(IIDataAdapterInterface dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	public Resource() {
		
	}
	
	public Resource(String requestKey) {
		this.requestKey = requestKey;
	}
	
	public void putDocument(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public HashMap<String, Object> getRequestProperties() {
		return requestProperties;
	}

	/**
	 * Casts to String, so a key stored through the byte[] overload cannot be read here. The map
	 * exists only after a setter has run.
	 */
	public String getRequestProperties(String key) {
		return (String)requestProperties.get(key);
	}

	public void setRequestProperties(String key, String value) {
		if(null == requestProperties){
			requestProperties = new HashMap<String, Object>();
		}
		requestProperties.put(key, value);
	}
	
	public void setRequestProperties(String key, byte[] value) {
		if(null == requestProperties){
			requestProperties = new HashMap<String, Object>();
		}
		requestProperties.put(key, value);
	}
	
	public void setRequestBody(String data) {
		setRequestProperties(Resource.Request_Body, data);
	}

	public void setParams(String key, List<?> obj) {
		if(null == params){
			params = new HashMap<String, List<?>>();
		}
		params.put(key, obj);
	}
	
	public List<?> getParams(String key) {
		if(null != params)
			return (List<?>)params.get(key);
		return null;
	}
	
	/**
	 * 通用的请求完成后复制回调函数
	 * @param doc 返回的Document对象
	 */
	public void notifyHandlerFinish(Document doc) {
		// A null document is skipped. Otherwise the document receives this request's key and
		// content length, so its consumer can tell which request it answers.
		if(null != doc){
			//将请求key以及数据长度传递给Doecument对象
			doc.setRequestKey(getRequestKey());
			doc.setContentLength(getContentLength());
		}
	}
	
	public String getRequestKey() {
		return requestKey;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}
	
	@Override
	public void cancel() {
		// Only sets the flag that isCancelled reports; no thread is interrupted here.
		cancelled = true;
		log.info("Resource ["+getRequestKey()+"] has cancelled:"+cancelled);
	}

	@Override
	public String getName() {
		// Example: type RESOURCE_ALL_CONTACT (4) gives Task_4, which every Resource of that type
		// shares.
		return "Task_" + getResourceType();
	}

	@Override
	public void run() {
		try{
			Log.v("ThreadPoolManager","Resource ["+getName()+"] has startup: run thread id"+Thread.currentThread().getId());
			ResourceHandler.getInstance().handleResource(this);
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			// Runs even after an exception, so the task is removed from the running set and
			// released.
			Log.d("ThreadPoolManager","Resource completed"+ getName());
			ThreadPoolManager.getInstance().complete(this);
		}
	}

	@Override
	public int getState() {
		return resRunState;
	}
	
	public void setState(int state) {
		resRunState = state; 
	}
	
	public String getRequestMethod() {
		return ProtocolHandler.HTTP_POST;
	}
	
	public void released(){
		if(requestProperties != null) {
			requestProperties.clear();
			requestProperties = null;
		}
		
		if(params != null) {
			params.clear();
			params = null;
		}
		
		if(document != null){
			document.released();
			document = null;
		}
		url = null;
		
		log.info("[Resource - released] running finish for resourceType is " + resourceType);
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public int getRequestProtocol() {
		return ProtocolHandler.HTTP;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getTrytimes() {
		return trytimes;
	}

	public void setTrytimes(int trytimes) {
		this.trytimes = trytimes;
	}

	public boolean isForce() {
		return isForce;
	}

	public void setForce(boolean isForce) {
		this.isForce = isForce;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality follow the name, so two Resources of the same type are equal whatever
		// their key or url. equals casts without a type check, so it expects a Resource argument.
		return getName().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return getName().equals(((Resource)obj).getName());
	}
}
