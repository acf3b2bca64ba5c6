// Stand-in for Capacitor's Android bridge (see README): one call from the web page with its JSON options.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject resolved = null;
    private String rejected = null;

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
        success(new JSObject());
    }

    public void success(JSObject data) {
        // Only stores the data for getResult, whereas Capacitor's call sends it to the web page.
        resolved = data;
    }

    public void reject(String message) {
        rejected = message;
    }

    public boolean isResolved() {
        return resolved != null;
    }

    /** What the web page's promise gets: "resolved" and its data, "rejected" and its message, or null while pending. */
    public String getResult() {
        return resolved != null ? "resolved " + resolved : rejected != null ? "rejected " + rejected : null;
    }
}
