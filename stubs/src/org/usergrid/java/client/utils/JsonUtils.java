/*
 * Stand-in for the usergrid client's JsonUtils: an object as JSON text (fastjson).
 */
package org.usergrid.java.client.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}
}
