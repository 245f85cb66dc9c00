/*
 * Notified when a Publisher gains or loses a subscriber, with a subscriber count.
 */
package com.transsion.apiinvoke.subscribe;

public interface OnSubscribeChangeListener {
    void onSubscribe(Publisher publisher, int subscribeCount);

    void onUnSubscribe(Publisher publisher, int subscribeCount);
}
