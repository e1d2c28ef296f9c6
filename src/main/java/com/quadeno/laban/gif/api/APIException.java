package com.quadeno.laban.gif.api;

/**
 * General exception occurred when parsing server response
 */

public class APIException extends Exception {
    //
    // Application Error Status
    //
    // Follows 2xx HTTP Status, it's general error occurred in
    // Client Side
    //

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERR_NO_NETWORK = -9001;

    public static final int RESULT_ERR_UNKNOWN = -9999;

    //
    // Error Status: (Error occurred in Server Side)
    public static final int RESULT_ERR_INVALID_PARAMS = -1;
    public static final int RESULT_ERR_INVALID_AUTHENS = -2;

    public static final int RESULT_ERR_DATA_NOT_READY = -3;


    //
    // HTTP Error Status: (Error occurred in Server Side)
    // 5xx HTTP Status
    public static final int RESULT_ERR_DATA_INTERNAL_ERROR = -9;

    public final int responseStatus;
    public final int code;


    /**
     * Status 200 here means the server replied normally but reported an error code.
     */
    public APIException(int code) {
        this(200, code);
    }

    public APIException(int responseStatus, int code) {
        this.responseStatus = responseStatus;
        this.code = code;
    }

    /**
     * Example output: "Server Exception: -9 / Status: 503".
     */
    @Override
    public String getMessage() {
        return "Server Exception: " + code + " / Status: " + responseStatus;
    }

    //
    // API no new data
    //
    public static class NoNewDataException extends APIException {
        /**
         * Uses code 0 (RESULT_OK) with status 200, so a caller can only tell it apart by its type.
         */
        public NoNewDataException() {
            super(0);
        }
    }
}
