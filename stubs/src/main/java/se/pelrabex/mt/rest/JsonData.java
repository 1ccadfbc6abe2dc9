package se.pelrabex.mt.rest;

import org.json.simple.JSONObject;

/**
 * Stand-in for the server's JSON body type: a json-simple object.
 */
public class JsonData extends JSONObject {

    public JsonData() {
    }

    public JsonData(JSONObject object) {
        super(object);
    }
}
