/*
 * Runs work on a shared thread pool and, through BackgroundCallback, delivers results on the main
 * thread. Building the singleton creates the main-looper Handler that callbacks post to, so
 * getInstance must run before any BackgroundCallback does.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadRunner {

    private static volatile ThreadRunner instance;
    private static Handler mainHandler;

    /**
     * With no core threads and a SynchronousQueue, each task takes an idle thread or starts a new
     * one, without limit; idle threads end after 60 s.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE,
            60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            Executors.defaultThreadFactory());

    private ThreadRunner() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static ThreadRunner getInstance() {
        if (instance == null) {
            synchronized (ThreadRunner.class) {
                if (instance == null) {
                    instance = new ThreadRunner();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        executor.execute(runnable);
    }

    public abstract static class BackgroundCallback<T> implements Runnable {
        private T result;
        public abstract T compute();
        public abstract void onResult(T result);

        @Override
        public final void run() {
            // compute runs on the pool thread, and onResult is then posted to the main thread with
            // the value stored here.
            result = compute();
            mainHandler.post(resultPoster);
        }
        Runnable resultPoster = new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        };
    }
}
