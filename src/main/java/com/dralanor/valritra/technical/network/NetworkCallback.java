/*
 * Two-method contract through which asynchronous calls report either a result or an exception.
 */
package com.dralanor.valritra.technical.network;

public interface NetworkCallback<T> {
    void onSuccess(T result);
    void onException(Exception e);
}
