/*
 * Sends one UDC event. It checks that the configured track id and the event name are non-blank,
 * posts a PostRequest through HttpService.send and checks the reply with PostResponseBuilder. It
 * returns the accepted marker line.
 */
package com.telsalix.hops.api.http.udc;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.api.http.HttpException;
import com.telsalix.hops.api.http.HttpService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public abstract class Udc {

    public static String sendData(String eventName, Map<String, Object> dataMap, Map<String, String> extra) throws HttpException {
        String trackId = HopsRoutable.getHopsConfiguration().getHopsTrackId();
        try {
            // A blank track id or event name throws IllegalArgumentException here, before any
            // request is built.
            Validate.isTrue(!StringUtils.isBlank(trackId) && !StringUtils.isBlank(eventName),
                            "Track id [%s] and event name [%s] must be set", new Object[] {trackId, eventName});
            return HttpService.send(new PostRequest(eventName, dataMap, extra),
                                    new PostResponseBuilder());
        } catch (IOException | IllegalArgumentException e) {
            // Validation failures and I/O errors both reach callers as HttpException, with the
            // original exception kept as the cause.
            throw new HttpException(e.getMessage(), e);
        }
    }
}
