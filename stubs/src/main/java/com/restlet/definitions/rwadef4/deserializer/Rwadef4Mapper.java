package com.restlet.definitions.rwadef4.deserializer;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.restlet.definitions.utils.utilitary.MediaType;
import com.restlet.definitions.utils.utilitary.Result;

/**
 * Stand-in for the RWADEF converter's reader: reads a RWADEF 4 definition, a JSON object, for
 * Rwadef4ToOas3Converter. Input that is not a JSON object fails with an IOException.
 */
public final class Rwadef4Mapper {

    public static final Rwadef4Mapper RWADEF4_MAPPER = new Rwadef4Mapper();

    private Rwadef4Mapper() {
    }

    public Result<JSONObject> fromStream(InputStream stream, MediaType mediaType) throws IOException {
        try {
            JSONTokener tokener = new JSONTokener(stream);
            JSONObject definition = new JSONObject(tokener);
            if (tokener.nextClean() != 0) {
                throw tokener.syntaxError("Text after the definition");
            }
            return new Result<>(definition);
        } catch (JSONException e) {
            throw new IOException("Not a RWADEF definition: " + e.getMessage(), e);
        }
    }
}
