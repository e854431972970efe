package com.restlet.definitions.openapi30.deserializer;

import org.json.JSONObject;

import com.restlet.definitions.utils.utilitary.MediaType;

/**
 * Stand-in for the RWADEF converter's OpenAPI 3.0 writer: prints the document as JSON.
 */
public final class OpenApi30Mapper {

    public static final OpenApi30Mapper OPEN_API_30_MAPPER = new OpenApi30Mapper();

    private OpenApi30Mapper() {
    }

    public String print(JSONObject openApi, MediaType mediaType) {
        return openApi.toString(2);
    }
}
