/*
 * Wraps a license object and turns its fields into a flat map of strings for the page templates.
 * The license is either passed in or fetched by running the license info command. toMap reads each
 * license field, puts an empty string in place of any null, adds the external SSL address from
 * getExternalIpAddress, and derives whole days remaining from the seconds remaining. The single
 * license field is set at construction and only read afterwards.
 */
package com.telsalix.hops.core;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.license.License;
import com.telsalix.hops.license.LicenseException;
import com.telsalix.hops.license.LicenseInfoCommand;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P4DInfo {

    private static final Logger LOGGER = LogManager.getLogger(P4DInfo.class);

    /**
     * toMap reads this without a null check, so it must be non-null before toMap is called.
     */
    private License license;

    /**
     * Convenience constructor for when the license object is already available
     *
     * @param license object to use
     */
    public P4DInfo(final License license) {
        this.license = license;
    }

    /**
     * Constructor runs the license command and populates the object
     */
    public P4DInfo() throws LicenseException {
        // The command runs during construction, so if it throws LicenseException no object is
        // created.
        license = new LicenseInfoCommand().runLicenseInfo();
    }

    /**
     * Identify the IP address for connecting to Helix core via SSL.
     *
     * @return the address as ssl:ip:port, falling back to 127.0.0.1
     */
    public String getExternalIpAddress() {
        String p4SslPort = HopsRoutable.getHopsConfiguration().getP4BrokerPort();
        // Only the text after the last colon is kept as the port, e.g. "ssl:myhost:1234" gives
        // "1234"; a value with no colon is used whole.
        String[] parts = p4SslPort.split(":");
        p4SslPort = parts[parts.length - 1];
        String ipAddress = "";
        try {
            ipAddress = IpAddress.getIPAddress();
        } catch (SocketException e) {
            // If the host address lookup throws SocketException, the default address is used so a
            // string is still returned.
            ipAddress = IpAddress.DEFAULT_IP;
        }
        LOGGER.debug("External IP address [{}]", "ssl:" + ipAddress + ":" + p4SslPort);
        return "ssl:" + ipAddress + ":" + p4SslPort;
    }

    public License getLicense() {
        return this.license;
    }

    /**
     * Export license object to a map to store as the model attributes for the page templates.
     *
     * @return map of license values as strings
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        // Each nullable field is stored as "" when null, so templates always find every key with a
        // string value.
        map.put("p4d_is_licensed", Boolean.toString(license.isLicensed()));
        map.put("p4d_user_limit", license.getUserLimit() == null ? "" : license.getUserLimit().toString());
        map.put("p4d_user_soft_limit", license.getUserSoftLimit() == null ? "" : license.getUserSoftLimit().toString());
        map.put("p4d_user_count", license.getUserCount() == null ? "" : license.getUserCount().toString());
        map.put("p4d_client_count", license.getClientCount() == null ? "" : license.getClientCount().toString());
        map.put("p4d_client_limit", license.getClientLimit() == null ? "" : license.getClientLimit().toString());
        map.put("p4d_client_soft_limit", license.getClientSoftLimit() == null ? "" : license.getClientSoftLimit().toString());
        map.put("p4d_file_limit", license.getFileLimit() == null ? "" : license.getFileLimit().toString());
        map.put("p4d_file_soft_limit", license.getFileSoftLimit() == null ? "" : license.getFileSoftLimit().toString());
        map.put("p4d_file_count", license.getFileCount() == null ? "" : license.getFileCount().toString());
        map.put("p4d_license_expiry", license.getLicenseExpiry() == null ? "" : license.getLicenseExpiry());
        map.put("p4d_support_expiry", license.getSupportExpiry() == null ? "" : license.getSupportExpiry());
        map.put("p4d_seconds_remaining", license.getLicenseSecondsRemaining() == null ? "" : license.getLicenseSecondsRemaining().toString());
        map.put("p4d_customer", license.getCustomer() == null ? "" : license.getCustomer());
        map.put("p4d_ip_address", license.getIpAddress() == null ? "" : license.getIpAddress());
        map.put("p4d_invalid", license.getLicenseInvalid() == null ? "" : license.getLicenseInvalid());
        map.put("p4d_external_ip", getExternalIpAddress());
        // The license type has no null guard, so it must be set on the license.
        map.put("p4d_license_type", license.getLicenseType().name());

        // Seconds and days are written from one value so the two keys agree, and this replaces the
        // seconds entry written above with the same string.
        Integer seconds = license.getLicenseSecondsRemaining();

        if (seconds == null) {
            map.put("p4d_seconds_remaining", "");
            map.put("p4d_days_remaining", "");
        } else {
            map.put("p4d_seconds_remaining", seconds.toString());
            // Days are truncated to whole days, e.g. 90000 seconds gives 1 day because a day is
            // 86400 seconds.
            map.put("p4d_days_remaining", Long.toString(TimeUnit.SECONDS.toDays(seconds)));
        }

        return map;
    }
}
