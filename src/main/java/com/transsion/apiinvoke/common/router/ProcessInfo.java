/*
 * A ProcessInfo describes a process: its pid, process name, package, channels and version, and it
 * is serializable and cloneable. Constructors fill in defaults for missing values. The channel
 * list is a CopyOnWriteArrayList, so readers can iterate without locking against putChannel or
 * setChannels. toString emits JSON-like text and toSimpleInfo a short form. myPid reads the
 * Android process id by reflection, returning a fallback where that class cannot be used.
 */
package com.transsion.apiinvoke.common.router;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessInfo implements Serializable, Cloneable {

    /**
     * Used only by the single-channel constructor.
     */
    public static final String DEFAULT_VERSION = "1.2.100";
    public static final String SPLIT_NEW_VERSION = ";";
    public static final String SPLIT_OLD_VERSION = "#";
    private static final long serialVersionUID = -5739013078982899476L;

    private String pid = "";
    private String process = "";
    private String packageName = "";
    private List<String> channels;
    private String version = "";

    /**
     * Leaves pid, process and packageName empty. The channel is added even when it is null or
     * empty, unlike the five-argument constructor.
     */
    public ProcessInfo(String channel) {
        channels = new CopyOnWriteArrayList<>();
        channels.add(channel);
        version = DEFAULT_VERSION;
    }

    public ProcessInfo(String process, String pid, String packageName, String version) {
        this(process, pid, packageName, "", version);
    }

    /**
     * An empty or null process falls back to the pid: pid "0" gives "APPService", and ("", "1234",
     * …) gives process "1234". An empty or null packageName or channel keeps the default, while
     * version is stored exactly as given.
     */
    public ProcessInfo(String process, String pid, String packageName, String channel, String version) {
        channels = new CopyOnWriteArrayList<>();
        this.process = process;
        this.pid = pid;
        if (null == process || "".equals(process)) {
            if ("0".equals(pid)) this.process = "APPService";
            else this.process = pid;
        }
        if (null != packageName && !"".equals(packageName)) {
            this.packageName = packageName;
        }
        if (null != channel && !"".equals(channel)) {
            channels.add(channel);
        }
        this.version = version;
    }

    /**
     * ["a","b"] renders as ["a","b"] with each entry in double quotes, inserted as-is; an empty
     * list gives [].
     */
    private static String convertStringArray(List<String> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append("\"");
            sb.append(list.get(i));
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns -1, after logging an error, when android.os.Process or its myPid cannot be found or
     * called.
     */
    public static int myPid() {
        int pid = -1;

        try {
            Class processClass = Class.forName("android.os.Process");
            Method myPidMethod = processClass.getDeclaredMethod("myPid", new Class[0]);
            pid = (Integer) myPidMethod.invoke(null);
            return pid;
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
            ApiInvokeLog.logError("ProcessInfo", "android.os.Process not found");
            return pid;
        }
    }

    public boolean containChannel(String channel) {
        return channels.contains(channel);
    }

    /**
     * Returns a snapshot; later changes to this object's channels do not show in it.
     */
    public List<String> copyChannels() {
        return new ArrayList<>(channels);
    }

    public String packageName() {
        return packageName;
    }

    public String pid() {
        return pid;
    }

    /**
     * Returns false when this pid is null or empty, so two empty pids never match.
     */
    public boolean pidEquals(String pidRef) {
        return pid != null && !"".equals(pid) && pidRef != null && pidRef.equals(this.pid());
    }

    public String process() {
        return process;
    }

    /**
     * Skips duplicates, so each channel appears at most once through this path.
     */
    public void putChannel(String channel) {
        if (channels.contains(channel)) return;
        channels.add(channel);
    }

    /**
     * Replaces the contents in two steps, clear then addAll, so a concurrent reader can see an
     * empty list in between.
     */
    public void setChannels(List<String> channelList) {
        channels.clear();
        channels.addAll(channelList);
    }

    /**
     * Process "APPService", version "1.2.100" and pid "0" give "APPService {version=1.2.100}"; pid
     * "1234" appends " {pid=1234}".
     */
    public String toSimpleInfo() {
        return process + " " + "{version=" + version + "}" +
                ("0".equals(pid) ? "" : " {pid=" + pid + "}");
    }

    /**
     * Field values are inserted without escaping, and channels is rendered as an array by
     * convertStringArray.
     */
    @Override
    public String toString() {
        return "{" +
                String.format("\"%s\": \"%s\"", "pid", pid) + "," +
                String.format("\"%s\": \"%s\"", "process", process) + "," +
                String.format("\"%s\": \"%s\"", "packageName", packageName) + "," +
                String.format("\"%s\": %s", "channels", convertStringArray(channels)) + "," +
                String.format("\"%s\": \"%s\"", "version", version) + "}";
    }

    public String version() {
        return version;
    }

    /**
     * super.clone shares the immutable strings, but channels gets a fresh list so putChannel on
     * the clone leaves the original untouched.
     */
    @Override
    public ProcessInfo clone() {
        try {
            ProcessInfo processInfo = (ProcessInfo) super.clone();
            processInfo.pid = this.pid;
            processInfo.process = this.process;
            processInfo.packageName = this.packageName;
            processInfo.channels = new CopyOnWriteArrayList<>(this.channels);
            processInfo.version = this.version;
            return processInfo;
        } catch (CloneNotSupportedException e) {
            // will never happen, since we are cloneable
            throw new AssertionError();
        }
    }
}
