package com.telsalix.hops.api.http.salesforce;

import com.telsalix.hops.api.http.HttpService;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Class which calls out to SalesForce and gets the customer's license
 */
public abstract class SalesForce {

    /**
     * Gets the customers license information using a call to SalesForce. The API returns a JSON string.
     *
     * @param email       the customer's registered email
     * @param ipAddress   the customer's IP address
     * @param id          the installation id
     * @return JSON string from SalesForce
     * @throws SalesForceException if a parameter is blank or the request fails
     */
    public static String getLicense(String email, String ipAddress, String id) throws SalesForceException {
        try {
            Validate.isTrue(!StringUtils.isBlank(email) && !StringUtils.isBlank(ipAddress) && !StringUtils.isBlank(id),
                    "Email [%s], IP address [%s], or id [%s] cannot be blank", email, ipAddress, id);
            return HttpService.send(new GetLicense(email, ipAddress, id), new GetLicenseResponseBuilder());
        } catch (IOException ioe) {
            throw new SalesForceException(500, "{\"errors\":[{\"code\":\"500\",\"message\":\"" + ioe.toString() + "\"}]}");
        } catch (IllegalArgumentException e) {
            throw new SalesForceException(e);
        }
    }

}
