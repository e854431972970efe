/*
 * Wraps an org.json array, and rethrows org.json failures from parsing, get and getJSONObject as
 * this package's checked JSONException.
 */
package org.talend.utils.json;

/**
 * Stand-in for the host IDE's JSON array, handing on to org.json.
 */
public class JSONArray {

    private final org.json.JSONArray array;

    public JSONArray() {
        array = new org.json.JSONArray();
    }

    public JSONArray(String source) throws JSONException {
        try {
            array = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public Object get(int index) throws JSONException {
        try {
            return array.get(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(array.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = array.optJSONObject(index);
        return value == null ? null : new JSONObject(value);
    }
}
