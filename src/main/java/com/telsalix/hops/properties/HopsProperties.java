package com.telsalix.hops.properties;

import com.telsalix.hops.core.HopsApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the web app itself, read from system properties named "webapp.<name>" at each call,
 * each with a default. The URL defaults point at this machine.
 */
public abstract class HopsProperties
{
    private static final String PREFIX = "webapp.";

    private static String get(String name, String defaultValue)
    {
        return System.getProperty(PREFIX + name, defaultValue);
    }

    /**
     * The install directory, holding etc/, bin/, logs/ and licenses/.
     */
    public static String getInstallDir()
    {
        return get("installdir", System.getProperty("user.dir"));
    }

    public static int getListenPort()
    {
        return Integer.parseInt(get("port", "8080"));
    }

    public static String getListenAddr()
    {
        return get("addr", "0.0.0.0");
    }

    /**
     * Classpath folder of the static files.
     */
    public static String getStaticFilesLocation()
    {
        return get("static", "/public");
    }

    public static boolean getDebugRoutes()
    {
        return Boolean.parseBoolean(get("debugroutes", "false"));
    }

    /**
     * Format with one %s: the service name.
     */
    public static String getLicenseInfoCommand()
    {
        return get("licenseinfo", "p4dctl license-info %s");
    }

    /**
     * Format with two %s: the action and the service name.
     */
    public static String getP4dctlCommand()
    {
        return get("p4dctl", "p4dctl %s %s");
    }

    /**
     * Days an existing license must have been expired before another trial may be installed.
     */
    public static int getAllowedLicenseAgeDays()
    {
        return Integer.parseInt(get("licenseage", "90"));
    }

    public static String getSalesForceLicenseUrl()
    {
        return get("salesforce.url", "http://localhost:8090/license");
    }

    public static String getUdcUpdateUrl()
    {
        return get("udc.url", "http://localhost:8090/udc");
    }

    public static boolean areUdcCallsThreaded()
    {
        return Boolean.parseBoolean(get("udc.threaded", "true"));
    }

    /**
     * The values the pages show; they win over the configuration's keys of the same name.
     */
    public static Map<String, String> toMap()
    {
        Map<String, String> map = new HashMap<>();
        map.put("WEBAPP_PORT", Integer.toString(getListenPort()));
        map.put("WEBAPP_ADDR", getListenAddr());
        map.put("hops_version", HopsApplication.getVersion());
        return map;
    }
}
