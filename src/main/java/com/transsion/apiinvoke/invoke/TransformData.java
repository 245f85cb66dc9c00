/*
 * Holds a serializable list of TypeValuePair entries. toString prints "TransformData:", then each
 * entry with no separator between entries, then a newline and ":end".
 */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransformData implements Serializable {

    private static final long serialVersionUID = -3554824118336635541L;

    private final List<TypeValuePair> dataList = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("TransformData:");

        // With no entries the output is just "TransformData:" followed by a newline and ":end".
        if (dataList != null && dataList.size() > 0) {
            stringBuilder.append("\n");
            for (TypeValuePair t : dataList) {
                stringBuilder.append(t.toString());
            }
        }

        stringBuilder.append("\n").append(":end");

        return stringBuilder.toString();
    }
}
