/*
 * Runtime exception carrying an API error code and an HTTP status; getMessage turns the known
 * codes into fixed text.
 */
package com.quadeno.inputmethod.labankey.themestore;

public class ApiException extends RuntimeException {

    public final int code;
    public final int responseStatus; // http response code

    /**
     * The single argument becomes code, not the HTTP status, and responseStatus is fixed at 200.
     */
    public ApiException(int statusCode) {
        this(200, statusCode);
    }

    public ApiException(int status, int code) {
        this.responseStatus = status;
        this.code = code;
    }

    @Override
    public String getMessage() {
        String info = null;
        switch (code) {
            case -9001:
                info = "Empty response";
                break;
            case -51:
                info = "Invalid id.";
                break;
            case -52:
                info = "Theme not found.";
                break;
            case -53:
                info = "Theme is not compatible with this app version.";
                break;
            case 9001:
                info = "Internal server error.";
                break;

            // Any other code gets the generic text with the number appended; for example, -7
            // yields "Internal server error. Error code: -7".
            default:
                info = "Internal server error. Error code: " + code;
        }
        return info;
    }
}
