// Stand-in for React Native: keeps what is put in it, in order.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableNativeMap extends LinkedHashMap<String, String> implements WritableMap {

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public String getString(String key) {
        return get(key);
    }
}
