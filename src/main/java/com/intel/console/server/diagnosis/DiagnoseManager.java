/*
 * Validates diagnostic requests, starts each accepted one on its own DiagnoseTaskThread, and
 * serves the results by a numeric diagnostic id. createDiagnoseTask sends Redfish dumps, SNMP
 * walks and IPMI dumps to diagnoseSpecific, which checks credentials, resolves the host and
 * creates a DcmStub task. IPMI pings and DCM logs go to diagnoseGeneric, which creates no stub
 * task. Both paths store a DiagnoseResponse in the static latestResults map before starting the
 * thread, so callers can query, download or delete by the returned id. downloadDiagnoseResult
 * reads the entry again in its finally block, so the entry must stay in the map until the download
 * ends.
 */
package com.intel.console.server.diagnosis;

import com.intel.console.server.bean.diagnosis.DiagnoseRequest;
import com.intel.console.server.bean.diagnosis.DiagnoseResponse;
import com.intel.console.server.bean.diagnosis.DiagnoseType;
import com.intel.console.server.bean.diagnosis.IpmiToolInfo;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class DiagnoseManager {

	/**
	 * Shared by all request handlers and keyed by diagnostic id. In this class an entry is added
	 * when a task starts and removed only by deleteDiagnoseResponse.
	 */
	public static Map<Integer, DiagnoseResponse> latestResults = new ConcurrentHashMap<Integer, DiagnoseResponse>();

	/**
	 * Starts at 0 and is read with incrementAndGet, so the first id is 1. Ids come from one
	 * counter for both paths and are separate from DCM task ids.
	 */
	private static AtomicInteger nextDiagnosticId = new AtomicInteger(0);

	/**
	 * Compares the type by reference, so a null type falls to the final branch and is rejected as
	 * invalid input, like any unlisted type.
	 */
	public static DiagnoseResponse createDiagnoseTask(DiagnoseRequest data)
			throws ConsoleStubException, ConsoleIllegalArgumentException {
		if (data.getDiagnoseType() == DiagnoseType.RedfishDump ||
				data.getDiagnoseType() == DiagnoseType.SNMPWalk ||
				data.getDiagnoseType() == DiagnoseType.IPMIDump) {
			return diagnoseSpecific(data);
		} else if (data.getDiagnoseType() == DiagnoseType.IPMIPing
				|| data.getDiagnoseType() == DiagnoseType.DCMLogs) {
			return diagnoseGeneric(data);
		} else {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("invalid_input"),
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					ConsoleErrorCode.ERR_INVALID_OPERATION);
		}
	}

	/**
	 * Hands back a new DiagnoseResponse built from the stored one rather than the stored instance
	 * itself.
	 */
	public static DiagnoseResponse queryLatestDiagnoseResponse(int diagnosticId)
			throws ConsoleIllegalArgumentException {
		if (latestResults.get(diagnosticId) == null) {
			throw new ConsoleIllegalArgumentException("Invalid diagnosticId",
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					ConsoleErrorCode.ERR_INVALID_OPERATION);
		}
		return new DiagnoseResponse(latestResults.get(diagnosticId));
	}

	/**
	 * Unlike the query and download methods, an unknown id does not throw. It returns null.
	 */
	public static DiagnoseResponse deleteDiagnoseResponse(int diagnosticId) {
		return latestResults.remove(diagnosticId);
	}

	public static void downloadDiagnoseResult(int diagnosticId,
			HttpServletResponse resp) throws ConsoleIllegalArgumentException {
		if (latestResults.get(diagnosticId) == null) {
			throw new ConsoleIllegalArgumentException("Invalid diagnosticId",
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					ConsoleErrorCode.ERR_INVALID_OPERATION);
		}
		try {
			String fileFullPath = latestResults.get(diagnosticId).getResult();
			String filename = null;

			// For DCM logs the name is taken from the last "DCM_logs_" onward, so
			// "/tmp/out/DCM_logs_a.zip" gives "DCM_logs_a.zip". Otherwise the text after the last
			// slash is used, and a path with no slash gives lastIndexOf -1 + 1 = 0, which is the
			// whole string.
			if (latestResults.get(diagnosticId).getDiagnoseType() == DiagnoseType.DCMLogs
					&& fileFullPath.indexOf("DCM_logs_") != -1) {
				filename = fileFullPath.substring(fileFullPath
						.lastIndexOf("DCM_logs_"));
			} else {
				filename = fileFullPath.substring(fileFullPath
						.lastIndexOf("/") + 1);
			}
			File file = new File(fileFullPath);

			if (!file.exists()) {
				AppLogger
						.error("Diagnosis results doesn't exist becasue of some unknown errors.");
				// The catch block below turns this into a logged failure. The caller sees no
				// exception and the response carries an error status.
				throw new Exception();
			}

			// Every result type is sent as a zip attachment.
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename="
					+ filename);

			ServletOutputStream out = resp.getOutputStream();
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int length;

			// read returns -1 at end of file, and with a non-empty buffer it never returns 0, so
			// the loop copies the whole file in chunks of up to 4096 bytes.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.flush();

			// The result file is removed once it has been streamed, so a second download of the
			// same id finds no file and fails with an error status.
			file.delete();

		} catch (Exception e) {
			// Any failure, including a null result path, only sets status 500. Headers may already
			// have been sent, so a partly streamed body can arrive with that status.
			AppLogger.error("Download diagnosis results failed with exception.",
					e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs on success and failure alike, so the entry is marked finished even when nothing
			// was sent.
			latestResults.get(diagnosticId).setDownloadFinished(true);
		}

	}

	/**
	 * Rejects bad input before an id is taken, so rejected requests never consume ids or start
	 * threads.
	 */
	private static DiagnoseResponse diagnoseSpecific(DiagnoseRequest data)
			throws ConsoleStubException, ConsoleIllegalArgumentException {
		// Every type here needs a non-empty address. With saved credentials it also needs an
		// entity id of 0 or more.
		if (data.getAddress() == null || data.getAddress().length() == 0 ||
				 (data.isUseSavedCredentials() && data.getEntityId() < 0)) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("invalid_input"),
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					ConsoleErrorCode.ERR_INVALID_OPERATION);
		}

		// Inline Redfish credentials need a non-empty username and password and a port from 0 to
		// 65535.
		if (data.getDiagnoseType() == DiagnoseType.RedfishDump
				&& !data.isUseSavedCredentials()
				&& (data.getHttpsUsername() == null || data.getHttpsUsername()
						.length() == 0 || data.getHttpsPort() < 0
						|| data.getHttpsPort() > 65535
						|| data.getHttpsPassword() == null || data
						.getHttpsPassword().length() == 0)) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("invalid_input"),
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					ConsoleErrorCode.ERR_INVALID_OPERATION);
		}

		// The version and OID are checked even with saved credentials. The version must match
		// "SNMPv1v2c" or "SNMPv3" ignoring case.
		if (data.getDiagnoseType() == DiagnoseType.SNMPWalk) {
			if (data.getSnmpVersion() == null
					|| data.getSnmpVersion().length() == 0
					|| (!data.getSnmpVersion()
							.equalsIgnoreCase("SNMPv1v2c") && !data
							.getSnmpVersion().equalsIgnoreCase("SNMPv3"))
					|| !isValidOid(data.getSnmpOid())) {
				throw new ConsoleIllegalArgumentException(
						ConsoleResource.getMessage("invalid_input"),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
						ConsoleErrorCode.ERR_INVALID_OPERATION);
			}
			if (!data.isUseSavedCredentials()) {
				// Case is ignored, so this is the same check as the "SNMPv1v2c" test above. The
				// else branch therefore handles only SNMPv3, which needs all four fields.
				if (data.getSnmpVersion().equalsIgnoreCase("SNMPv1v2C")) {
					if (data.getSnmpCommunity() == null
							|| data.getSnmpCommunity().length() == 0) {
						throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("invalid_input"),
								ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
								ConsoleErrorCode.ERR_INVALID_OPERATION);
					}
				} else {
					if (data.getSnmpAlgorithm() == null
								|| data.getSnmpAlgorithm().length() == 0
								|| data.getSnmpUsername() == null
								|| data.getSnmpUsername().length() == 0
								|| data.getSnmpAuthPassword() == null
								|| data.getSnmpAuthPassword().length() == 0
								|| data.getSnmpEncrPassword() == null
								|| data.getSnmpEncrPassword().length() == 0) {
							throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("invalid_input"),
									ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
									ConsoleErrorCode.ERR_INVALID_OPERATION);
					}
				}
			}
		}

		// Inline IPMI credentials need a username, a password and a cipher suite of "3" or "17".
		// With saved credentials the suite is not checked here.
		if (data.getDiagnoseType() == DiagnoseType.IPMIDump
				&& !data.isUseSavedCredentials()
				&& (data.getIpmiUsername() == null
						|| data.getIpmiUsername().length() == 0
						|| data.getIpmiPassword() == null
						|| data.getIpmiPassword().length() == 0
						|| data.getIpmiCipherSuiteId() == null
						|| (!data.getIpmiCipherSuiteId().equalsIgnoreCase("3") && !data.getIpmiCipherSuiteId()
								.equalsIgnoreCase("17")))) {
			throw new ConsoleIllegalArgumentException(
					ConsoleResource.getMessage("invalid_input"),
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
					ConsoleErrorCode.ERR_INVALID_OPERATION);
		}

		if (data.getDiagnoseType() == DiagnoseType.RedfishDump
				|| data.getDiagnoseType() == DiagnoseType.SNMPWalk
				|| data.getDiagnoseType() == DiagnoseType.IPMIDump) {
			try {
				// Accepts a literal IP or a name that resolves. An unresolvable name is reported
				// as an unknown host.
				InetAddress addr = InetAddress.getByName(data.getAddress());
				addr.getHostAddress();
			} catch (UnknownHostException e) {
				throw new ConsoleIllegalArgumentException("No such host is known",
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
						ConsoleErrorCode.ERR_INVALID_OPERATION);
			}
		}

		int diagnosticId = nextDiagnosticId.incrementAndGet();
		int taskId = -1;

		if (data.getDiagnoseType() == DiagnoseType.RedfishDump) {
			if (data.isUseSavedCredentials()) {
				// With saved credentials only the entity id goes to the stub. Address and
				// credentials come from the stored entity.
				taskId = DcmStub.createDiagnosisTask(data.getEntityId());
			} else {
				Map<String, String> addtionalInfo = new HashMap<>();
				addtionalInfo.put("username", data.getHttpsUsername());
				addtionalInfo.put("password", data.getHttpsPassword());
				// The port is passed as text and the protocol as the label "REDFISH".
				taskId = DcmStub.createDiagnosisTask(
						data.getAddress(),
						String.valueOf(data.getHttpsPort()),
						"REDFISH", addtionalInfo);
			}
		} else if (data.getDiagnoseType() == DiagnoseType.SNMPWalk) {
			if (data.isUseSavedCredentials()) {
				taskId = DcmStub.createDiagnosisTask(data.getEntityId(),
						"oid:" + data.getSnmpOid().trim());
			} else {
				Map<String, String> addtionalInfo = new HashMap<>();
				// name() gives exactly "SNMPv1v2c" or "SNMPv3". Because the version was checked
				// above, one of these two branches always matches.
				if (ProtocolType.SNMPv1v2c.name().equalsIgnoreCase(
						data.getSnmpVersion())) {
					addtionalInfo.put(
							EntityProperty.SNMP_PROTOCOL.toString(),
							ProtocolType.SNMPv1v2c.name());
					addtionalInfo.put(
							EntityProperty.SNMP_COMMUNITY_STRING.toString(),
							data.getSnmpCommunity());
				} else if (ProtocolType.SNMPv3.name().equalsIgnoreCase(
						data.getSnmpVersion())) {
					addtionalInfo.put(EntityProperty.SNMP_PROTOCOL.toString(),
							ProtocolType.SNMPv3.name());
					addtionalInfo.put(EntityProperty.SNMP_USER.toString(),
							data.getSnmpUsername());
					String algStr = data.getSnmpAlgorithm();
					if (algStr != null) {
						// A value such as "AuthSHA1/PrivAES128" is split into two names. The first
						// sets the authentication protocol and the second sets the encryption
						// protocol. valueOf is case-sensitive, unknown names throw and are skipped
						// by the empty catch, and a second name of the same kind overwrites the
						// first.
						String[] algStrs = algStr.split("/");
						for (String algName : algStrs) {
							try {
								SnmpAlgorithm alg = SnmpAlgorithm.valueOf(algName);
								if (null != alg) {
									switch (alg) {
										case AuthMD5:
										case AuthSHA1:
										case AuthHMAC128SHA224:
										case AuthHMAC192SHA256:
										case AuthHMAC256SHA384:
										case AuthHMAC384SHA512:
											addtionalInfo.put(EntityProperty
													.SNMP_AUTHENTICATION_PROTOCOL
													.toString(), alg.name());
											break;
										case PrivDES:
										case PrivAES128:
										case PrivAES192:
										case PrivAES256:
										case Priv3DES:
											addtionalInfo.put(
													EntityProperty.SNMP_ENCRYPTION_PROTOCOL.toString(),
													alg.name());
											break;
										default:
											break;
									}
								}
							} catch (Exception e) {
							}
						}
					}
					// For inline SNMPv3 the validation above already requires both passwords, so
					// these null checks only guard other callers.
					String authPw = data.getSnmpAuthPassword();
					String encrPw = data.getSnmpEncrPassword();
					if (authPw != null) {
						addtionalInfo.put(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString(), authPw);
					}
					if (encrPw != null) {
						addtionalInfo.put(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString(), encrPw);
					}
				}
				// The OID is trimmed, and SNMP always uses port "161".
				addtionalInfo.put("oid",data.getSnmpOid().trim());
				taskId = DcmStub.createDiagnosisTask(data.getAddress(), "161", "SNMP", addtionalInfo);
			}
		} else if (data.getDiagnoseType() == DiagnoseType.IPMIDump) {
			if (data.isUseSavedCredentials()) {
				// The cipher suite goes inside the option string, for example "cipherSuiteId:17".
				taskId = DcmStub.createDiagnosisTask(data.getEntityId(),
						"cipherSuiteId:" + data.getIpmiCipherSuiteId());
			} else {
				Map<String, String> addtionalInfo = new HashMap<>();
				addtionalInfo.put("username", data.getIpmiUsername());
				addtionalInfo.put("password", data.getIpmiPassword());
				addtionalInfo.put("cipherSuiteId", data.getIpmiCipherSuiteId());
				// IPMI passes an empty port string. The cipher suite travels in the map.
				taskId = DcmStub.createDiagnosisTask(
						data.getAddress(), "", "IPMI", addtionalInfo);
			}
		}
		DiagnoseResponse ret = new DiagnoseResponse();
		ret.setDiagnosticId(diagnosticId);
		ret.setDiagnoseType(data.getDiagnoseType());
		ret.setTaskId(taskId);

		// The entry is stored before the thread starts and before the id is returned, so a query
		// with the returned id always finds it.
		latestResults.put(diagnosticId, ret);
		DiagnoseTaskThread poller = new DiagnoseTaskThread(diagnosticId, data);
		poller.start();

		return ret;
	}

	private static DiagnoseResponse diagnoseGeneric(DiagnoseRequest data)
			throws ConsoleIllegalArgumentException {
		// Only IPMI ping is checked: it needs a positive request count, a positive timeout and a
		// resolvable address. DCM logs need no input and get no task id.
		if (data.getDiagnoseType() == DiagnoseType.IPMIPing) {
			if (data.getNumberOfRequests() <= 0 || data.getTotalTimeout() <= 0
					|| data.getAddress() == null
					|| data.getAddress().length() == 0) {
				throw new ConsoleIllegalArgumentException(ConsoleResource
						.getMessage("invalid_input"),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
						ConsoleErrorCode.ERR_INVALID_OPERATION);
			}

			try {
				InetAddress addr = InetAddress.getByName(data.getAddress());
				addr.getHostAddress();
			} catch (UnknownHostException e) {
				throw new ConsoleIllegalArgumentException("No such host is known",
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
						ConsoleErrorCode.ERR_INVALID_OPERATION);
			}
		}

		int diagnosticId = nextDiagnosticId.incrementAndGet();

		DiagnoseResponse ret = new DiagnoseResponse();
		ret.setDiagnosticId(diagnosticId);
		ret.setDiagnoseType(data.getDiagnoseType());

		latestResults.put(diagnosticId, ret);
		DiagnoseTaskThread poller = new DiagnoseTaskThread(diagnosticId, data);
		poller.start();
		return ret;

	}

	/**
	 * Accepts dotted decimal OIDs with a leading dot. For example, ".1.3.6" splits into three
	 * numeric groups and passes, while "1.3.6" fails for lacking the dot.
	 */
	private static boolean isValidOid(String oid) {
		if (oid == null) {
			return false;
		}

		oid = oid.trim();
		if (oid.length() == 0 || oid.charAt(0) != '.') {
			return false;
		}
		boolean isValid = true;

		// split drops trailing empty strings, so ".1.3." gives ["1","3"] and is accepted. An inner
		// gap such as ".1..3" keeps an empty group, which is filtered out, so 2 ≠ 3 and it fails.
		// A lone "." gives [""], count 0 ≠ 1, and it fails.
		String[] groups = oid.substring(1).split("\\.");  // ignore first group ""
		try{
			// make sure there is no group other than number
			isValid  = Arrays.stream(groups)
							.filter(s -> s.length() > 0)
							.map(Integer::parseInt)
							.filter(i -> i >= 0)
							.count() == groups.length ? true : false;

		}catch(NumberFormatException e){
			// Reached for letters or for groups past the int range, such as ".1.x" or
			// ".99999999999". Negative groups like ".1.-2" parse but fail the i >= 0 filter
			// instead.
			isValid = false;
		}

		return isValid;
	}

	public static IpmiToolInfo getIpmiToolInfo() {
		boolean ipmiAvailable = false;

		try {
			// Any exception from the stub check is logged and reported as unavailable rather than
			// passed to the caller.
			ipmiAvailable = DcmStub.isIPMIToolAvailable();
		} catch (Exception e) {
			AppLogger.error("Failed to execute ipmitool -V.", e);
		}

		IpmiToolInfo info = new IpmiToolInfo(ipmiAvailable);
		return info;
	}
}
