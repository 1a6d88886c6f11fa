/*
 * Holds one parsed server license: counts, hard and soft limits for users, clients, files and
 * repos, expiry dates, customer text and an invalid-license message. The setters are
 * package-private, so only code in this package fills an instance, and other code reads it through
 * public getters. The license type starts as FREE and two setters rewrite it: setCustomer derives
 * it from a bracketed tag in the customer text, and checkLicenseExpiry forces EXPIRED. Because
 * setCustomer overwrites the type, checkLicenseExpiry must run after it for an expired license to
 * stay EXPIRED.
 */
package com.telsalix.hops.license;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores all information related to the users Helix license file.
 */
public class License {

    /** The logger */
    private static final Logger LOGGER = LogManager.getLogger(License.class);

    private LicenseType licenseType = LicenseType.FREE;
    /**
     * LicenseManager reads this to decide whether an upload must pass the type check against the
     * existing license.
     */
    private boolean isLicensed;
    private Integer userCount;
    private Integer userLimit;
    private Integer userSoftLimit;
    private Integer clientCount;
    private Integer clientLimit;
    private Integer clientSoftLimit;
    private Integer fileCount;
    private Integer fileLimit;
    private Integer fileSoftLimit;
    private Date licenseExpiry;
    private Date supportExpiry;
    /**
     * In checkLicenseExpiry, a null value leaves the type as it is, while zero or a negative count
     * marks the license expired.
     */
    private Integer licenseSecondsRemaining;
    private String customer;
    private String ipAddress;
    /**
     * LicenseManager treats a non-null value as the sign that the server rejected the license it
     * was given.
     */
    private String licenseInvalid;
    private Integer repoLimit;
    private Integer repoCount;
    private Integer repoSoftLimit;

    License() {
	// NOOP
    }

    void setClientSoftLimit(Integer clientSoftLimit) {
	this.clientSoftLimit = clientSoftLimit;
    }

    public Integer getClientSoftLimit() {
	return clientSoftLimit;
    }

    void setUserSoftLimit(Integer userSoftLimit) {
	this.userSoftLimit = userSoftLimit;
    }

    public Integer getUserSoftLimit() {
	return userSoftLimit;
    }

    void setSupportExpiry(Date supportExpiry) {
	this.supportExpiry = supportExpiry;
    }

    public Date getSupportExpiry() {
	return supportExpiry;
    }

    void setLicensed(boolean isLicensed) {
	this.isLicensed = isLicensed;
    }

    void setUserCount(Integer userCount) {
	this.userCount = userCount;
    }

    void setUserLimit(Integer userLimit) {
	this.userLimit = userLimit;
    }

    void setClientCount(Integer clientCount) {
	this.clientCount = clientCount;
    }

    void setClientLimit(Integer clientLimit) {
	this.clientLimit = clientLimit;
    }

    void setFileCount(Integer fileCount) {
	this.fileCount = fileCount;
    }

    void setFileLimit(Integer fileLimit) {
	this.fileLimit = fileLimit;
    }

    void setFileSoftLimit(Integer fileSoftLimit) {
	this.fileSoftLimit = fileSoftLimit;
    }

    void setLicenseExpiry(Date licenseExpiry) {
	this.licenseExpiry = licenseExpiry;
    }

    void setLicenseSecondsRemaining(Integer licenseSecondsRemaining) {
	this.licenseSecondsRemaining = licenseSecondsRemaining;
    }

    void setRepoCount(Integer repoCount) {
	this.repoCount = repoCount;
    }

    void setRepoLimit(Integer repoLimit) {
	this.repoLimit = repoLimit;
    }

    void setRepoSoftLimit(Integer repoSoftLimit) {
	this.repoSoftLimit = repoSoftLimit;
    }

    public boolean isLicensed() {
	return isLicensed;
    }

    public Integer getUserCount() {
	return userCount;
    }

    public Integer getUserLimit() {
	return userLimit;
    }

    public Integer getClientCount() {
	return clientCount;
    }

    public Integer getClientLimit() {
	return clientLimit;
    }

    public Integer getFileCount() {
	return fileCount;
    }

    public Integer getFileLimit() {
	return fileLimit;
    }

    public Integer getFileSoftLimit() {
	return fileSoftLimit;
    }

    public Date getLicenseExpiry() {
	return licenseExpiry;
    }

    public Integer getLicenseSecondsRemaining() {
	return licenseSecondsRemaining;
    }

    public LicenseType getLicenseType() {
	return licenseType;
    }

    public Integer getRepoCount() {
	return repoCount;
    }

    public Integer getRepoLimit() {
	return repoLimit;
    }

    public Integer getRepoSoftLimit() {
	return repoSoftLimit;
    }

    void setLicenseType(LicenseType licenseType) {
	this.licenseType = licenseType;
    }

    /**
     * A count of 0 or -30 switches the type to EXPIRED. A null count or a positive count keeps the
     * current type.
     */
    void checkLicenseExpiry() {
	Integer seconds = getLicenseSecondsRemaining();
	if (seconds != null && seconds.intValue() <= 0) {
	    LOGGER.debug("License expired - change the type to expired.");
	    setLicenseType(LicenseType.EXPIRED);
	}
    }

    public String getCustomer() {
	return customer;
    }

    /**
     * The tag inside the last brackets, upper-cased, must name a LicenseType constant. Text whose
     * tag matches no constant falls back to PRODUCTION, and so does text without brackets. A null
     * customer makes getTypeField throw a NullPointerException, which this catch does not handle.
     */
    void setCustomer(String customer) {
	this.customer = customer;
	try {
	    setLicenseType(LicenseType.valueOf(getTypeField(customer)));
	} catch (IllegalArgumentException e) {
	    LOGGER.info(String.format("Could not determine the license type from customer field [%s]. Setting to [%s]",
		    customer, LicenseType.PRODUCTION));
	    setLicenseType(LicenseType.PRODUCTION);
	}
    }

    public String getIpAddress() {
	return ipAddress;
    }

    void setIpAddress(String ipAddress) {
	this.ipAddress = ipAddress;
    }

    public String getLicenseInvalid() {
	return licenseInvalid;
    }

    void setLicenseInvalid(String licenseInvalid) {
	this.licenseInvalid = licenseInvalid;
    }

    @Override
    public String toString() {
	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Drops everything up to the last '[' that follows a non-bracket character, then everything
     * from the next ']' on, then upper-cases the rest. For "abc [starter]" this gives "starter]",
     * then "starter", then "STARTER".
     */
    private String getTypeField(String line) {
	return line.replaceFirst(".*[^\\[]\\[", "").replaceAll("\\].*$", "").toUpperCase();
    }

}
