package com.telsalix.hops.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpService {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LogManager.getLogger(HttpService.class);

    /**
     * Given a http request, send it, and build the Response from the returned stream
     * using the responseBuilder.
     *
     * @param request         the REST request to send
     * @param responseBuilder the Response object generator
     * @param <Response>      the object of which the response will be returned
     * @param <RequestBody>   the object which can be used to create a request body
     * @param <ExceptionClass> the exception type
     * @return the Response
     * @throws ExceptionClass if the responseBuilder fails to build the Response
     * @throws IOException    if the connection or the streams fail
     */
    public static <Response, RequestBody, ExceptionClass extends Exception> Response send(
            IHttpRequest<RequestBody> request, IResponseBuilder<Response, ExceptionClass> responseBuilder)
            throws ExceptionClass, IOException {

        Response result = null;

        RequestBody requestBody = request.getBody();

        String endpoint = request.buildUrl();
        LOGGER.debug(String.format("Endpoint is [%s]", endpoint));
        URL url = new URL(endpoint);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setRequestMethod(request.getMethod().name());
        urlConn.setRequestProperty("Content-type", request.getContentType());
        urlConn.setRequestProperty("accept", request.getAcceptType());
        LOGGER.debug(String.format("Content-type [%s], accept [%s]", request.getContentType(), request.getAcceptType()));



        if (requestBody != null) {
            urlConn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream())) {
                wr.write(requestBody.toString());
                wr.flush();
            }
        }

        if (urlConn.getResponseCode() == 200) {
            try (InputStream inStream = urlConn.getInputStream()) {

                result = responseBuilder.buildResponse(inStream, urlConn.getResponseCode());
            }
        } else {
            try (InputStream inStream = urlConn.getErrorStream()) {

                result = responseBuilder.buildResponse(inStream, urlConn.getResponseCode());
            }
        }

        return result;
    }
}
