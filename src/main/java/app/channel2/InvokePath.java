/*
 * Records one hop of a call: the process that made it and the channel it went through. RequestPath
 * adds the API and method for a request, and PublishPath adds the API and matcher for a publish.
 * The constructor stamps each path with the current process name. That name is read once by
 * reflection from Android's ActivityThread and cached in a static field under the class lock.
 * Equality and hashing use only the class, process and channel, so two paths of the same subclass
 * from the same process over the same channel are equal whatever their API fields hold.
 */
package app.channel2;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Objects;
import logging2.ApiLogger;

public class InvokePath implements Serializable {

    private static final long serialVersionUID = -3803708500940316736L;

    public String process;
    public String channelName;

    public InvokePath() {
        assignProcess(this);
    }

    public static class RequestPath extends InvokePath {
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

    public static class PublishPath extends InvokePath {

        private static final long serialVersionUID = -5511928676282247128L;

        public String matcher;

        public String apiName;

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


    public static InvokePath createPublish(String channelName, String apiName, String matcher) {
        PublishPath path = new PublishPath();
        // The constructor has already stamped the process, so this call sets the same cached value
        // again.
        assignProcess(path);
        path.channelName = channelName;
        path.apiName = apiName;
        path.matcher = matcher;
        return path;
    }

    public static InvokePath createPublishWithProcess(String process, String channelName, String apiName, String matcher) {
        PublishPath path = new PublishPath();
        // Overwrites the locally stamped process name with the one the caller supplies.
        path.process = process;
        path.channelName = channelName;
        path.apiName = apiName;
        path.matcher = matcher;
        return path;
    }

    public static InvokePath createRequest(String channelName, String apiName, String methodName) {
        RequestPath path = new RequestPath();
        assignProcess(path);
        path.channelName = channelName;
        path.apiName = apiName;
        path.method = methodName;
        return path;
    }

    /**
     * An empty or null value means the name is not known yet. A failed lookup, which leaves null
     * here, is retried when the next path is built.
     */
    private static transient String cachedProcessName = "";

    // 通过反射调用 ActivityThread.currentProcessName() 获取当前进程名
    private static String readCurrentProcessName() {
        String processName = null;
        final String activityThread = "android.app.ActivityThread";

        try {
            // Passing false for initialize loads the class without running its static
            // initializers. Where the class is absent, the exception is caught below and the name
            // stays null.
            Class<?> clazz = Class.forName(activityThread,
                    false,
                    InvokePath.class.getClassLoader());
            Method method = clazz.getDeclaredMethod("currentProcessName");
            method.setAccessible(true);
            // currentProcessName is static, so it is invoked with a null receiver; any result that
            // is not a String leaves the name null.
            Object object = method.invoke(null);
            if (object instanceof String) {
                processName = (String) object;
            }

            ApiLogger.logInfo("Config", "getCurrentProcessNameByActivityThread processName =" + processName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return processName;
    }

    private static void assignProcess(InvokePath path) {
        // The class lock makes the check and the read one step, so threads building paths at once
        // share a single lookup and all see the same cached value.
        synchronized (InvokePath.class) {
            if (cachedProcessName == null || "".equals(cachedProcessName)) {
                cachedProcessName = readCurrentProcessName();
            }
            path.process = cachedProcessName;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a RequestPath never equals a PublishPath or a plain InvokePath,
        // even with the same process and channel.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InvokePath path = (InvokePath) o;
        return Objects.equals(this.process, path.process)
                && Objects.equals(this.channelName, path.channelName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(process, channelName);
    }

    @Override
    public String toString() {
        return "InvokePath{" +
                "channelName='" + channelName + '\'' +
                ", process='" + process + '\'' +
                '}';
    }
}
