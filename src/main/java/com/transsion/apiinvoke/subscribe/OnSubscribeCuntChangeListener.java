package com.transsion.apiinvoke.subscribe;

/**
 * 监听订阅数量变化
 */
public interface OnSubscribeCuntChangeListener {
    /**
     * 订阅数量变化时回调
     *
     * @param publish         发布者
     * @param subscribeCount 订阅大小
     */
    void onSubscribeCountChange(Publisher publish, int subscribeCount);
}
