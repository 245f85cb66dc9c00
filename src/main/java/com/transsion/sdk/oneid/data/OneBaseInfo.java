/*
 * Gives data classes a toString that writes their fields as JSON with Gson. On failure it logs the
 * exception and returns an empty string.
 */
package com.transsion.sdk.oneid.data;

import oneid.OneIdUtils;

import com.google.gson.Gson;

public abstract class OneBaseInfo {

    @Override
    public String toString() {
        String json = "";
        try {
            Gson gson = new Gson();
            json = gson.toJson(this);
        } catch (Exception e) {
            OneIdUtils.logger.logException(e);
        }
        return json;
    }
}
