/*
 * A ChannelEntity describes one channel: its name, package, class, the services it carries, and an
 * auto-connect flag. Factory methods fill the fields, and both local forms leave package and class
 * empty with autoConnect true. equals and hashCode leave out channelService, so two channels that
 * differ only in their service lists compare equal.
 */
package com.transsion.apiinvoke.common.router;

import java.util.Arrays;
import java.util.Objects;

public class ChannelEntity {

    public String channelName;
    public String packageName;
    public String className;
    public String[] channelService;
    public boolean autoConnect = true;

    /**
     * autoConnect defaults to true.
     */
    public static ChannelEntity createChannel(String channelName, String packageName, String className, String[] channelService) {
        return createChannel(channelName, packageName, className, channelService, true);
    }

    /**
     * Stores the given array reference as the service list, which isInChannel later locks on.
     */
    public static ChannelEntity createLocalChannel(String channelName, String[] channelService) {
        ChannelEntity ce = new ChannelEntity();
        ce.channelName = channelName;
        ce.packageName = "";
        ce.className = "";
        ce.channelService = channelService;
        ce.autoConnect = true;
        return ce;
    }

    public static ChannelEntity createChannel(String channelName, String packageName,
                                              String className, String[] channelService, boolean autoConnect) {
        ChannelEntity ce = new ChannelEntity();
        ce.channelName = channelName;
        ce.packageName = packageName;
        ce.className = className;
        ce.channelService = channelService;
        ce.autoConnect = autoConnect;
        return ce;
    }

    /**
     * With an empty service list, isClientConnectChannel returns true whenever the name is not
     * empty.
     */
    public static ChannelEntity createLocalChannel(String channelName) {
        ChannelEntity ce = new ChannelEntity();
        ce.channelName = channelName;
        ce.packageName = "";
        ce.className = "";
        ce.channelService = new String[]{};
        ce.autoConnect = true;
        return ce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChannelEntity that = (ChannelEntity) o;
        return this.autoConnect == that.autoConnect &&
                Objects.equals(channelName, that.channelName) &&
                Objects.equals(packageName, that.packageName) &&
                Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelName, packageName, className, autoConnect);
    }

    /**
     * createLocalChannel("x") gives true, createLocalChannel("x", new String[]{"a"}) gives false,
     * and an empty name always gives false.
     */
    public boolean isClientConnectChannel() {
        return !"".equals(channelName) && (channelService == null || channelService.length == 0);
    }

    /**
     * Returns false for a null or empty list; otherwise it locks on the array itself while
     * scanning.
     */
    public boolean isInChannel(String server) {
        if (channelService == null || channelService.length == 0) return false;
        synchronized (channelService) {
            for (String s : channelService) {
                if (s.equals(server)) return true;
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return "ChannelEntity{" +
                "channelName='" + channelName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", className='" + className + '\'' +
                ", channelService=" + Arrays.toString(channelService) +
                ", autoConnect=" + autoConnect +
                '}';
    }
}
