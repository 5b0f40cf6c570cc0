/*
 * Stand-in for the usergrid client's Entity: one entity of the user server, a map of its
 * properties as the JSON answer holds them.
 */
package org.usergrid.java.client.entities;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity {
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public Entity() {
	}

	public Entity(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public String getStringProperty(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
