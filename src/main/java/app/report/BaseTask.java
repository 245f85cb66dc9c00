/*
 * Base for units of work whose run calls the subclass's execute, logs any exception it throws and
 * then notifies the callback set by bind, so the callback fires even after a failure. Nothing
 * fires if bind was never called.
 */
package app.report;

import android.os.Handler;
import android.util.Log;

public abstract class BaseTask<T> implements Runnable, Comparable {
    protected Handler handler;
    protected int priority = 1;
    private TaskCallback callback;

    void setPriority(int priority) {
        this.priority = priority;
    }

    void bind(Handler handler, TaskCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public int compareTo(Object o) {
        // Returns -1 when o is not a BaseTask or has lower priority, 0 when equal, and 1 when o
        // ranks higher. With this at 1 and o at 3 the result is 1, so higher priorities sort
        // first.
        return o instanceof BaseTask && ((BaseTask) o).priority >= priority
                ? ((BaseTask) o).priority == priority ? 0 : 1 : -1;
    }

    protected String describe() {
        return Integer.toString(priority);
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception ex) {
            Logger.instance.error(Log.getStackTraceString(ex));
        }
        if (callback != null) {
            callback.onTaskFinished(this);
        }
    }

    public abstract T execute();
}
