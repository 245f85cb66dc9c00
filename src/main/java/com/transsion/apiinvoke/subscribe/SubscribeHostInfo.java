/*
 * Holds the subscription counts for one Host as a serializable list of SubscribeTypeCount entries,
 * one per type. A type is a matcher string. Entries compare by type alone, so indexOf and remove
 * find an entry by its type whatever its count. subscribeType(type) adds one and unSubscribeType
 * takes one away, dropping the entry once it reaches zero. subscribeType(type, number) and
 * updateSubscribeTypeCount overwrite a count directly, but only the first can create a missing
 * entry.
 */
package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 订阅数据对象
 */

public class SubscribeHostInfo implements Serializable {
    private static final long serialVersionUID = -596722602408822201L;
    private Publisher.Host host;
    /**
     * Can be null after the no-argument constructor or a setter call. subscribeType(type, number)
     * creates the list in that case, and the lookup helper treats null as holding no entries.
     */
    private List<SubscribeTypeCount> subscribeTypes;

    public SubscribeHostInfo() {
    }

    public SubscribeHostInfo(Publisher.Host host) {
        // Starts with an empty list with initial capacity 16, so counts can be added at once.
        this(host, new ArrayList<>(16));
    }

    public SubscribeHostInfo(Publisher.Host host,
        List<SubscribeTypeCount> subscribeTypes) {
        this.host = host;
        this.subscribeTypes = subscribeTypes;
    }

    public Publisher.Host getHost() {
        return host;
    }

    public void setHost(Publisher.Host host) {
        this.host = host;
    }

    public List<SubscribeTypeCount> getSubscribeTypes() {
        return subscribeTypes;
    }

    public void setSubscribeTypes(List<SubscribeTypeCount> subscribeTypes) {
        this.subscribeTypes = subscribeTypes;
    }

    /**
     * Sets the count rather than adding to it. With entries [a:2], calling ("a", 5) gives [a:5]
     * and calling ("b", 1) appends b:1. A null type throws here from type.equals when the list
     * already exists.
     */
    public void subscribeType(String type, int number) {
        if (subscribeTypes == null) {
            subscribeTypes = new ArrayList<>();
            subscribeTypes.add(new SubscribeTypeCount(type, number));
        } else {
            SubscribeTypeCount typeCount = null;
            for (SubscribeTypeCount subscribeType : subscribeTypes) {
                if (type.equals(subscribeType.type)) {
                    typeCount = subscribeType;
                    break;
                }
            }
            if (typeCount == null) {
                subscribeTypes.add(new SubscribeTypeCount(type, number));
            } else {
                typeCount.subscribeCount = number;
            }
        }
    }

    public String getChannel() {
        // Returns an empty string, not null, when no host is set.
        return host != null ? host.channel : "";
    }

    /**
     * 查找订阅的类型
     *
     * @param subscribeTypes 订阅类型列表
     * @param type 类型名称
     * @return type
     */
    private static SubscribeTypeCount foundTypeCount(List<SubscribeTypeCount> subscribeTypes,
        String type) {
        // Returns the first entry whose type equals the argument. It returns null when the list is
        // null, empty or has no such type.
        SubscribeTypeCount temp = null;
        if (subscribeTypes != null && !subscribeTypes.isEmpty()) {
            for (SubscribeTypeCount curr : subscribeTypes) {
                if (curr.type.equals(type)) {
                    temp = curr;
                    break;
                }
            }
        }
        return temp;
    }

    /**
     * 查找订阅的类型
     *
     * @param type 类型名称
     * @return type
     */
    public SubscribeTypeCount findSubscribeType(String type) {
        return foundTypeCount(subscribeTypes, type);
    }

    /**
     * 订阅类型
     */
    public void subscribeType(String type) {
        // An absent type is added with count 1. Otherwise temp is the list's own element, so the
        // increment already shows in the list; set only puts the same object back at its index.
        SubscribeTypeCount temp = foundTypeCount(subscribeTypes, type);
        if (temp == null) {
            subscribeType(type, 1);
        } else {
            int index = subscribeTypes.indexOf(temp);
            temp.subscribeCount++;
            subscribeTypes.set(index, temp);
        }
    }

    /**
     * 更新订阅数量
     */
    public void updateSubscribeTypeCount(String type, int count) {
        // A missing type is ignored here, whereas subscribeType(type, number) would append it.
        final SubscribeTypeCount typeCount = foundTypeCount(subscribeTypes, type);
        if (typeCount == null) {
            return;
        }
        typeCount.subscribeCount = count;
    }

    /**
     * 取消订阅类型
     */
    public void unSubscribeType(String type) {
        // Count 1 goes to 0 and the entry is removed; count 3 goes to 2 and the entry stays. An
        // entry set to 0 through updateSubscribeTypeCount goes to -1 and is kept, because only an
        // exact 0 after the decrement removes it.
        SubscribeTypeCount temp = foundTypeCount(subscribeTypes, type);
        if (temp == null) {
            return;
        }
        int index = subscribeTypes.indexOf(temp);
        temp.subscribeCount--;
        if (temp.subscribeCount == 0) {
            // remove finds the entry through equals, which compares the type only.
            subscribeTypes.remove(temp);
        } else {
            subscribeTypes.set(index, temp);
        }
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

        @Override public String toString() {
            return "SubscribeTypeCount{" + "type='" + type + '\'' + ", subscribeCount="
                + subscribeCount + '}';
        }

        /**
         * The count is left out of equality on purpose, so each type can appear at most once when
         * entries are found through foundTypeCount.
         */
        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SubscribeTypeCount that = (SubscribeTypeCount) o;
            return Objects.equals(type, that.type);
        }

        @Override public int hashCode() {
            return Objects.hash(type);
        }
    }
}
