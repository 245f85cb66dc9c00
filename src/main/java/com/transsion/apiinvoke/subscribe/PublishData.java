package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;

/**
 * Data published by a publisher, as sent through the subscribe center.
 */
public class PublishData implements Serializable {
    private static final long serialVersionUID = -465742612743062377L;
    private Publisher publisher;
    private Serializable data;

    public static PublishData create(Publisher publisher, Serializable data) {
        PublishData pd = new PublishData();
        pd.publisher = publisher;
        pd.data = data;
        return pd;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public Serializable getData() {
        return data;
    }
}
