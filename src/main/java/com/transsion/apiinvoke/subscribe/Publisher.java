/*
 * Describes one publish/subscribe address: a Host, which pairs a channel with an api name, plus a
 * matcher label. Host prints as "channel#apiName", and its one-string constructor parses that form
 * back. Both classes compare by value and keep hashCode consistent with equals, so equal addresses
 * act as the same map key. match lets an incoming publisher whose matcher is "*" accept every
 * matcher on the same host; any other matcher must match exactly.
 */
package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;
import java.util.Objects;

/**
 * 发布者信息.
 */
public class Publisher implements Serializable {

    private static final long serialVersionUID = 7235351391595038877L;

    /**
     * 默认服务
     */
    public static final String DEFAULT_SERVICE = "SubscribeService";
    /**
     * 默认的通道
     */
    public static final String COMMON_CHANNEL = "CommonChannel";
    /**
     * 进程死亡的消息
     */
    public final static String PROCESS_KILL = "process-kill";
    /**
     * 默认服务，默认通道
     */
    public static Host DEFAULT = new Host(COMMON_CHANNEL, DEFAULT_SERVICE);
    /**
     * Wildcard matcher: match treats it as any matcher on the same host, and countLocalSubscribe
     * treats it as a request for the total.
     */
    public static final String MATCH_ALL = "*";
    public Host host;
    public String matcher;

    /**
     * Copies channel and apiName into a new Host rather than keeping the given instance, so later
     * changes to that Host's public fields do not reach this publisher.
     */
    public static Publisher create(Host host, String matcher) {
        return create(host.channel, host.apiName, matcher);
    }

    /**
     * With no matcher given, the publisher gets the wildcard, e.g. create("c", "api") yields host
     * c#api with matcher "*".
     */
    public static Publisher create(String channel, String apiName) {
        return create(channel, apiName, MATCH_ALL);
    }

    public static Publisher create(String channel, String apiName, String matcher) {
        Publisher publisher = new Publisher();
        publisher.host = new Host(channel, apiName);
        publisher.matcher = matcher;
        return publisher;
    }

    /**
     * Returns the "channel#apiName" form that Host(String) parses.
     */
    public String getHost() {
        return this.host.toString();
    }

    @Override public String toString() {
        return "Publisher{" + "channel='" + host.channel + '\'' + ", apiName='" + host.apiName + '\''
            + ", label='" + matcher + '\'' + '}';
    }

    public String getChannel() {
        return host.channel;
    }

    public String getMatcher() {
        return matcher;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Publisher publisher = (Publisher) o;
        return Objects.equals(host, publisher.host) && Objects.equals(matcher, publisher.matcher);
    }

    @Override public int hashCode() {
        return Objects.hash(host, matcher);
    }

    /**
     * Only the argument's matcher is checked for the wildcard. For example, with this = {c#api,
     * "a"}, an argument {c#api, "*"} matches and {c#api, "b"} does not. If this one holds "*" and
     * the argument holds "a", they do not match.
     */
    public boolean match(Publisher publish) {
        if (publish == null) {
            return false;
        }
        if (MATCH_ALL.equals(publish.matcher)) {
            return publish.host.equals(this.host);
        } else {
            return publish.equals(this);
        }
    }

    public static class Host implements Serializable {
        private static final long serialVersionUID = 5183711151852810011L;
        public String channel;
        public String apiName;

        /**
         * "a#b" gives channel a and apiName b, and any further "#" parts are ignored. For "abc",
         * channel becomes "abc", and reading split[1] throws; the catch prints it and leaves
         * apiName null.
         */
        public Host(String host) {
            try {
                final String[] split = host.split("#");
                this.channel = split[0];
                this.apiName = split[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Host(String channel, String apiName) {
            this.channel = channel;
            this.apiName = apiName;
        }

        /**
         * Compares channel and apiName only, the same two fields hashCode uses.
         */
        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Host host = (Host) o;
            return Objects.equals(channel, host.channel) && Objects.equals(apiName, host.apiName);
        }

        @Override public int hashCode() {
            return Objects.hash(channel, apiName);
        }

        @Override public String toString() {
            return channel + "#" + apiName;
        }
    }
}
