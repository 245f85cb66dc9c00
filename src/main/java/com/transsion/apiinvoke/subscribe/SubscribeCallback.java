package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;

/**
 * Receives published payloads for one matcher on one channel. Implementations that throw are
 * logged and skipped by the dispatcher.
 */
public interface SubscribeCallback<T extends Serializable> {
    /**
     * 接收到新的消息后回调
     * @param publisher 消息发布源
     * @param params 新的消息
     */
    void onPublishData(Publisher publisher, T params);
}
