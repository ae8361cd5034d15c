/*
 * Checks, stores and generates product license files. validateLicense runs a fixed chain:
 * parseLicense turns the raw bytes into a LicenseInfo, then checkExpiryTime and checkNodeLimit
 * each throw ConsoleInvalidLicenseException on the first failure, and only after both pass is the
 * status set to VALID. The node check counts license-consuming devices through DcmStub across
 * every rack. A single license blob is kept in the T_License table through saveLicenseToDatabase
 * and read back with loadLicenseFromDatabase. Connections are passed in and left open for the
 * caller.
 */
package com.intel.console.server.license;

import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class LicenseUtility {
	/**
	 * Feature flags are bits, so a license can enable both: FEATURE_DCM | FEATURE_VGTW gives 1 | 2
	 * = 3.
	 */
	protected static final int FEATURE_DCM = 1; //bit code for DCM
	protected static final int FEATURE_VGTW = 2; //bit code for Virtual GateWay
	
	/**
	 * Uppercase lookup table that getRequestId uses to turn each half-byte of the digest into one
	 * hex character.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	/**
	 * Management processor types whose devices are not counted against the node limit; the static
	 * block fills it with two entries.
	 */
	private static final HashSet<String> NotConsumeLicenseProcessorTypes;
	
	static {
		NotConsumeLicenseProcessorTypes = new HashSet<>();
		NotConsumeLicenseProcessorTypes.add("RMM4 Lite");
		NotConsumeLicenseProcessorTypes.add("Intel OpenBMC");
	}
	
	public static LicenseInfo validateLicense(byte[] licenseBytes) throws ConsoleInvalidLicenseException {
		LicenseInfo information = LicenseUtility.parseLicense(licenseBytes);

		// parseLicense stores Date(0) when the license has no expiry date, so this check always
		// rejects such a license.
		LicenseUtility.checkExpiryTime(information.getExpirationDate().getTime());

		// Passing -1 makes checkNodeLimit count the devices itself instead of using a count from
		// the caller.
		LicenseUtility.checkNodeLimit(information.getNodeLimit(), -1);
		
		information.setStatus(LicenseInfo.LicenseStatus.VALID.ordinal());
		information.setStatusString(ConsoleResource.getMessage("license_status_"
				+ LicenseInfo.LicenseStatus.VALID.name().toLowerCase(Locale.ENGLISH)));
		
		return information;
	}

	/**
	 * Counts the devices managed in the hierarchy that consume a license.
	 * Dummy-connector devices and processor types that need no license are skipped.
	 * 
	 * @return number of license-consuming devices
	 */
	static int getDeviceInHierarchyCount() {
		int totalDeviceCount = 0;
		
		try {
			EntityProperty[] props = new EntityProperty[] { EntityProperty.CONNECTOR_NAME, EntityProperty.MGMT_PROCESSOR_TYPE };
			
			// Walks every rack under the root (-1) and all entities below it, reading only the
			// connector name and the processor type.
			for (int rackId : DcmStub.enumerateEntities(-1, EntityType.RACK)) {
				for (EntityDetailedInfo subEntityInfo : DcmStub.getEntityPropertiesRecursively(rackId, null, props)) {
					String connector = DcModel.getPropertyValue(EntityProperty.CONNECTOR_NAME, subEntityInfo
							.getEntityProperty());
					String mgmtProcessorType = DcModel.getPropertyValue(EntityProperty.MGMT_PROCESSOR_TYPE,
							subEntityInfo.getEntityProperty());
		
					// A device consumes a license unless its connector class name, compared in
					// lower case, is a dummy plugin, or its processor type is in the exempt set.
					if (!connector.toLowerCase(Locale.US).startsWith("com.intel.dcm.plugin.dummy")
							&& !NotConsumeLicenseProcessorTypes.contains(mgmtProcessorType)) {
						//totally consume one license
						totalDeviceCount++;
					}
				}
			}
		} catch (ConsoleStubException e) {
			
		}
		
		// If a stub call fails, the count gathered up to that point is returned, so racks not yet
		// visited add nothing.
		return totalDeviceCount;
	}
	static void checkNodeLimit(int nodeLimit, int deviceCount) throws ConsoleInvalidLicenseException {
		// A limit of zero or less means unlimited; parseLicense stores -1 for that case, so
		// nothing is counted.
		if (nodeLimit > 0) {
			if (deviceCount < 0) {
				deviceCount = getDeviceInHierarchyCount();
			}
			

			// The count may equal the limit: with a limit of 1000, 1000 devices pass and 1001
			// throw.
			if (deviceCount > nodeLimit) {
				throw new ConsoleInvalidLicenseException(
						ConsoleResource.getMessage("license_error_node_limit_exceeded"),
						-1911881467);
			}
		}
	}

	private static LicenseInfo parseLicense(byte[] licenseBytes) throws ConsoleInvalidLicenseException {

		LicenseParser licenseParser = new LicenseParser();

		licenseParser.parse(licenseBytes);

		if (!licenseParser.isValid()) {
			throw new ConsoleInvalidLicenseException(ConsoleResource
					.getMessage("license_error_parse_failed"), -1911816444);
		}

		// A perpetual license must carry a support expiry date; one without it is rejected as a
		// version mismatch rather than a parse failure.
		if ((licenseParser.type == LicenseType.Perpetual) && (licenseParser.supportExpiryDate == null)) {
			throw new ConsoleInvalidLicenseException(
					ConsoleResource.getMessage("license_error_version_mismatch"),
					-1911816444);
		}

		LicenseInfo information = new LicenseInfo();
		
		if (licenseParser.getExpiryDate() != null) {
			information.setExpirationDate(licenseParser.getExpiryDate());
		} else {
			// Epoch zero stands for a missing expiry date and makes checkExpiryTime fail.
			information.setExpirationDate(new Date(0));
		}
		
		if (licenseParser.getSupportExpiryDate() != null) {
			information.setSupportExpirationDate(licenseParser.getSupportExpiryDate());
		} 
		
		if (licenseParser.getRequestId() != null) {
			information.setRequestId(licenseParser.getRequestId());
		} else {
			information.setRequestId("");
		}

		if (licenseParser.getNodeLimit() > 0) {
			information.setNodeLimit(licenseParser.getNodeLimit());
		} else {
			// Normalizes a missing or non-positive limit to -1, which checkNodeLimit treats as
			// unlimited.
			information.setNodeLimit(-1);
		}

		if (licenseParser.getType() != null) {
			// The type is stored both as its enum ordinal and as a localized label looked up under
			// "license_type_" plus the lower-case enum name.
			information.setLicenseType(licenseParser.getType().ordinal());
			information.setLicenseTypeString(ConsoleResource.getMessage("license_type_"
					+ licenseParser.getType().name().toLowerCase(Locale.ENGLISH)));
		} else {
			information.setLicenseType(-1);
			information.setLicenseTypeString("");
		}
		
		if (licenseParser.getProductName()!= null) {
			information.setProductName(licenseParser.getProductName());
		} else {
			information.setProductName("");
		}
		
		information.setFeature(licenseParser.getFeature());
		return information;
	}

	static void checkExpiryTime(long expirationTime) throws ConsoleInvalidLicenseException {

		// Expiry is compared in epoch milliseconds, so the license is rejected as soon as the
		// current time passes the exact stored instant.
		if (System.currentTimeMillis() > expirationTime) {
			throw new ConsoleInvalidLicenseException(ConsoleResource
					.getMessage("license_error_expired"), -1911816443);
		}
	}

	public static void saveLicenseToDatabase(byte[] byteLicense, Connection conn) throws IOException, SQLException {

		PreparedStatement st = null;
		ResultSet rs = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(byteLicense);

		try {
			String sql = "SELECT count(*) from \"T_License\";";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			// Any existing row is overwritten by an UPDATE with no WHERE clause, which keeps the
			// table at one license; an empty table gets an INSERT instead.
			if (rs.next() && rs.getInt(1) > 0) {
				sql = "UPDATE \"T_License\" SET installed_license=?, install_time=?;";
			} else {
				sql = "INSERT INTO \"T_License\"(installed_license, install_time) VALUES (?, ?);";
			}

			// The count query's statement is closed before st is reused, because the finally block
			// only closes the second statement.
			rs.close();
			st.close();
			st = conn.prepareStatement(sql);
			st.setBinaryStream(1, bais, byteLicense.length);
			st.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			st.executeUpdate();
		} finally {
			// Null is passed for the connection because the caller owns it and keeps it open.
			ConnectionProvider.close(null, st, rs);
			if (bais != null) {
				bais.close();
			}
		}
	}

	public static LicenseInfo loadLicenseFromDatabase(Connection conn) throws SQLException, IOException {

		LicenseInfo ret = null;

		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			String sql = "SELECT installed_license FROM \"T_License\";";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			// Only the first row is read. The result is null when the table is empty or the stored
			// bytes fail to parse, and neither case throws.
			if (rs.next()) {
				try {
					// Only parses the stored bytes; expiry and node limit are not checked here,
					// unlike validateLicense.
					ret = parseLicense(LicenseUtility.getLicenseBytes(rs.getBinaryStream(1)));
				} catch (ConsoleInvalidLicenseException ex) {
					try {
						// Logging failures are caught too, so a problem in the logger cannot hide
						// the null result.
						AppLogger.warn("Cannot parse license", ex);
					} catch (Throwable e1) {
					}
				}
			} else {
				try {
					AppLogger.warn("Cannot get license from database");
				} catch (Throwable e) {
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
		}
		return ret;
	}

	public static byte[] getTrialLicense(String productVersion, boolean isUnlimit) throws ConsoleFileFormatException, ConsoleIoException, UnsupportedEncodingException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar expirationDate = Calendar.getInstance();
		if (isUnlimit) {
			// An "unlimited" trial just expires 70 years from now, while a normal trial lasts 7
			// days from the current date.
			expirationDate.add(Calendar.YEAR, 70);
		} else {
			expirationDate.add(Calendar.DAY_OF_MONTH, 7);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<License>\n");
		sb.append("\t<ProductName>Intel(R) Data Center Manager</ProductName>\n");
		sb.append("\t<ExpiryDate>");
		
		sb.append(dateFormat.format(expirationDate.getTime()));
		sb.append("</ExpiryDate>\n");
		// Only the time-limited trial carries a limit of 1000 nodes; the unlimited one has no
		// NodeLimit element, which parseLicense turns into -1.
		if (!isUnlimit) {
			sb.append("\t<NodeLimit>1000</NodeLimit>\n");
		}
		
		// Writes the combined flags, so the element value is 3.
		sb.append("\t<Feature>" + (FEATURE_DCM | FEATURE_VGTW) + "</Feature>\n");
		sb.append("</License>");
		
		return sb.toString().getBytes("UTF-8");
	}
	
	public static String getRequestId() {
		String hostName = null;
		try {
			// The lower-cased host name is the input to the digest, so the same host always yields
			// the same request id.
			hostName = InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ENGLISH);
		} catch (Exception e) {
			// If the local host lookup throws, the name is taken from the COMPUTERNAME environment
			// variable, then from HOSTNAME.
			hostName = System.getenv("COMPUTERNAME");
			if (hostName == null) {
				hostName = System.getenv("HOSTNAME");
			}
		}
		if (hostName == null) {
			AppLogger.error("Still fail to get request id");
			return "------";
		}
		
		try {
			// Each digest byte becomes two uppercase hex characters, high half first; for example
			// the byte 0xA7 gives "A7". The char array is therefore twice the digest length.
			byte[] digest = MessageDigest.getInstance("SHA").digest(hostName.getBytes("UTF-8"));
			char[] digestChars = new char[digest.length << 1];
			for (int i = 0, j = 0; i < digest.length; i++) {
				digestChars[j++] = HEX_DIGITS[(0xF0 & digest[i]) >>> 4];
				digestChars[j++] = HEX_DIGITS[0x0F & digest[i]];
			}
			return new String(digestChars);
		} catch (Exception e) {
			AppLogger.error("Fail to calculate request id");
			return "------";
		}
	}
	
	public static byte[] getLicenseBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Copies in 1024-byte chunks until read returns -1 at end of stream; the stream is not
		// closed here.
		while ((len = is.read(buffer)) > -1) {
			baos.write(buffer, 0, len);
		}

		baos.flush();
		return baos.toByteArray();
	}
	
	public static void main(String[] args) {
		try {
			// Builds an unlimited trial license and discards it, so running this only shows
			// whether generation throws.
			getTrialLicense("0.0.0.0", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
