package com.brivera.android;

/**
 * Status code or result value of client API calls.
 * Returns back along with API method call.
 * Based on this, client can handle the API call in respect to its success/failure scenarios.
 * */
public enum MOCA_STATUS_CODE {

    /**
     * Request succeeded.
     */
    MOCA_STATUS_OK,

    /**
     * Service is not unlocked, requested operation is not allowed.
     * */
    MOCA_STATUS_NOT_UNLOCKED,

    /**
     * Invalid domain name passed
     */
    MOCA_STATUS_INVALID_DOMAIN,

    /**
     * Key has expired.
     */
    MOCA_STATUS_KEY_EXPIRED,

    /**
     * Request failed due to undefined error.
     */
    MOCA_STATUS_FAILED,

    /**
     * Request failed in an invalid state of the service.
     */
    MOCA_STATUS_INVALID_STATE,

    /**
     * Invalid configuration passed in initialization of moca service
     */
    MOCA_STATUS_INVALID_CONFIG,

    /**
     * Request failed due to activation requirement that is not ready yet.
     */
    MOCA_STATUS_NOT_ACTIVATED,

    /**
     * Requested operation failed
     */
    MOCA_STATUS_OPERATION_FAILED,

    /**
     * Resource permission not provided by user, required resource not available on current device or saas account.
     */
    MOCA_STATUS_RESOURCE_PERMISSION_REQUIRED,

    /**
     *Failed to allocate requested buffer / memory
     */
    MOCA_STATUS_MEMORY_ERROR,

    /**
     * Requested operation failed, Subscription required.
     */
    MOCA_STATUS_SUBSCRIPTION_REQUIRED,

    /**
     * Requested operation failed in respect of current feature availability
     */
    MOCA_STATUS_NOT_SUPPORTED,

    /**
     * Requested operation failed in respect of character set of provided text, or IM/Group char limit exceeded
     */
    MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT,

    /**
     * Requested value already set
     */
    MOCA_STATUS_NO_CHANGE;
}
