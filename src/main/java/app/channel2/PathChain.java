/*
 * Keeps the ordered list of InvokePath hops that a call has passed through. Instances come from
 * obtain, which takes one from a static pool of capacity 16, or creates a new one when the pool is
 * empty. The holder class builds the pool lazily on first use. Additions lock on the list itself,
 * while peekLast locks on the chain object.
 */
package app.channel2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import logging2.ApiLogger;

public class PathChain implements Serializable {

    private static final long serialVersionUID = 8794636311927629097L;

    private static class ChainPool extends ArrayBlockingQueue<PathChain> {

        private static final long serialVersionUID = -6232538104597555564L;

        public ChainPool(int capacity) {
            super(capacity);
        }

        public synchronized PathChain acquire() {
            // The emptiness check and the poll run under one monitor, so two acquire calls cannot
            // both see the last pooled element and leave one of them with null.
            if (isEmpty()) {
                return new PathChain();
            } else {
                return poll();
            }
        }
    }

    private static class InstanceHolder {
        private static final ChainPool pool = new ChainPool(16);
    }

    public static synchronized PathChain obtain() {
        return InstanceHolder.pool.acquire();
    }

    private final ArrayList<InvokePath> chain = new ArrayList<>();

    public void appendChain(PathChain another) {
        synchronized (chain) {
            // Appends the other chain's hops after this chain's own, keeping their order.
            chain.addAll(another.getChain());
        }
    }

    public PathChain addRequestPath(String channelName, String apiName, String method) {
        addChain(InvokePath.createRequest(channelName, apiName, method));
        // Returns this so several hops can be added in one expression.
        return this;
    }

    public InvokePath peekLast() {
        InvokePath path = null;
        synchronized (this) {
            int count = size();
            // Returns the newest hop or null. With one hop index 0 is read, otherwise size minus
            // 1, so three hops give index 2.
            if (count == 0) {
                return null;
            } else if (count < 2) {
                path = chain.get(0);
            } else {
                path = chain.get(count - 1);
            }
        }
        return path;
    }

    public int size() {
        return chain.size();
    }

    public ArrayList<InvokePath> getChain() {
        // Returns the live backing list, so callers that change it alter this chain directly.
        return chain;
    }

    public void addChain(InvokePath path) {
        synchronized (chain) {
            chain.add(path);
        }
        ApiLogger.logInfo("ChannelChain", "addChain, path=" + path + " size " + chain.size());
    }

    @Override
    public String toString() {
        // An empty chain prints as an empty string. Otherwise each hop sits on its own line
        // between ">>" and "<<".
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
