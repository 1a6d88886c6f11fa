/*
 * Names of the request parameters the controllers read, with static helpers that fetch each one
 * from a Spark request by that name.
 */
package com.telsalix.hops;

import spark.Request;

public enum RequestParameter {

    EMAIL_ADDRESS("email_address"),
    P4_SUPER_PASSWORD("super_password"),
    IPADDRESS("ipaddress"),
    FEEDBACK("feedback"),
    NAME("name");

    private String parameterName;

    RequestParameter(String parameterName) {
        this.parameterName = parameterName;
    }

    public static String getEmailAddress(Request request) {
        // Only the email is trimmed, e.g. "  x  " becomes "x"; a missing parameter stays null.
        String email = request.queryParams(EMAIL_ADDRESS.parameterName);
        if (email != null) {
            email = email.trim();
        }
        return email;
    }

    public static String getIpAddress(Request request) {
        return request.queryParams(IPADDRESS.parameterName);
    }

    public static String getPassword(Request request) {
        return request.queryParams(P4_SUPER_PASSWORD.parameterName);
    }

    public static String getFeedbackContent(Request request) {
        return request.queryParams(FEEDBACK.parameterName);
    }

    public static String getFeedbackSubmitter(Request request) {
        return request.queryParams(NAME.parameterName);
    }

    /**
     * Exposes the parameter name, which the activation page uses as a model key so the page and
     * the POST share the same name.
     */
    public String getParameterName() {
        return this.parameterName;
    }
}
