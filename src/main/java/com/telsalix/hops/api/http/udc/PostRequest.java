/*
 * Describes one UDC POST. The constructor turns the event into a JSON body once, and the getters
 * then give that body, the update URL from HopsProperties, the JSON content type, the plain-text
 * accept type and the POST method to the HTTP layer. Udc passes this object to HttpService.send.
 */
package com.telsalix.hops.api.http.udc;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.api.http.IHttpRequest;
import com.telsalix.hops.properties.HopsProperties;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpMethod;

class PostRequest implements IHttpRequest<String> {

    private static final Logger LOGGER = LogManager.getLogger(PostRequest.class);

    private String body;

    PostRequest(String eventName, Map<String, Object> dataMap, Map<String, String> extra) {
        createBody(eventName, dataMap, extra);
    }

    private void createBody(String eventName, Map<String, Object> dataMap, Map<String, String> extra) {
        // The track id is read from the shared configuration while the object is being built, so
        // the body keeps the id that was current at that moment.
        body = new UdcToJson(HopsRoutable.getHopsConfiguration().getHopsTrackId(), eventName, dataMap, extra).toJson();
        LOGGER.debug(String.format("Request body is [%s]", body));
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String buildUrl() {
        return HopsProperties.getUdcUpdateUrl();
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getAcceptType() {
        return "text/plain";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }
}
