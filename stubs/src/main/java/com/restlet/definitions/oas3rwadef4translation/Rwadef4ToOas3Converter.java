package com.restlet.definitions.oas3rwadef4translation;

import org.json.JSONArray;
import org.json.JSONObject;

import com.restlet.definitions.utils.utilitary.Result;

/**
 * Stand-in for the RWADEF 4 to OpenAPI 3 converter. It reads this subset of RWADEF:
 * {"name", "version", "description", "resources": [{"path", "operations": [{"method", "name"}]}]},
 * and gives an OpenAPI 3.0 document whose info holds the name, version and description, and whose
 * paths hold each resource's operations, their names as summaries.
 */
public final class Rwadef4ToOas3Converter {

    private Rwadef4ToOas3Converter() {
    }

    public static Result<JSONObject> convertRwadef4IntoOAS3(JSONObject definition) {
        JSONObject info = new JSONObject()
                .put("title", definition.optString("name"))
                .put("version", definition.optString("version"))
                .putOpt("description", definition.optString("description", null));
        JSONObject paths = new JSONObject();
        JSONArray resources = definition.optJSONArray("resources", new JSONArray());
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            JSONObject pathItem = new JSONObject();
            JSONArray operations = resource.optJSONArray("operations", new JSONArray());
            for (int j = 0; j < operations.length(); j++) {
                JSONObject operation = operations.getJSONObject(j);
                pathItem.put(operation.getString("method").toLowerCase(), new JSONObject()
                        .put("summary", operation.optString("name"))
                        .put("responses", new JSONObject().put("default", new JSONObject().put("description", "Response"))));
            }
            paths.put(resource.getString("path"), pathItem);
        }
        return new Result<>(new JSONObject().put("openapi", "3.0.3").put("info", info).put("paths", paths));
    }
}
