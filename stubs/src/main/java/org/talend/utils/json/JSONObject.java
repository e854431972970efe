/*
 * Wraps an org.json object; parsing and the get methods rethrow org.json failures as the checked
 * JSONException, while the opt methods give null or the default.
 */
package org.talend.utils.json;

/**
 * Stand-in for the host IDE's JSON object, handing on to org.json.
 */
public class JSONObject {

    private final org.json.JSONObject object;

    public JSONObject(String source) throws JSONException {
        try {
            object = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(object.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(object.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return object.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = object.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = object.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    public String optString(String key, String defaultValue) {
        return object.optString(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return object.optBoolean(key, defaultValue);
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public boolean isNull(String key) {
        return object.isNull(key);
    }
}
