/*
 * Mutable box through which a method hands back a value alongside its return value.
 */
package com.kk.formula.common;

/** 保存请求返回的值 */
public class ResponseHolder<T> {

    public T value;

    public ResponseHolder(T value) {
        this.value = value;
    }
}
