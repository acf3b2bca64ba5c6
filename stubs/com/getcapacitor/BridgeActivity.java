// Stand-in for Capacitor's Android bridge (see README): registers the plug-ins and routes the web page's calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    /** Creates each plug-in on this (the main) thread and registers it under its class's simple name. */
    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                plugins.put(pluginClass.getSimpleName(), pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass, e);
            }
        }
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** A call from the web page: reaches the plug-in's @PluginMethod of that name; gives what it returns. */
    public Object callPluginMethod(String pluginName, String methodName, PluginCall call) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("No plug-in " + pluginName);
        }
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(pluginName + "." + methodName + " is not a @PluginMethod");
        }
        try {
            // Runs the method at once on the caller's thread and returns its value, unlike
            // Capacitor, whose bridge queues plug-in calls onto its own thread.
            return method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
