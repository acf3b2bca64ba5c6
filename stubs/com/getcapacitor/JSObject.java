// Stand-in for Capacitor's Android bridge (see README): a JSON object whose puts throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Throws here, unlike Capacitor's JSObject, whose puts ignore the error.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }
}
