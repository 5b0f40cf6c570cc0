package com.easemob.user;

import java.util.List;

/**
 * The result of one resource: what ResourceHandler hands to the UI through NotificationCenter.
 * A failed resource carries respCode and respDesc.
 */
public class Document {

	private Object object;

	private List<?> dataList;

	private String respCode;

	private String respDesc;

	private String requestKey;

	private int contentLength;

	public Document() {
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public List<?> getDataList() {
		return dataList;
	}

	public void setDataList(List<?> dataList) {
		this.dataList = dataList;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Drops the data once the receiver has copied it out.
	 */
	public void released() {
		object = null;
		dataList = null;
	}
}
