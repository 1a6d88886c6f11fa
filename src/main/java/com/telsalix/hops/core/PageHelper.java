/*
 * Static helpers that fill the page-template models used by the controllers.
 * setCommonModelAttributes merges into one map the license values from P4DInfo, the configuration
 * properties, HopsProperties, the tracking flag, the page name and the time zone offsets. Later
 * putAll calls overwrite any keys already present. setExceptionMessage copies the message of an
 * exception stored in the session.
 */
package com.telsalix.hops.core;

import com.google.gson.Gson;
import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.license.LicenseException;
import com.telsalix.hops.properties.HopsProperties;
import com.telsalix.hops.track.Tracking;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import spark.Request;

public class PageHelper {

    public static final String LICENSE = "license";
    public static final String LAST_EXCEPTION = "exception";

    /**
     * Offsets are milliseconds from UTC at the current instant, so they include daylight saving,
     * e.g. London gives 0 in winter and 3600000 in summer.
     */
    public static Map<String, Integer> getOffsets() {
        long timeNow = System.currentTimeMillis();
        Map<String, Integer> offsets = new HashMap<>();
        offsets.put("us_ca", TimeZone.getTimeZone("US/Pacific").getOffset(timeNow));
        offsets.put("us_mn", TimeZone.getTimeZone("US/Central").getOffset(timeNow));
        offsets.put("uk", TimeZone.getTimeZone("Europe/London").getOffset(timeNow));
        offsets.put("au", TimeZone.getTimeZone("Australia/Sydney").getOffset(timeNow));
        return offsets;
    }

    /**
     * Sets the message element, message.exception, if an exception attribute exists in the request session attribute.
     */
    public static void setExceptionMessage(Map<String, String> messages, Request request) {
        try {
            // session(true) creates a session if there is none; a missing attribute or one that is
            // not an Exception is caught, and messages is left unchanged.
            messages.put("message.exception", ((Exception) request.session(true).attribute(LAST_EXCEPTION)).getMessage());
        } catch (ClassCastException | NullPointerException e) {

        }
    }

    /**
     * Common page model attributes: license info, configuration, properties, tracking, page name and offsets.
     *
     * @throws LicenseException
     */
    public static void setCommonModelAttributes(Map<String, Object> model, Request req) throws LicenseException {
        // The license comes from the request attribute, so the license command is not run here; if
        // it is null, toMap throws.
        model.putAll(
                new P4DInfo(req.attribute(LICENSE)).toMap()
        );
        model.putAll(
                HopsRoutable.getHopsConfiguration().getProperties().
                        entrySet().stream().collect(
                                Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()))
        );
        model.putAll(
                HopsProperties.toMap()
        );
        model.put("tracking", Tracking.enabled());
        // Every slash is removed, e.g. "/expired/" gives "expired" and "/errors/404/" gives
        // "errors404".
        model.put("page", req.pathInfo().replaceAll("/", ""));
        // Offsets are stored as a JSON string for the template.
        model.put("offsets", new Gson().toJson(getOffsets()));
    }
}
