// Stand-in for Capacitor's Android bridge (see README): one call from the web page with its JSON options.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean resolved = false;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** Each getter gives null where the option is absent or of another type. */
    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void success() {
        resolved = true;
    }

    public boolean isResolved() {
        return resolved;
    }
}
