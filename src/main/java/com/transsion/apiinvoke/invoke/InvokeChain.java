/*
 * Records the ordered InvokePath hops a request passes through (plain channel hops, publish hops
 * and request hops) and is Serializable so it can travel with the call. Instances are recycled
 * through a static pool: obtain() takes one from the pool or creates one, and free() clears the
 * list and returns the instance to the pool, so a chain must not be touched after free(). put,
 * append, containChannel, free and toString lock on the list itself, while fist, last and callForm
 * lock on the chain object.
 */
package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 请求链信息，在请求过程中负责存储当前请求过程中的通道信息
 */
public class InvokeChain implements Serializable {

    private final static String TAG = "ChannelChain";
    /**
     * Kept in insertion order: index 0 is the earliest hop added and the last index is the most
     * recent.
     */
    private final ArrayList<InvokePath> chain = new ArrayList<>();
    private static final long serialVersionUID = 8794636311927629097L;

    /**
     * Capacity is 16, but free() stops adding once size passes 10, so the queue holds at most 11
     * and put() never has to wait.
     */
    private static class InvokeChainQueue extends ArrayBlockingQueue<InvokeChain> {
        private static final long serialVersionUID = -6232538104597555564L;

        public InvokeChainQueue(int capacity) {
            super(capacity);
        }

        public synchronized void free(InvokeChain elem) {
            // With 10 pooled chains a freed chain is stored (size becomes 11); with 11 it is
            // dropped and left to garbage collection.
            if (size() > 10) {
                return;
            }
            try {
                put(elem);
            } catch (InterruptedException e) {
                ApiInvokeLog.logInfo(TAG, "free, put chain error ");
            }
        }

        /**
         * 优化ABQ 中获取 等待的性能
         */
        public synchronized InvokeChain obtain() {
            // Both obtain and free hold this queue's monitor, so no other obtain or free can empty
            // the queue between this check and poll(); an empty pool creates a chain instead of
            // blocking.
            if (isEmpty()) {
                return new InvokeChain();
            }
            return poll();
        }
    }

    /**
     * Holder class: the pool is built on first use, and JVM class initialization makes that
     * creation happen once.
     */
    private static class InvokeChainQueueHolder {
        private static final InvokeChainQueue holder =
                new InvokeChainQueue(16);
    }

    public static synchronized InvokeChain obtain() {
        return InvokeChainQueueHolder.holder.obtain();
    }

    public InvokeChain() {
    }

    /**
     * 合并两个回调链
     */
    public void append(InvokeChain chain) {
        synchronized (this.chain) {
            // Appends the other chain's paths to the end of this one; the other chain's list is
            // read without taking its lock.
            this.chain.addAll(chain.getChain());
        }
    }

    public InvokeChain autoChain(String channel) {
        put(InvokePath.create(channel));
        return this;
    }

    public InvokeChain autoPublish(String channel, String apiName, String matcher) {
        put(com.transsion.apiinvoke.invoke.InvokePath.createPublish(channel, apiName, matcher));
        return this;
    }

    public InvokeChain autoRequest(String channel, String apiName, String method) {
        put(com.transsion.apiinvoke.invoke.InvokePath.createRequest(channel, apiName, method));
        return this;
    }

    /**
     * 获取链中最后一条路径
     */
    public InvokePath callForm() {
        // Returns index 0 for length 1 and the last index otherwise, so the result always equals
        // last().
        synchronized (this) {
            int len = chainLength();
            if (len == 0) {
                return null;
            } else if (len < 2) {
                return this.chain.get(0);
            }
            return chain.get(chain.size() - 1);
        }
    }

    public int chainLength() {
        return chain.size();
    }

    public boolean containChannel(String name) {
        synchronized (chain) {
            for (InvokePath path : chain) {
                // A null name throws NullPointerException; paths whose channelName is null never
                // match.
                if (name.equals(path.channelName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public InvokePath fist() {
        synchronized (this) {
            if (chain.size() == 0) {
                return null;
            }
            return this.chain.get(0);
        }
    }

    public void free() {
        synchronized (chain) {
            // Cleared before pooling so the next obtain() starts with an empty chain.
            chain.clear();
        }
        InvokeChainQueueHolder.holder.free(this);
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the lock on the list.
     */
    public ArrayList<InvokePath> getChain() {
        return chain;
    }

    public boolean isPublish() {
        // An empty chain gives false, since null is never an instance of a class.
        return last() instanceof InvokePath.Publish;
    }

    public boolean isRequest() {
        return last() instanceof InvokePath.Request;
    }

    public InvokePath last() {
        synchronized (this) {
            if (chain.size() == 0) {
                return null;
            }
            return chain.get(chain.size() - 1);
        }
    }

    /**
     * 添加
     */
    public void put(InvokePath path) {
        synchronized (chain) {
            chain.add(path);
        }
        // The size is read after the lock is released, so concurrent puts can make the logged size
        // differ from this put's position.
        ApiInvokeLog.logInfo(TAG, "addChain, path=" + path + " size " + chain.size());
    }

    @Override
    public String toString() {
        // An empty chain prints as ""; otherwise the text starts with a newline and puts each path
        // on its own line wrapped in ">>" and "<<".
        if (chain.size() == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("\n");
        synchronized (chain) {
            for (InvokePath path : chain) {
                stringBuilder.append(">>").append(path).append("<<").append("\n");
            }
        }
        return stringBuilder.toString();
    }
}
