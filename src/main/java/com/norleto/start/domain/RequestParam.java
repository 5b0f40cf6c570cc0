/*
 * Public fields for one request: the URL, a data map, a JSON parser and the JSON body; all of them
 * start null.
 */
package com.norleto.start.domain;

import com.norleto.start.utils.JsonParser;

import java.util.HashMap;

public class RequestParam {

	public String requestUrl;
	public HashMap<String, Object> requestDataMap;
	public JsonParser<?> jsonParser;
	public String postJsonEntity;
	
}
