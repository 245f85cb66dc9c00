/*
 * Returns a new StringBuilder already holding the given text, for chained log messages.
 */
package com.transsion.island.sdk.control;

/**
 * 创建以给定字符串开头的 StringBuilder
 */
public abstract class StringBuilderFactory {

    public static StringBuilder newStringBuilder(String value) {
        return new StringBuilder().append(value);
    }

}
