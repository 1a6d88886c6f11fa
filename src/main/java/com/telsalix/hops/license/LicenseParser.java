/*
 * Turns license text into a License object in two ways: parseLicense reads a license file line by
 * line and recognises five prefixed keys, while parseLicenseInfo reads space-separated output
 * lines whose field names match LicenseMapping constants. Both paths pick a converter by the
 * mapping's first parameter type (Integer, boolean, Date, or otherwise the raw string) and end in
 * setInfoValue, which calls the named License setter by reflection. parseLicense then marks the
 * result licensed, while parseLicenseInfo runs the License expiry check unless the type is
 * STARTER.
 */
package com.telsalix.hops.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility classes to parse license file or p4 license -o output.
 */
public abstract class LicenseParser {

    private static final Logger LOGGER = LogManager.getLogger(LicenseParser.class);

    /**
     * Key prefixes must start a line exactly, so leading spaces or different case stop a match,
     * and unmatched lines are ignored.
     */
    private static final String LICENSE_EXPIRES = "License-Expires:";
    private static final String SUPPORT_EXPIRES = "Support-Expires:";
    private static final String CUSTOMER = "Customer:";
    private static final String IP_ADDRESS = "IPaddress:";
    private static final String USERS = "Users:";

    /**
     * Parser for the license file.  This will read the license file and parse/set the appropriate license values.
     */
    public static License parseLicense(final String licenseFile) throws LicenseException {
        final License license = new License();
        try (final BufferedReader br = new BufferedReader(new StringReader(licenseFile)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Anything after '#' or '//' is cut before the prefix test, so a commented-out key
                // yields no match and a value containing either marker is truncated.
                line = StringUtils.substringBefore(line, "#");
                line = StringUtils.substringBefore(line, "//");
                String value = "";
                LicenseMapping lim = null;
                if (line.startsWith(LICENSE_EXPIRES))
                {
                    lim = LicenseMapping.licenseExpires;
                    // Numeric, address and date values lose all whitespace, so 'Users: 1 000'
                    // yields '1000'; Customer below is only trimmed, keeping inner spaces.
                    value = StringUtils.substringAfter(line, LICENSE_EXPIRES).replaceAll("\\s+","");
                }
                else if (line.startsWith(SUPPORT_EXPIRES))
                {
                    lim = LicenseMapping.supportExpires;
                    value = StringUtils.substringAfter(line, SUPPORT_EXPIRES).replaceAll("\\s+","");
                }
                else if (line.startsWith(CUSTOMER))
                {
                    lim = LicenseMapping.customer;
                    value = StringUtils.substringAfter(line, CUSTOMER).trim();
                }
                else if (line.startsWith(IP_ADDRESS))
                {
                    lim = LicenseMapping.ipAddress;
                    value = StringUtils.substringAfter(line, IP_ADDRESS).replaceAll("\\s+","");
                }
                else if (line.startsWith(USERS))
                {
                    lim = LicenseMapping.userLimit;
                    value = StringUtils.substringAfter(line, USERS).replaceAll("\\s+","");
                }
                if (lim != null)
                {
                    // Only the first parameter type picks the converter; a non-numeric Users or
                    // expiry value throws NumberFormatException out of this method, since only
                    // IOException is caught.
                    if (lim.parameterTypes[0].equals(Integer.class)) {
                        handleInteger(license, lim, value);
                    } else if (lim.parameterTypes[0].equals(boolean.class)) {
                        handleBoolean(license, lim, value);
                    } else if (lim.parameterTypes[0].equals(Date.class)) {
                        handleDate(license, lim, value);
                    } else {
                        setInfoValue(license, lim, value);
                    }
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new LicenseException(LicenseException.Reason.UNEXPECTED_ERROR, e);
        }
        // Set after the loop, so even text with no recognised keys returns a licensed License.
        license.setLicensed(true);
        return license;
    }
    
    /**
     * Parser for the license info.  p4 license -o output.  This will read the command output and parse/set the appropriate license values.
     */
    public static License parseLicenseInfo(final List<String> licenseInfoOutput) throws LicenseException {
        final License info = new License();
        for (final String item : licenseInfoOutput)
        {
            // The first token of each pair is skipped and the second names the field, so an item
            // needs at least two tokens.
            StringTokenizer st = new StringTokenizer(item, " ");
            while (st.hasMoreTokens())
            {
                st.nextToken();
                final String field = st.nextToken();
                try {
                    // valueOf needs an exact constant name, so output field names must equal the
                    // enum names, case included.
                    final LicenseMapping lim = LicenseMapping.valueOf(field);
                    if (lim.parameterTypes[0].equals(Integer.class)) {
                        // Integer, boolean and Date fields consume one value token and the loop
                        // goes on, treating what follows as another skipped token and field name;
                        // string fields join every remaining token with single spaces and end the
                        // item.
                        handleInteger(info, lim,st.nextToken().trim());
                    } else if (lim.parameterTypes[0].equals(boolean.class)) {
                        handleBoolean(info, lim,st.nextToken().trim());
                    } else if (lim.parameterTypes[0].equals(Date.class)) {
                        handleDate(info, lim,st.nextToken().trim());
                    } else {
                        String value = st.nextToken();
                        while (st.hasMoreTokens()) {
                            value += " " + st.nextToken();
                        }
                        setInfoValue(info, lim, value);
                    }
                } catch (IllegalArgumentException e) {
                    // cannot find value in enum, don't process any more
                    final String message = "Failed to find mapping for " + field;
                    // NumberFormatException extends IllegalArgumentException, so a bad numeric or
                    // date value also lands here; break drops the rest of this item, but later
                    // items are still read.
                    LOGGER.warn(message, e);
                    // just swallow exception, not fatal
                    break;
                }
            }
        }
        // Part of the license info output - bypass check if this is a starter license
        if (LicenseType.STARTER.equals(info.getLicenseType()))
        {
            LOGGER.debug("Not checking expiry for a {} license", LicenseType.STARTER.name());
        }
        else
        {
            LOGGER.debug("Checking for license expiry");
            info.checkLicenseExpiry();
        }
        return info;
    }

    /**
     * Constant names are the field names parseLicenseInfo accepts; each holds the License setter
     * name and its exact parameter type, which setInfoValue uses for lookup.
     */
    private enum LicenseMapping
    {
        isLicensed("setLicensed", boolean.class),
        userLimit("setUserLimit", Integer.class),
        userSoftLimit("setUserSoftLimit", Integer.class),
        userCount("setUserCount", Integer.class),
        clientCount("setClientCount", Integer.class),
        clientLimit("setClientLimit", Integer.class),
        clientSoftLimit("setClientSoftLimit", Integer.class),
        fileLimit("setFileLimit", Integer.class),
        fileSoftLimit("setFileSoftLimit", Integer.class),
        fileCount("setFileCount", Integer.class),
        licenseExpires("setLicenseExpiry", Date.class),
        licenseTimeRemaining("setLicenseSecondsRemaining", Integer.class),
        supportExpires("setSupportExpiry", Date.class),
        customer("setCustomer", String.class),
        ipAddress("setIpAddress", String.class),
        licenseInvalid("setLicenseInvalid", String.class),
        repoLimit("setRepoLimit", Integer.class),
        repoSoftLimit("setRepoSoftLimit", Integer.class),
        repoCount("setRepoCount", Integer.class);

        LicenseMapping(final String methodName, final Class<?> ... parameterTypes)
        {
            this.methodName = methodName;
            this.parameterTypes = parameterTypes;
        }
        private String methodName;
        private Class<?>[] parameterTypes;
    }

    private static void setInfoValue(final License license, final LicenseMapping lim, final Object value) throws LicenseException
    {

        try {
            LOGGER.debug("Try to set value [" + value + "] on [" + lim + "]");
            // getDeclaredMethod needs an exact match, so the setter must be declared on License
            // itself with precisely the listed type (Integer rather than int, primitive boolean);
            // reflection unboxes the Boolean passed for it. Any failure becomes LicenseException
            // UNEXPECTED_ERROR.
            License.class.getDeclaredMethod(lim.methodName, lim.parameterTypes).invoke(license, value);
        } catch (Exception e) {
            LOGGER.error("Failed to translate command field.", e);
            throw new LicenseException(LicenseException.Reason.UNEXPECTED_ERROR, e);
        }
    }

    private static void handleDate(final License license, final LicenseMapping lim, final String value) throws LicenseException
    {
        // The value is epoch seconds read as a long; the UTC conversion keeps the same instant, so
        // '60' gives a Date one minute after the epoch.
        setInfoValue(license, lim, Date.from(ZonedDateTime.ofInstant(Instant.ofEpochSecond(Long.valueOf(value)), ZoneOffset.UTC).toInstant()));
    }

    private static void handleBoolean(final License license, final LicenseMapping lim, final String value) throws LicenseException
    {
        boolean boolVal = false;
        // Only the exact lowercase 'yes' is true; 'Yes', 'true' or an empty value give false.
        if (value.equals("yes")) {
            boolVal = true;
        }
        setInfoValue(license, lim, boolVal);
    }

    private static void handleInteger(final License license, final LicenseMapping lim, final String value) throws LicenseException
    {
        // 'unlimited' maps to -1; anything else must parse as an int, so '500' gives 500 and an
        // empty value throws NumberFormatException.
        Integer intValue = -1;
        if (!value.equals("unlimited")) {
            intValue = Integer.valueOf(value);
        }
        setInfoValue(license, lim, intValue);
    }
}
