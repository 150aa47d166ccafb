// Stand-in for Google IMA SDK v3's AdError (com.google.ads.interactivemedia.v3.api): why an ad failed.
package com.google.ads.interactivemedia.v3.api;

public class AdError {

    /**
     * Only PLAY here; the IMA SDK's AdErrorType also has LOAD.
     */
    public enum AdErrorType { PLAY }

    public enum AdErrorCode { VIDEO_PLAY_ERROR }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;
    private final String message;

    AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.message = message;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
