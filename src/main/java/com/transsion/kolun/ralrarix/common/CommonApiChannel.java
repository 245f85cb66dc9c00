package com.transsion.kolun.ralrarix.common;

import com.transsion.apiinvoke.common.router.ChannelEntity;

/**
 * The one channel of a process that registers its APIs without naming channels: named by the
 * given channel, or else by the package.
 */
public class CommonApiChannel {
    private final String channelName;
    private final String packageName;
    private final int pid;
    private final String[] apiNames;

    /**
     * The package name is also used as the channel name.
     */
    public CommonApiChannel(String packageName, int pid, String[] apiNames) {
        this(packageName, packageName, pid, apiNames);
    }

    public CommonApiChannel(String channelName, String packageName, int pid, String[] apiNames) {
        this.channelName = channelName;
        this.packageName = packageName;
        this.pid = pid;
        this.apiNames = apiNames;
    }

    public String channelName() {
        return channelName;
    }

    /**
     * A local channel offering apiNames under channelName; the package name and pid are not passed
     * to it.
     */
    public ChannelEntity toChannelEntity() {
        return ChannelEntity.createLocalChannel(channelName, apiNames);
    }
}
