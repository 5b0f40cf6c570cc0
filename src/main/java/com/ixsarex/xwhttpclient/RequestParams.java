package com.ixsarex.xwhttpclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * the fields of a POST: a url-encoded form, or multipart/form-data once a file is put in.
 */
public class RequestParams {

	private final List<NameValuePair> params = new ArrayList<NameValuePair>();

	private final Map<String, File> files = new LinkedHashMap<String, File>();

	public RequestParams() {
	}

	public void add(String key, String value) {
		if (key != null && value != null) {
			params.add(new BasicNameValuePair(key, value));
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? key : file.getPath());
		}
		files.put(key, file);
	}

	HttpEntity getEntity() {
		if (files.isEmpty()) {
			return new UrlEncodedFormEntity(params, Consts.UTF_8);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", "UTF-8");
		for (NameValuePair p : params) {
			builder.addTextBody(p.getName(), p.getValue(), text);
		}
		for (Map.Entry<String, File> f : files.entrySet()) {
			builder.addBinaryBody(f.getKey(), f.getValue(), ContentType.APPLICATION_OCTET_STREAM, f.getValue().getName());
		}
		return builder.build();
	}

}
