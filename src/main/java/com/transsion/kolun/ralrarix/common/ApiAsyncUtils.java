/*
 * Hands each runnable to the executor returned by RalraRixUtils.threadPool().
 */
package com.transsion.kolun.ralrarix.common;

public class ApiAsyncUtils {
    public static void submit(Runnable runnable) {
        RalraRixUtils.threadPool().execute(runnable);
    }
}
