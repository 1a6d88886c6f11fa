/*
 * Describes the GET request for a license as HttpService needs it: the URL, method and header
 * values. The query carries the registered email, the IP address and the install id.
 */
package com.telsalix.hops.api.http.salesforce;

import com.telsalix.hops.api.http.IHttpRequest;
import com.telsalix.hops.properties.HopsProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpMethod;

class GetLicense implements IHttpRequest<String> {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LogManager.getLogger(GetLicense.class);

    private String registeredEmail;
    private String ipAddress;
    private String installId;

    GetLicense(String email, String ipAddress, String id) {
        this.registeredEmail = email;
        this.ipAddress = ipAddress;
        this.installId = id;
    }

    @Override
    public String buildUrl() {
        // Parameters are appended in a fixed order, giving a URL such as
        // base?email=...&ipaddr=...&id=.... Each value goes through encodeParameter under its
        // SalesForceParameter name.
        String url =
                HopsProperties.getSalesForceLicenseUrl() +
                "?" + encodeParameter(SalesForceParameter.email.name(), this.registeredEmail) +
                "&" + encodeParameter(SalesForceParameter.ipaddr.name(), this.ipAddress) +
                "&" + encodeParameter(SalesForceParameter.id.name(), this.installId);
        LOGGER.debug(String.format("URL [%s]", url));
        return url;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getAcceptType() {
        // HttpService copies this into the accept header and getContentType into Content-type.
        return "text/plain";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }
}
