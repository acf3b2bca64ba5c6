// Stand-in for Capacitor's Android bridge (see README): a plug-in hands its events to the web page's listeners.
package com.getcapacitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

    /** What the web page's addListener(eventName, callback) does. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        // retainUntilConsumed is ignored: with no listener the event is lost, whereas Capacitor
        // keeps it for the next listener.
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }
}
