/*
 * Data holder for a report's session id, segments, app ids, count and send time, with no logic
 * beyond building segment keys.
 */
package app.report;

import com.transsion.athena.data.AppIdData;

import java.util.List;

public class ReportInfo {
    public String sessionId;
    public List<Segment> segments;
    public List<AppIdData> appIds;
    public int count;
    public long sendTime;

    ReportInfo() {
    }

    ReportInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    public static class Segment {
        public int index;
        public int level;
        public long expireTime;

        Segment(int idx, int level, long expireTime) {
            this.index = idx;
            this.level = level;
            this.expireTime = expireTime;
        }

        /**
         * Joins level and expiry, so level 2 with expireTime 500 gives "2-500". index is left out,
         * so segments differing only by index share a key.
         */
        public String toKey() {
            return level + "-" + expireTime;
        }
    }
}
