/*
 * Reads the entire response stream into a string. It returns that text for status 200 and
 * otherwise throws a SalesForceException built from it.
 */
package com.telsalix.hops.api.http.salesforce;

import com.telsalix.hops.api.http.IResponseBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class GetLicenseResponseBuilder implements IResponseBuilder<String, SalesForceException> {

    @Override
    public String buildResponse(InputStream inStream, int responseCode) throws SalesForceException {
        StringBuilder builder = new StringBuilder();
        int c;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {

            // The stream is read one character at a time until end of stream (-1), using the
            // platform default charset.
            while ((c = reader.read()) != -1) {
                builder.append((char) c);
            }
        } catch (IOException e) {
            // A read failure becomes a cause-only SalesForceException, whose message is the
            // IOException's message.
            throw new SalesForceException(e);
        }

        if (responseCode == 200) {
            return builder.toString();
        } else {
            // The body read from a non-200 response is parsed as error JSON by the exception's
            // constructor.
            throw new SalesForceException(responseCode, builder.toString());
        }
    }
}
