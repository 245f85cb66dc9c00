/*
 * Pairs a server time with an elapsed realtime and a boot id, built from raw values or parsed from
 * JSON.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerTime implements Serializable {
    public long serverTime;
    public long elapsedRealtime;
    public String bootId;

    public ServerTime(long serverTime, long elapsedRealtime, String bootId) {
        this.serverTime = serverTime;
        this.elapsedRealtime = elapsedRealtime;
        this.bootId = bootId;
    }

    /**
     * Needs keys serverTime, elapsedRealtime and bootId; a missing or mistyped key makes getLong
     * or getString throw.
     */
    public ServerTime(String serverTime) throws Exception{
        JSONObject object = new JSONObject(serverTime);
        this.serverTime = object.getLong("serverTime");
        this.elapsedRealtime = object.getLong("elapsedRealtime");
        this.bootId = object.getString("bootId");
    }
}
