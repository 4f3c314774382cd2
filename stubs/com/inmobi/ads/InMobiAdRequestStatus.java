// Stand-in for InMobi's request status (com.inmobi.ads.InMobiAdRequestStatus): why a load failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_ERROR, NETWORK_UNREACHABLE, NO_FILL, REQUEST_INVALID, REQUEST_TIMED_OUT, INTERNAL_ERROR,
        GDPR_COMPLIANCE_ENFORCED, GET_SIGNALS_CALLED_WHILE_LOADING, CALLED_FROM_WRONG_THREAD, LOW_MEMORY,
        MISSING_REQUIRED_DEPENDENCIES, INVALID_RESPONSE_IN_LOAD, SERVER_ERROR, AD_ACTIVE, EARLY_REFRESH_REQUEST,
        REPETITIVE_LOAD, LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING, REQUEST_PENDING, AD_NO_LONGER_AVAILABLE,
        MONETIZATION_DISABLED, CONFIGURATION_ERROR
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
