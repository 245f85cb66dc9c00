/*
 * Describes one Channel's subscriptions as a list of per-type subscriber counts. Lookups scan the
 * list linearly by type. incrementType and putSubscribeType add a type only when no entry for it
 * is found, decrementType drops a type when its count reaches zero, and updateSubscribeCount
 * changes only types already present. The list can be null, as after the no-argument constructor,
 * and the lookup and put paths handle that case.
 */
package subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubscribeInfo implements Serializable {
    private static final long serialVersionUID = -596722602408822201L;

    private Publisher.Channel host;
    private List<SubscribeTypeCount> subscribeTypes;

    public SubscribeInfo() {
    }

    public Publisher.Channel getHost() {
        return host;
    }

    public List<SubscribeTypeCount> getSubscribeTypes() {
        return subscribeTypes;
    }

    public void setHost(Publisher.Channel host) {
        this.host = host;
    }

    public void setSubscribeTypes(List<SubscribeTypeCount> subscribeTypes) {
        this.subscribeTypes = subscribeTypes;
    }

    public SubscribeInfo(Publisher.Channel channal) {
        // Starts with an empty, growable list so the update methods can add entries at once.
        this(channal, new ArrayList<SubscribeTypeCount>(16));
    }

    public SubscribeInfo(Publisher.Channel channal, List<SubscribeTypeCount> subscribeTypes) {
        this.host = channal;
        this.subscribeTypes = subscribeTypes;
    }

    /**
     * Returns the first entry whose type equals the given one, or null for a null or empty list or
     * when nothing matches.
     */
    private static SubscribeTypeCount findTypeIn(List<SubscribeTypeCount> types, String type) {
        if (types == null || types.isEmpty()) {
            return null;
        }

        for (SubscribeTypeCount stc : types) {
            if (stc.type.equals(type)) {
                return stc;
            }

        }

        return null;
    }

    public SubscribeTypeCount findSubscribeType(String type) {
        return findTypeIn(subscribeTypes, type);
    }

    public void incrementType(String type) {

        SubscribeTypeCount stc = findTypeIn(subscribeTypes, type);

        if (stc == null) {
            // A missing type starts at count 1; putSubscribeType also creates the list if it is
            // still null.
            putSubscribeType(type, 1);
            return;
        }
        else {
            // The entry is changed in place, so the set below stores the same object again at its
            // own index.
            int idx = subscribeTypes.indexOf(stc);
            stc.subscribeCount++;
            subscribeTypes.set(idx, stc);
        }
    }

    public void putSubscribeType(String type, int subscribeCount) {
        // A null list is replaced by a new list holding just this entry.
        if (subscribeTypes == null) {
            subscribeTypes = new ArrayList<>();
            subscribeTypes.add(new SubscribeTypeCount(type, subscribeCount));
        }
        else {
            SubscribeTypeCount stc = null;
            for (SubscribeTypeCount stc1 : subscribeTypes) {
                // Unlike findTypeIn, the given type is the receiver of equals here.
                if (type.equals(stc1.type)) {
                    stc = stc1;
                    break;
                }
            }

            if (stc == null) {
                subscribeTypes.add(new SubscribeTypeCount(type, subscribeCount));
            }
            else {
                // An existing type has its count overwritten, not added to: putting (a, 5) over
                // (a, 2) leaves (a, 5).
                stc.subscribeCount = subscribeCount;
            }
        }
    }

    public void decrementType(String type) {
        SubscribeTypeCount stc = findTypeIn(subscribeTypes, type);
        if (stc == null) {
            return;
        }

        int idx = subscribeTypes.indexOf(stc);

        stc.subscribeCount--;
        // Reaching zero removes the entry, and remove finds it by type through
        // SubscribeTypeCount.equals; a count of 1 becomes 0 and the type disappears, while 3
        // becomes 2 and stays.
        if (stc.subscribeCount == 0) {
            subscribeTypes.remove(stc);
        }
        else {
            subscribeTypes.set(idx, stc);
        }
    }

    /**
     * Changes only a type already in the list; an unknown type is ignored rather than added.
     */
    public void updateSubscribeCount(String type, int subscribeCount) {
        SubscribeTypeCount stc = findTypeIn(subscribeTypes, type);
        if (stc == null) {
            return;
        }

        stc.subscribeCount = subscribeCount;
    }

    public static class SubscribeTypeCount implements Serializable {
        private static final long serialVersionUID = -1620133647892476598L;
        public String type;
        public int subscribeCount;

        public SubscribeTypeCount() {
        }

        public SubscribeTypeCount(String type, int subscribeCount) {
            this.type = type;
            this.subscribeCount = subscribeCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SubscribeTypeCount that = (SubscribeTypeCount) o;
            // Equality and hash use only the type, so indexOf and remove on the list find an entry
            // by type whatever its count.
            return Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {

            return Objects.hash(type);
        }

        @Override
        public String toString() {
            return "SubscribeTypeCount{" +
                    "type='" + type + '\'' +
                    ", subscribeCount=" + subscribeCount +
                    '}';
        }
    }
}
