/*
 * Declares HTTP POST three ways: typed and blocking, raw string and blocking, or typed with a
 * NetworkCallback, plus setting basic-auth credentials.
 */
package com.dralanor.valritra.technical.network;

public interface RestClient {
    <T> T httpPost(Request request, Class<T> returnType) throws RestClientException;
    String httpPost(Request request) throws RestClientException;
    <T> void httpPost(Request request, Class<T> returnType, NetworkCallback<T> callback);
    void setBasicAuth(String username, String password);
}
