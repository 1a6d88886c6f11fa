/*
 * Carries license-request failures: either a parsed error JSON body or a wrapped cause. It
 * overrides getMessage so callers see the extracted message.
 */
package com.telsalix.hops.api.http.salesforce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.telsalix.hops.api.http.HttpException;

import java.util.List;

public class SalesForceException extends HttpException {

    public static final Integer IP_ERROR_CODE = 203;

    /**
     * Error and Errors mirror the expected body shape {"errors":[{"code":"...","message":"..."}]}
     * for Gson.
     */
    private class Error {
        private String code;
        private String message;
    }

    private class Errors {
        private List<Error> errors;
    }

    private static final long serialVersionUID = 1L;

    private Integer errorCode;
    private String errorMessage;
    private static final String UNKNOWN_ERROR = "Unexpected response getting a license.";

    /**
     * Only the first error is used. For example, {"errors":[{"code":"500","message":"x"}]} gives
     * errorCode 500 and message "x".
     */
    public SalesForceException(int httpStatusCode, String errorResponse) {
        super();
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Errors gsonErrors = gson.fromJson(errorResponse, Errors.class);
            if (gsonErrors != null && gsonErrors.errors != null && !gsonErrors.errors.isEmpty()) {
                this.errorMessage = gsonErrors.errors.get(0).message;
                this.errorCode = Integer.valueOf(gsonErrors.errors.get(0).code);
            } else {
                // A null, empty or error-less body leaves errorCode null and uses the generic
                // message.
                this.errorMessage = UNKNOWN_ERROR;
            }
        } catch(JsonSyntaxException e) {
            this.errorMessage = UNKNOWN_ERROR;
        }
    }

    /**
     * errorCode is left null on this path.
     */
    public SalesForceException(Throwable cause) {
        super(cause);
        errorMessage = cause.getMessage();
    }

    /**
     * The message comes from the parsed error or the wrapped cause, not from the superclass.
     */
    @Override
    public String getMessage() {
        return errorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
