package com.transsion.hubsdk.aosp.os;

import java.util.HashMap;

public class TranUEvent {
    /**
     * set() replaces this map wholesale, so getMap() may return a caller-supplied map.
     */
    private HashMap<String, String> mMap = new HashMap();

    public String get(String str) {
        return this.mMap.get(str);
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

    public String get(String str, String str2) {
        String str3 = this.mMap.get(str);
        // Falls back to str2 both when the key is absent and when it maps to null.
        return str3 != null ? str3 : str2;
    }
}
