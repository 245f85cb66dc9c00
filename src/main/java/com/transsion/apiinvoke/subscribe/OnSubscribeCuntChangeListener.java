package com.transsion.apiinvoke.subscribe;

public interface OnSubscribeCuntChangeListener {
    void onSubscribeCountChange(Publisher publisher, int subscribeCount);
}
