/*
 * Mutable holder for a batch of trace events tied to one tid. It carries the id of the first
 * event, a timestamp, a type, a state and a finished flag. TraceEvent stores each event's name,
 * time, level and detail.
 */
package tracing;

import java.util.List;

public class TraceChunk
{
    public long eventStartId;
    public List<TraceEvent> events;
    public boolean finished;
    public int state;
    public long tid;
    public long timestamp;
    public int type;
    
    public TraceChunk(long tid, List<TraceEvent> events, long eventStartId, long timestamp, int type, int state, boolean finished)
    {
        this.tid = tid;
        this.events = events;
        this.eventStartId = eventStartId;
        this.timestamp = timestamp;
        this.type = type;
        this.state = state;
        this.finished = finished;
    }
    
    /**
     * Equality looks at tid alone. Two chunks with the same tid but different events, state or
     * flags compare equal, so list lookups such as contains or remove match any chunk with that
     * tid.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraceChunk)) {
            return false;
        }
        return tid == ((TraceChunk) other).tid;
    }
    
    /**
     * Reads events.size(), so it throws NullPointerException when the chunk was built with a null
     * list. For example, tid 7, start id 3 and two events give "tid = 7,eventStartId =
     * 3,eventCount = 2".
     */
    @Override
    public String toString()
    {
        return "tid = " + tid + ",eventStartId = " + eventStartId + ",eventCount = " + events.size();
    }
    
    /**
     * Plain value holder for one event. Its fields are public and can be reassigned after
     * construction.
     */
    public static class TraceEvent
    {
        public int level;
        public String name;
        public long time;
        public String detail;
        
        public TraceEvent(String name, long time, int level, String detail)
        {
            this.name = name;
            this.time = time;
            this.level = level;
            this.detail = detail;
        }
    }
}
