package com.intel.console.server.license;

import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.bean.license.LicenseInfo.LicenseStatus;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Keeps the installed license (stored in T_License) and the number of devices that consume it.
 * With no license stored the status is MISSING; an uploaded license is installed only after
 * LicenseUtility.validateLicense accepts it.
 */
public class LicenseManager {

    /**
     * The installed license as parsed, or null when none is installed.
     */
    private static LicenseInfo installedLicense = null;
    /**
     * Devices consuming the license, recounted from the hierarchy on init, install and refresh.
     */
    private static int licensedDeviceCount = 0;
    /**
     * This host's request id, read once and kept; close does not reset it.
     */
    private static String hostRequestId = null;

    /**
     * Loads the stored license and counts the devices that consume it.
     */
    public static synchronized void init() throws ConsoleDbException, SQLException, IOException {
        Connection conn = ConnectionProvider.getConnection();
        try {
            installedLicense = LicenseUtility.loadLicenseFromDatabase(conn);
        } finally {
            ConnectionProvider.close(conn);
        }
        licensedDeviceCount = LicenseUtility.getDeviceInHierarchyCount();
        AppLogger.info("License status: " + getStatus().name() + ", licensed devices: " + licensedDeviceCount);
    }

    public static synchronized void close() {
        installedLicense = null;
        licensedDeviceCount = 0;
    }

    /**
     * @return a copy of the installed license with its current status, or a license of status
     *         MISSING (holding this host's request id) when none is installed; never null
     */
    public static synchronized LicenseInfo getInstalledLicenseInfo() {
        // Status comes from the installed license and the current count, with the same checks as
        // addLicensedDevice.
        LicenseStatus status = getStatus();
        LicenseInfo info;
        if (installedLicense == null) {
            info = new LicenseInfo();
            info.setRequestId(getHostRequestId());
            // A missing license carries type -1 and empty texts rather than nulls.
            info.setLicenseType(-1);
            info.setLicenseTypeString("");
            info.setProductName("");
        } else {
            info = installedLicense.clone();
        }
        info.setStatus(status.ordinal());
        info.setStatusString(getStatusString(status));
        info.setConsumedCount(licensedDeviceCount);
        info.refreshRemainingDays();
        return info;
    }

    /**
     * Validates the uploaded license, stores it in place of any installed one and makes it the
     * installed license.
     */
    public static void installLicense(InputStream is) throws ConsoleInvalidLicenseException, ConsoleDbException,
            IOException {
        byte[] licenseBytes;
        try {
            // The stream is read and closed before validation, whether or not reading succeeds.
            licenseBytes = LicenseUtility.getLicenseBytes(is);
        } finally {
            is.close();
        }
        // Validation runs outside the lock; a rejected license throws here and leaves both the
        // installed and the stored license as they were.
        LicenseInfo info = LicenseUtility.validateLicense(licenseBytes);

        // Save, replace and recount under one lock, so addLicensedDevice never sees the new
        // license with the old count.
        synchronized (LicenseManager.class) {
            Connection conn = ConnectionProvider.getConnection();
            try {
                LicenseUtility.saveLicenseToDatabase(licenseBytes, conn);
            } catch (SQLException e) {
                throw new ConsoleDbException("Failed to save the license: " + e.getMessage(), e,
                        ConsoleErrorCode.ERR_LIC_SQL_SAVE);
            } finally {
                ConnectionProvider.close(conn);
            }
            // Replaced only after the save succeeds; a failed save keeps the earlier license in
            // memory.
            installedLicense = info;
            licensedDeviceCount = LicenseUtility.getDeviceInHierarchyCount();
            AppLogger.info("License installed, status: " + getStatus().name());
        }
    }

    /**
     * Takes count more devices under the license.
     *
     * @throws ConsoleInvalidLicenseException when no license is installed, it has expired, it
     *         was issued for another host, or the devices would exceed its node limit
     */
    public static synchronized void addLicensedDevice(int count) throws ConsoleInvalidLicenseException {
        // Same order of checks as getStatus, so the error raised names the status a user sees.
        if (installedLicense == null) {
            throw new ConsoleInvalidLicenseException(getStatusString(LicenseStatus.MISSING),
                    ConsoleErrorCode.ERR_LIC_NOT_INSTALLED);
        }
        LicenseUtility.checkExpiryTime(installedLicense.getExpirationDate().getTime());
        if (isRequestIdMismatch()) {
            throw new ConsoleInvalidLicenseException(getStatusString(LicenseStatus.REQUESTID_MISMATCH),
                    ConsoleErrorCode.ERR_LIC_CHECK_FAILURE);
        }
        // Checked against the total after adding; a rejected call leaves the count unchanged.
        LicenseUtility.checkNodeLimit(installedLicense.getNodeLimit(), licensedDeviceCount + count);
        licensedDeviceCount += count;
    }

    public static synchronized void removeLicensedDevice(int count) {
        // Floored at 0, so removing more than were added cannot make the count negative.
        licensedDeviceCount = Math.max(0, licensedDeviceCount - count);
    }

    /**
     * Counts the licensed devices in the hierarchy again.
     */
    public static synchronized void refreshLicensedDevice() {
        licensedDeviceCount = LicenseUtility.getDeviceInHierarchyCount();
    }

    /**
     * Callers hold the class lock. The first failing check decides the status: missing, expired,
     * request id mismatch, then node limit.
     */
    private static LicenseStatus getStatus() {
        if (installedLicense == null) {
            return LicenseStatus.MISSING;
        }
        try {
            LicenseUtility.checkExpiryTime(installedLicense.getExpirationDate().getTime());
        } catch (ConsoleInvalidLicenseException e) {
            return LicenseStatus.EXPIRED;
        }
        if (isRequestIdMismatch()) {
            return LicenseStatus.REQUESTID_MISMATCH;
        }
        try {
            LicenseUtility.checkNodeLimit(installedLicense.getNodeLimit(), licensedDeviceCount);
        } catch (ConsoleInvalidLicenseException e) {
            return LicenseStatus.NODE_LIMIT_EXCEED;
        }
        return LicenseStatus.VALID;
    }

    /**
     * A license that names a request id is bound to the host with that id
     * (LicenseUtility.getRequestId); one without a request id is bound to no host.
     */
    private static boolean isRequestIdMismatch() {
        String requestId = installedLicense.getRequestId();
        // Case is ignored; a null or empty request id binds the license to no host.
        return requestId != null && !requestId.isEmpty() && !requestId.equalsIgnoreCase(getHostRequestId());
    }

    private static String getHostRequestId() {
        // Lazy and unsynchronized itself; every caller runs under the class lock.
        if (hostRequestId == null) {
            hostRequestId = LicenseUtility.getRequestId();
        }
        return hostRequestId;
    }

    private static String getStatusString(LicenseStatus status) {
        // Gives keys such as "license_status_requestid_mismatch". Locale.ENGLISH keeps the
        // lower-casing independent of the default locale, where Turkish would turn "I" into a
        // dotless i.
        return ConsoleResource.getMessage("license_status_" + status.name().toLowerCase(Locale.ENGLISH));
    }
}
