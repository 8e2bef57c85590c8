// Stand-in for Capacitor's JSObject (Capacitor is the host program that loads this plugin): a JSONObject built from a JSON string.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
