package com.transsion.hubsdk.aosp.os;

import java.util.HashMap;

public class TranUEvent {
    /**
     * set() replaces this map wholesale, so getMap() may return a caller-supplied map.
     */
    private HashMap<String, String> mMap = new HashMap();

    public String get(String key) {
        return this.mMap.get(key);
    }

    public HashMap<String, String> getMap() {
        return this.mMap;
    }

    public void set(HashMap<String, String> hashMap) {
        this.mMap = hashMap;
    }

    @Override
    public String toString() {
        return this.mMap.toString();
    }

    public String get(String key, String defaultValue) {
        String value = this.mMap.get(key);
        // Falls back to defaultValue both when the key is absent and when it maps to null.
        return value != null ? value : defaultValue;
    }
}
