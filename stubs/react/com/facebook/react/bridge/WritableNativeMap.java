// Stand-in for React Native, the host that loads this library: only what the library calls. A real app brings React Native itself.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/** The map handed to JS; here a plain Java map whose values can be read back. */
public class WritableNativeMap {
    /**
     * A HashMap here; React Native holds this map natively.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
