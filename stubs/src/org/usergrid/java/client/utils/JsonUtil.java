/*
 * Stand-in for the usergrid client's JsonUtil: objects to JSON text and back (fastjson).
 */
package org.usergrid.java.client.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
