/*
 * Holds license state: expiry and support dates, remaining-day counts, type, node limit and
 * consumption, and a numeric status with its display text. The no-argument constructor starts in
 * VALID status with a message looked up by key, while the full constructor takes every value from
 * the caller. refreshRemainingDays recomputes both day counts from the stored dates against the
 * current time. clone builds on the no-argument constructor and gives the copy its own expiration
 * Date object.
 */
package com.intel.console.server.bean.license;

import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

public class LicenseInfo implements Cloneable {
    /**
     * Pattern used by both date-string getters, and also the object they lock on.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The no-argument constructor stores a constant's ordinal in status, so reordering or
     * inserting constants changes what a given int means.
     */
    public enum LicenseStatus {
        VALID,
        MISSING,
        EXPIRED,
        REQUESTID_MISMATCH,
        NODE_LIMIT_EXCEED,
        EXPIRED_BUT_EXEMPT,
    }

    private Date expirationDate;

    private Date supportExpirationDate;

    private int gracePeriodRemainingDays;

    private String requestId;

    private int feature;

    private int licenseRemainingDays;

    private int supportRemainingDays;

    private String licenseTypeString;

    private String productName;

    private String version;

    /**
     * Holds a LicenseStatus ordinal when set by the no-argument constructor; the other constructor
     * and setStatus accept any int.
     */
    private int status;

    private String statusString;

    private int licenseType;

    private int nodeLimit;

    private int consumedCount;

    public String getLicenseTypeString() {
        return licenseTypeString;
    }

    /**
     * Returns an empty string when no expiration date is set; otherwise formats it in the JVM
     * default time zone with a new SimpleDateFormat, for example 2030-01-31.
     */
    public String getExpirationDateString() {
        if (expirationDate == null) {
            return "";
        }

        // Locks on the pattern constant, so calls to both date-string getters run one at a time.
        synchronized (DATE_FORMAT) {
            return new SimpleDateFormat(DATE_FORMAT).format(expirationDate);
        }
    }

    /**
     * Works like getExpirationDateString but reads the support date; an unset date gives an empty
     * string.
     */
    public String getSupportExpirationDateString() {
        if (supportExpirationDate == null) {
            return "";
        }

        synchronized (DATE_FORMAT) {
            return new SimpleDateFormat(DATE_FORMAT).format(supportExpirationDate);
        }
    }

    public void setLicenseTypeString(final String licenseTypeString) {
        this.licenseTypeString = licenseTypeString;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(final String statusString) {
        this.statusString = statusString;
    }

    public void setLicenseType(final int licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Initialization.
     */
    public LicenseInfo() {
        // Defaults to VALID, so a newly built object reports a valid license until its status is
        // changed.
        status = LicenseStatus.VALID.ordinal();
        statusString = ConsoleResource.getMessage("license_status_" + LicenseStatus.VALID.name().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Unlike the no-argument constructor, this one looks up no message, so status and statusString
     * come from the caller and are not checked against each other. supportRemainingDays stays 0
     * until its setter or refreshRemainingDays runs.
     */
    public LicenseInfo(final Date expirationDate, final int gracePeriodRemainingDays, final String requestId,
                       final int licenseRemainingDays, final int licenseType, final String licenseTypeString, final String productName,
                       final String productVersion, final int status, final String statusString, final int nodeLimit,
                       final int feature, final int consumed, final Date supportExpirationDate) {
        this.expirationDate = expirationDate;
        this.gracePeriodRemainingDays = gracePeriodRemainingDays;
        this.requestId = requestId;
        this.licenseRemainingDays = licenseRemainingDays;
        this.licenseType = licenseType;
        this.licenseTypeString = licenseTypeString;
        this.productName = productName;
        this.status = status;
        this.statusString = statusString;
        this.nodeLimit = nodeLimit;
        this.setFeature(feature);
        this.consumedCount = consumed;
        this.supportExpirationDate = supportExpirationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getGracePeriodRemainingDays() {
        return gracePeriodRemainingDays;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getLicenseRemainingDays() {
        return licenseRemainingDays;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public String getProductName() {
        return productName;
    }

    public int getStatus() {
        return status;
    }

    public void setExpirationDate(final Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setGracePeriodRemainingDays(final int gracePeriodRemainingDays) {
        this.gracePeriodRemainingDays = gracePeriodRemainingDays;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public void setLicenseRemainingDays(final int licenseRemainingDays) {
        this.licenseRemainingDays = licenseRemainingDays;
    }

    public void setProductName(final String productName) {
        this.productName = productName;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public int getNodeLimit() {
        return nodeLimit;
    }

    public void setNodeLimit(final int nodeLimit) {
        this.nodeLimit = nodeLimit;
    }

    @Override
    public String toString() {
        // Leaves out the support date, the support days, feature, consumed count and version.
        return "LicenseInfo [expirationDate=" + expirationDate + ", gracePeriodRemainingDays="
               + gracePeriodRemainingDays + ", requestId=" + requestId + ", licenseRemainingDays="
               + licenseRemainingDays + ", licenseTypeString=" + licenseTypeString + ", productName="
               + productName + ", status=" + status + ", statusString=" + statusString + ", licenseType="
               + licenseType + ", nodeLimit=" + nodeLimit + "]";
    }

    @Override
    public LicenseInfo clone() {
        // The no-argument constructor runs the status message lookup; status and statusString are
        // overwritten below.
        LicenseInfo newLicenseInfo = new LicenseInfo();
        if (expirationDate != null) {
            // Copies by millisecond time, so changing the clone's expiration Date does not affect
            // this object.
            newLicenseInfo.expirationDate = new Date(expirationDate.getTime());
        }
        newLicenseInfo.gracePeriodRemainingDays = gracePeriodRemainingDays;
        newLicenseInfo.requestId = requestId;
        newLicenseInfo.licenseRemainingDays = licenseRemainingDays;
        newLicenseInfo.licenseType = licenseType;
        newLicenseInfo.productName = productName;
        newLicenseInfo.status = status;
        newLicenseInfo.statusString = statusString;
        newLicenseInfo.licenseTypeString = licenseTypeString;
        newLicenseInfo.nodeLimit = nodeLimit;
        newLicenseInfo.feature = feature;
        newLicenseInfo.supportExpirationDate = supportExpirationDate;
        newLicenseInfo.supportRemainingDays = supportRemainingDays;
        return newLicenseInfo;
    }

    /**
     * Counts whole days from now to each stored date in the JVM default zone. DAYS.between
     * truncates toward zero, so a date 36 hours ahead gives 1 and one 36 hours past gives -1. A
     * date 23 hours ahead gives 0, the same as an unset date.
     */
    public void refreshRemainingDays() {
        // Reads the clock once, so both counts are measured from the same moment.
        final LocalDateTime now = LocalDateTime.now();
        if (expirationDate != null) {
            LocalDateTime exp = LocalDateTime.ofInstant(expirationDate.toInstant(), ZoneId.systemDefault());
            licenseRemainingDays = (int) ChronoUnit.DAYS.between(now, exp);
        }
        else {
            licenseRemainingDays = 0;
        }
        if (supportExpirationDate != null) {
            LocalDateTime exp = LocalDateTime.ofInstant(supportExpirationDate.toInstant(), ZoneId.systemDefault());
            supportRemainingDays = (int) ChronoUnit.DAYS.between(now, exp);
        }
        else {
            supportRemainingDays = 0;
        }
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(final int feature) {
        this.feature = feature;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public int getConsumedCount() {
        return consumedCount;
    }

    public void setConsumedCount(final int consumedCount) {
        this.consumedCount = consumedCount;
    }

    public Date getSupportExpirationDate() {
        return supportExpirationDate;
    }

    public void setSupportExpirationDate(final Date supportExpirationDate) {
        this.supportExpirationDate = supportExpirationDate;
    }

    public int getSupportRemainingDays() {
        return supportRemainingDays;
    }

    public void setSupportRemainingDays(final int supportRemainingDays) {
        this.supportRemainingDays = supportRemainingDays;
    }
}
