/*
 * Base for parsers turning a JSON string into T, throwing JSONException.
 */
package com.norleto.start.utils;

import org.json.JSONException;

public abstract class JsonParser<T> {

    public abstract T parseJSON(String jsonString) throws JSONException;

}
