package com.transsion.island.sdk.utils;

/**
 * The calling methods of the current thread, for logs.
 */
public final class Debug {
    public static String getCallers(int depth, String separator) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // trace[0] is getStackTrace, [1] this method, [2] its caller: the callers start at [3]
        for (int i = 3; i < 3 + depth && i < trace.length; i++) {
            // The separator follows every entry, including the last. For depth 2 and " " the
            // result looks like "A.b:10 C.d:20 ".
            sb.append(trace[i].getClassName()).append('.').append(trace[i].getMethodName())
                    .append(':').append(trace[i].getLineNumber()).append(separator);
        }
        return sb.toString();
    }
}
