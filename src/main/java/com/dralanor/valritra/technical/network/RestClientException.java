/*
 * Checked exception for REST failures that can carry the raw response body and a parsed
 * DefaultRestClient.ApiError. Only the (String, ApiError) constructor sets those two fields, so
 * with any other constructor getResponse and getApiError return null.
 */
package com.dralanor.valritra.technical.network;

public class RestClientException extends Exception {
    private String response;

    public String getResponse() {
        return response;
    }

    public DefaultRestClient.ApiError getApiError() {
        return apiError;
    }

    private DefaultRestClient.ApiError apiError;

    public RestClientException(Throwable throwable) {
        super(throwable);
    }

    public RestClientException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RestClientException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Here the first String is the response body, not the message; super() leaves getMessage()
     * null.
     */
    public RestClientException(String response, DefaultRestClient.ApiError error) {
        super();

        this.response = response;
        this.apiError = error;
    }

    public RestClientException() {
        super();
    }
}
