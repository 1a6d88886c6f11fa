package com.telsalix.hops.api.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpMethod;

/**
 * An HTTP request that HttpService sends.
 *
 * @param <RequestBody> the object whose toString() is sent as the body
 */
public interface IHttpRequest<RequestBody> {

    /**
     * @return the body to send, or null for none
     */
    default RequestBody getBody() {
        return null;
    }

    String buildUrl();

    String getContentType();

    String getAcceptType();

    HttpMethod getMethod();

    /**
     * @return name=value with the value URL-encoded
     */
    default String encodeParameter(String name, String value) {
        return name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
