/*
 * Describes one hop of an invocation: the process that recorded it and the channel name. Publish
 * adds an API name and matcher, and Request adds an API name and method. The process name is
 * looked up once by reflection on Android's ActivityThread and cached in a static field, which
 * initProcessName copies into new paths. Equality and hashing consider only the class, process and
 * channel name, so fields such as apiName do not affect them.
 */
package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * ipc跳转路径
 */
public class InvokePath implements Serializable {

    public static class Publish extends InvokePath {

        private static final long serialVersionUID = -5511928676282247128L;
        public String apiName;
        public String matcher;

        @Override
        public String toString() {
            return "Publish{" +
                    "process='" + process + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", matcher='" + matcher + '\'' +
                    ", apiName='" + apiName + '\'' +
                    '}';
        }
    }

    public static class Request extends InvokePath {

        private static final long serialVersionUID = 1957684268421834390L;
        public String apiName;
        public String method;

        @Override
        public String toString() {
            return "RequestPath{" +
                    "process='" + process + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", apiName='" + apiName + '\'' +
                    ", method='" + method + '\'' +
                    '}';
        }
    }

    public static InvokePath create(String channelName) {
        return new InvokePath(channelName);
    }

    public static InvokePath createPublish(String channelName, String apiName, String matcher) {
        // Constructing Publish already runs InvokePath(), which calls initProcessName; the
        // explicit call just assigns the same cached value again.
        InvokePath.Publish path = new InvokePath.Publish();
        initProcessName(path);
        path.channelName = channelName;
        path.apiName = apiName;
        path.matcher = matcher;
        return path;
    }

    public static InvokePath createRequest(String channelName, String apiName, String method) {
        InvokePath.Request channel = new InvokePath.Request();
        initProcessName(channel);
        channel.channelName = channelName;
        channel.apiName = apiName;
        channel.method = method;
        return channel;
    }

    /**
     * Calls the hidden static ActivityThread.currentProcessName() by reflection. Any failure, for
     * example on a JVM without that class, is printed and gives null, as does a non-String result.
     */
    private static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        Class<?> activityThread;
        try {
            // initialize=false loads the class without running its static initializer.
            activityThread = Class.forName("android.app.ActivityThread", false, InvokePath.class.getClassLoader());
            final Method methodOnNewActivityThread;
            methodOnNewActivityThread = activityThread.getDeclaredMethod("currentProcessName");
            methodOnNewActivityThread.setAccessible(true);
            final Object o = methodOnNewActivityThread.invoke(null);
            if (o instanceof String) {
                processName = (String) o;
            }
            ApiInvokeLog.logInfo("Config", "getCurrentProcessNameByActivityThread processName =" + processName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return processName;
    }

    private static void initProcessName(InvokePath path) {
        synchronized (InvokePath.class) {
            // Both the initial "" and a null left by a failed lookup trigger a new lookup, so a
            // failing lookup is retried for each new path.
            if (PROCESS_NAME == null || "".equals(PROCESS_NAME)) {
                PROCESS_NAME = getCurrentProcessNameByActivityThread();
            }
            path.process = PROCESS_NAME;
        }
    }

    /**
     * Static, so never serialized; the instance field process is what carries the sending side's
     * name to the receiver.
     */
    private static transient String PROCESS_NAME = "";
    private static final long serialVersionUID = -3803708500940316736L;
    public String channelName;
    public String process;

    public InvokePath() {
        initProcessName(this);
    }

    private InvokePath(String channelName) {
        this.channelName = channelName;
        initProcessName(this);
    }

    private InvokePath(String process, String channelName) {
        // Sets the process exactly as given, without any lookup.
        this.process = process;
        this.channelName = channelName;
    }

    public static InvokePath createPublish(String process, String channelName, String apiName, String matcher) {

        // The super constructor still runs the cached lookup, then process is overwritten with the
        // caller's value.
        InvokePath.Publish path = new InvokePath.Publish();
        path.process = process;
        path.channelName = channelName;
        path.apiName = apiName;
        path.matcher = matcher;
        return path;
    }

    public String channelName() {
        return channelName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means a Publish never equals a Request or a plain InvokePath with
        // the same process and channel.
        if (o == null || getClass() != o.getClass()) return false;
        InvokePath that = (InvokePath) o;
        return Objects.equals(process, that.process) &&
                Objects.equals(channelName, that.channelName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal paths share a hash code.
        return Objects.hash(process, channelName);
    }

    public String process() {
        return process;
    }

    @Override
    public String toString() {
        return "InvokePath{" +
                "channelName='" + channelName + '\'' +
                ", process='" + process + '\'' +
                '}';
    }
}
