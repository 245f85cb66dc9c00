package com.transsion.apiinvoke.invoke;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data a client posts to a service session (and back), as typed values.
 */
public class TransformData implements Serializable {
    private static final long serialVersionUID = -3554824118336635541L;
    private final List<TypeValuePair> dataList = new ArrayList<>();

    public List<TypeValuePair> getDataList() {
        return dataList;
    }
}
