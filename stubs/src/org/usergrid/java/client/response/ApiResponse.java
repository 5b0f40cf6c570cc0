/*
 * Stand-in for the usergrid client's ApiResponse: the JSON answer of the user server, with its
 * "error", "error_description" and "entities" keys.
 */
package org.usergrid.java.client.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.usergrid.java.client.entities.Entity;

public class ApiResponse {
	private String error;
	private String errorDescription;
	private List<Entity> entities = new ArrayList<Entity>();

	public static ApiResponse parse(String body) {
		ApiResponse response = new ApiResponse();
		JSONObject json = JSON.parseObject(body);
		if (json == null) {
			return response;
		}
		response.error = json.getString("error");
		response.errorDescription = json.getString("error_description");
		JSONArray list = json.getJSONArray("entities");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				response.entities.add(new Entity(list.getJSONObject(i)));
			}
		}
		return response;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public Entity getFirstEntity() {
		return entities.isEmpty() ? null : entities.get(0);
	}

	@Override
	public String toString() {
		return "ApiResponse{error=" + error + ", error_description=" + errorDescription + ", entities=" + entities + "}";
	}
}
