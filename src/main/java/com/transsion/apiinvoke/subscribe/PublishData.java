package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;

/**
 * 发布的数据及其发布者
 *
 * @param <T> 数据类型
 */
public class PublishData<T extends Serializable> implements Serializable {
    /**
     * Keep this fixed. A different value on either side makes Java deserialization of the other
     * side's instances fail.
     */
    private static final long serialVersionUID = -465742612743062377L;

    /**
     * Builds a PublishData from a publisher and a payload. Either argument may be null; nothing
     * here checks them.
     */
    public static <T extends Serializable> PublishData<T> create(Publisher publisher,T data){
        PublishData<T> pd = new PublishData<>();
        pd.publisher = publisher;
        pd.data = data;
        return pd;
    }

    private T data;
    /**
     * Java serialization writes this field too. Serializing fails unless it is null or its class
     * is Serializable.
     */
    private Publisher publisher;

    /**
     * Typed as Serializable rather than T, so callers must cast to get the payload type back.
     */
    public Serializable getData() {
        return data;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    /**
     * No check: null is stored as is.
     */
    public void setData(T data) {
        this.data = data;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }
}
