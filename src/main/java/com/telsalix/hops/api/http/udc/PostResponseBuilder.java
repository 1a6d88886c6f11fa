/*
 * Turns the HTTP reply to a UDC post into a result. A reply is accepted only when the status is
 * 200 and the first body line equals the expected marker, and that line is returned. Any other
 * status, an unreadable stream, an empty body or a different first line becomes an HttpException.
 */
package com.telsalix.hops.api.http.udc;

import com.telsalix.hops.api.http.HttpException;
import com.telsalix.hops.api.http.IResponseBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PostResponseBuilder implements IResponseBuilder<String, HttpException> {
    
    private static final Logger LOGGER = LogManager.getLogger(PostResponseBuilder.class);
    
    private static final String EXPECTED_RESPONSE = "<pre>accepted</pre>";

    @Override
    public String buildResponse(InputStream inStream, int responseCode) throws HttpException {
        
        if(responseCode == 200) {
            List<String> buff = new ArrayList<>();
            // Reads the whole body line by line with the platform default charset.
            // Try-with-resources closes the reader even when reading fails, and an IOException is
            // wrapped in HttpException.
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {
                String line;
                while((line=reader.readLine()) != null) {
                    buff.add(line);
                }
            } catch (IOException e) {
                throw new HttpException(e);
            }
            if(buff.isEmpty()) {
                throw new HttpException(String.format("Expected %s, but got an empty body", EXPECTED_RESPONSE));
            }
            LOGGER.trace(String.format("Built response [%s]", buff.get(0)));
            // validate buff
            if(!buff.get(0).equals(EXPECTED_RESPONSE)) {
                throw new HttpException(String.format("Expected %s, but got %s", EXPECTED_RESPONSE, buff.get(0)));
            }
            return buff.get(0);
        } else {
            // Every code other than 200 is rejected without reading the stream, including other
            // 2xx codes such as 204.
            throw new HttpException(String.format("Bad response [%s]", responseCode));
        }
    }
    
}
