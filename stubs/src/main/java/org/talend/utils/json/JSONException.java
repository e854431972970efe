package org.talend.utils.json;

/**
 * Stand-in for the host IDE's checked JSON failure: every org.json failure of JSONObject and
 * JSONArray surfaces as it.
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
