/*
 * Gives the console server a static facade over a DCM service reached through Java RMI on the
 * local host. Most public methods pass their arguments to one DcmRmiInterface call and return its
 * result as received; a few decode JSON, copy an array or chain two calls. The remote stub sits in
 * one shared volatile field that init fills, either with an injected instance or by looking up the
 * local registry and retrying for up to about ten minutes, and most methods call init(null) on
 * first use while that field is null. Failures are caught and, except for the discovery and SSO
 * cases near the end, turned by generateException into a ConsoleStubException carrying a localized
 * message, a console error code and the SDK error code.
 */
package com.intel.console.server.infrastructure;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.KeystoreManager;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.Day;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.PolicyType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.exceptions.DcmCommunicationException;
import com.intel.dcm.api.exceptions.DcmDiscoverFailureException;
import com.intel.dcm.api.exceptions.DcmEntityAlreadyDefinedException;
import com.intel.dcm.api.exceptions.DcmException;
import com.intel.dcm.api.exceptions.DcmRuntimeException;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.ConnectorInfo;
import com.intel.dcm.api.helpers.CoolingDetectionModelStatus;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.api.helpers.EntityAddressInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EntityDetectInfo;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.api.helpers.EntityDumpingSelLog;
import com.intel.dcm.api.helpers.EntityExportIniResult;
import com.intel.dcm.api.helpers.EntityFailureRecord;
import com.intel.dcm.api.helpers.EntityPriority;
import com.intel.dcm.api.helpers.EntityProvisioningOption;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.api.helpers.EntitySystemStatusReport;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.EnumerationRawData;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.FirmwareInventoryList;
import com.intel.dcm.api.helpers.FirmwareSimpleUpdateParameter;
import com.intel.dcm.api.helpers.FirmwareSimpleUpdateTracking;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.LatestMetricData;
import com.intel.dcm.api.helpers.LatestQueryData;
import com.intel.dcm.api.helpers.LogEntry;
import com.intel.dcm.api.helpers.ModelInfo;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.PolicyDataEx;
import com.intel.dcm.api.helpers.PortStatusData;
import com.intel.dcm.api.helpers.PowerStatusStatisticInfo;
import com.intel.dcm.api.helpers.PowerUtilizationData;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.PueCefData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.api.helpers.RealTimeCduData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.RealTimeUpsData;
import com.intel.dcm.api.helpers.RenewableEnergySetting;
import com.intel.dcm.api.helpers.SELRule;
import com.intel.dcm.api.helpers.SensorData;
import com.intel.dcm.api.helpers.ServerCPUTelemetry;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.SiAASTelemetry;
import com.intel.dcm.api.helpers.SnmpVariable;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.dcm.api.helpers.TelemetryData;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;
import com.intel.dcm.api.helpers.UtilizationMetric;
import com.intel.dcm.datalogic.DatalogicConstants;
import com.intel.dcm.datalogic.MeasurementType;
import com.intel.dcm.infrastructure.security.LocalSslRMIClientSocketFactory;
import com.intel.dcm.intf.plugin.helpers.ComponentFault;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.rmi.DcmRmiInterface;
import com.intel.dcm.sso.DcmSSONoAvailablePortException;
import com.intel.dcm.sso.SSOLaunchOption;
import com.intel.dcm.util.DiagnosisTaskStatus;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class to abstract DCM interface.
 */
public class DcmStub {

	/**
	 * Shared remote stub used by every method; null until init succeeds or a stub is injected.
	 * Being volatile, a stub written by one thread is visible to others without locking.
	 */
	private volatile static DcmRmiInterface rmiIntf = null;

	/**
	 * Number of failed attempts init tolerates before giving up; with INIT_RETRY_DELAY this bounds
	 * the wait to 120 × 5 s, about ten minutes.
	 */
	private static final int INIT_RETRY_COUNT = 120;
	/**
	 * Pause between connection attempts in milliseconds, passed straight to Thread.sleep.
	 */
	private static final int INIT_RETRY_DELAY = 5000;
	/**
	 * One Jackson mapper reused by the methods that receive JSON from the service; a configured
	 * ObjectMapper can be shared across threads for readValue.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Sets the shared stub. A non-null argument always replaces the current stub with no check.
	 * With null, a connection is made only when no stub is set yet, and an existing stub is kept.
	 * It returns normally only once rmiIntf is set; otherwise it throws RuntimeException, either
	 * because security setup failed or because every retry was used.
	 */
	public static void init(DcmRmiInterface intf) {
		if (intf != null) {
			rmiIntf = intf;
		} else if (rmiIntf == null) {
			DcmRmiInterface tempRmiIntf = null;

			// A missing or non-numeric port property falls back to 1099, the standard RMI registry
			// port; Integer.parseInt throws NumberFormatException for null as well as for text
			// such as "abc".
			String portStr = Configuration.getProperty(InternalProperty.RMI_REGISTRY_PORT.toString());
			int port;
			try {
				port = Integer.parseInt(portStr);
			}
			catch (NumberFormatException e) {
				port = 1099;
			}

			// Only the text "true", in any letter case, turns on the SSL client socket factory for
			// the registry; null or any other value leaves plain RMI sockets.
			String isRMIAuth = Configuration.getProperty(InternalProperty.RMI_AUTHENTICATION.toString());
			boolean authRMI = false;
			if ((isRMIAuth != null) && (isRMIAuth.equalsIgnoreCase("true"))) {
				authRMI = true;
			}

			// isConnectedFail is set to true only after security setup succeeds, so the retry loop
			// always runs at least once; it becomes false only after a stub has answered
			// getVersion.
			boolean isConnectedFail = false;
			int retryCnt = 0;

			try {
				// The console.config.file system property is optional. When it is absent,
				// SecurityManager setup is skipped but KeystoreManager is still initialized. A
				// failure in either is logged and rethrown as RuntimeException at once, with no
				// retry.
				String configFilePath = System.getProperty("console.config.file");
				if (configFilePath != null) {
					// The fully qualified name is needed because the simple name SecurityManager
					// would resolve to java.lang.SecurityManager, which every class imports
					// implicitly.
					com.intel.console.server.infrastructure.security.SecurityManager.initialize(configFilePath);
				}

				KeystoreManager.initialize();
				isConnectedFail = true;
			} catch (Exception e) {
				AppLogger.error("Failed to initialize keystore:"+e.getMessage());
				throw new RuntimeException(e);
			}
			// Each pass looks up the object bound as DcmRmiInterfaceInstance on the loopback
			// address. Because the count check comes before the sleep, retryCnt runs from 0 to
			// 120: 121 attempts with 120 sleeps of 5000 ms between them, about 600 seconds, before
			// the last failure is thrown.
			do {
				try {
					Registry registry;
					if (authRMI) {
						// LocateRegistry.getRegistry only builds a local reference and does not
						// connect; the connection and any SSL handshake happen at lookup, so both
						// kinds of failure reach the retry handler.
						registry = LocateRegistry.getRegistry("127.0.0.1", port, new LocalSslRMIClientSocketFactory());
					}
					else {
						registry = LocateRegistry.getRegistry("127.0.0.1", port);
					}
					// A successful lookup only proves the name is bound. The getVersion call makes
					// one real remote call, and only if it succeeds is the stub published to the
					// shared field, so other threads never see a stub that failed this probe.
					tempRmiIntf = (DcmRmiInterface)registry.lookup("DcmRmiInterfaceInstance");
					tempRmiIntf.getVersion();
					rmiIntf = tempRmiIntf;
					isConnectedFail = false;
				}
				catch (Exception e) {
					// The check happens before sleeping, so the final failure is thrown at once
					// with its original exception wrapped, with no extra delay.
					if (retryCnt >= INIT_RETRY_COUNT) {
						AppLogger.error("Failed to initialize RMI and retry finished:"+e.getMessage());
						throw new RuntimeException(e);
					}
					else {
						AppLogger.error("Failed to initialize RMI and retry continue:"+e.getMessage());
					}
					try {
						// An interrupted sleep is logged and the loop goes on to the next attempt,
						// which counts like any other.
						Thread.sleep(INIT_RETRY_DELAY);
					}
					catch (InterruptedException ie) {
						AppLogger.warn("wait interupted",ie);
					}
					retryCnt++;
				}
			} while (isConnectedFail);
		}
	}

	/**
	 * Private function to logging the exception and generating exception.
	 * @param e : Exception
	 * @return ConsoleStubException
	 */
	private static ConsoleStubException generateException(Exception e) {
		// These defaults describe the not-connected case: no SDK code and the generic ERR_SDK
		// console code. They stay unchanged whenever rmiIntf is null.
		String msg = null;
		String logMsg = null;
		long sdkErrorCode = 0;
		int consoleErrorCode = ConsoleErrorCode.ERR_SDK;

		// Collects only the method names from the exception's stack trace, innermost frame first,
		// for the debug log; a throw inside init reached from getVersion reads "StackTrace:( init,
		// getVersion, ...)".
		StackTraceElement[] st = e.getStackTrace();
		StringBuilder sb = new StringBuilder(256);
		sb.append("StackTrace:( ");

		if ((st != null) && (st.length > 0)) {
			for (int i=0; i<st.length; i++) {
				if (st[i] != null) {
					sb.append(st[i].getMethodName());
					// A separator follows every non-null frame except the one at the last index,
					// so frames a, b, c give "a, b, c"; an empty or null trace gives "StackTrace:(
					// )".
					if (i < st.length -1) {
						sb.append(", ");
					}
				}
			}
		}
		sb.append(")");

		// rmiIntf is still null when init itself failed or never ran. In that case any exception,
		// whatever its type, gets the generic localized message and is logged as a connection
		// failure.
		if (rmiIntf == null) {
			msg = ConsoleResource.getMessage("generic_error");
			logMsg = "Fail to connect with DCM service";
		}
		else {
			// Only the two SDK exception families carry an error code. Any other exception, such
			// as a Jackson parse error or a NullPointerException, keeps sdkErrorCode 0 and is
			// passed to ErrorCodeMsg with code 0.
			if (e instanceof DcmException) {
				sdkErrorCode = ((DcmException)e).getErrorCode();
			}
			else if (e instanceof DcmRuntimeException) {
				sdkErrorCode = ((DcmRuntimeException)e).getErrorCode();
			}

			// A duplicate-entity error that carries an id gets that id appended. For code 31 the
			// text becomes the resource message, then "(0x1f) - " and the id; %x prints the long
			// code in lowercase hex with no padding.
			if ((e instanceof DcmEntityAlreadyDefinedException) && (((DcmEntityAlreadyDefinedException)e).getId() != null)) {
				msg = String.format("%s(0x%x) - %s", ConsoleResource.getMessage(ErrorCodeMsg.getResourceKey(sdkErrorCode)), sdkErrorCode, ((DcmEntityAlreadyDefinedException)e).getId());
			}
			else if ((e instanceof DcmCommunicationException) && (e.getMessage() != null) && e.getMessage().startsWith("Unable to negotiate key exchange")) {
				msg = e.getMessage();
			}
			else {
				// In the common case the message is the localized text for the SDK code followed
				// by the code in hex; code 4096 gives the text followed by "(0x1000)".
				msg = String.format("%s(0x%x)", ConsoleResource.getMessage(ErrorCodeMsg.getResourceKey(sdkErrorCode)), sdkErrorCode);
			}
			// The console code is derived from the SDK code in every connected case, including the
			// two special messages above.
			consoleErrorCode = ErrorCodeMsg.getConsoleErrorCode(sdkErrorCode);
			// For a DcmException with SDK code 31 mapped to console code 5, the log reads the
			// stack summary, then "(DcmException): 0x5(0x1f), " and the exception's message.
			logMsg = String.format("%s(%s): 0x%x(0x%x), %s", sb.toString(), e.getClass().getSimpleName(), consoleErrorCode, sdkErrorCode, e.getMessage());
		}
		// Logged at debug level only. The original exception is passed as the last constructor
		// argument so it travels with the ConsoleStubException.
		AppLogger.debug(logMsg);

		return new ConsoleStubException(msg, consoleErrorCode, sdkErrorCode, e);
	}

	/**
	 * Sets the pattern that nearly every method below repeats: connect lazily while no stub is
	 * set, make one remote call, and turn any Exception into a ConsoleStubException. A
	 * RuntimeException from init is caught by the same handler, so after init has blocked for up
	 * to about ten minutes, callers see the generic not-connected message rather than the raw
	 * failure.
	 */
	public static String getVersion() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getVersion();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns a new array holding the same ConnectorInfo references in the order the service gave
	 * them. A null or zero-length result is returned as received, so callers must handle null.
	 */
	public static ConnectorInfo[] getConnectorList() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			ConnectorInfo []array = rmiIntf.getConnectorList();
			// Null and empty results skip the copy; an empty array from the service comes back as
			// that same empty array object.
			if ((array == null) || ((array != null) && (array.length == 0))) {
				return array ;
			}
			// The copy goes through a list sized to the source, and null elements are kept because
			// ArrayList accepts them.
			ArrayList<ConnectorInfo> list = new ArrayList<ConnectorInfo>(array.length);
			for (ConnectorInfo info : array) {
				list.add(info);
			}
			if (list.isEmpty()) {
				return new ConnectorInfo[0];
			}
			return list.toArray(new ConnectorInfo[list.size()]);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Fetches the property set of one connector, identified by the uname string sent unchanged to
	 * the service.
	 */
	public static PropertyEx[] getConnectorPropertySet(String uname) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getConnectorPropertySet(uname);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the service's int result unchanged. forceAddition is forwarded as given; a clash on
	 * the service side arrives as an SDK exception, which generateException may report with the
	 * existing id appended.
	 */
	public static int addEntity(EntityType entityType, Property []properties, boolean forceAddition) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addEntity(entityType, properties, forceAddition);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Tries the addition without force first. Only a DcmCommunicationException triggers a second,
	 * forced addition with the same type and properties. Any other failure of the first try,
	 * including a failed init, is converted directly with no retry.
	 */
	public static int addEntityAppendEnforce(EntityType entityType, Property []properties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addEntity(entityType, properties, false);
		}
		catch (DcmCommunicationException dce) {
			// retry with forced addition
			try {
				// The retry does not call init again; it is reached only after the first call went
				// out on rmiIntf. If this forced attempt also fails, its own exception is the one
				// converted, and the first is dropped.
				return rmiIntf.addEntity(entityType, properties, true);
			}
			catch (Exception ex) {
				throw generateException(ex);
			}
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns nothing, so success shows only as the absence of a ConsoleStubException;
	 * forceRemoval is forwarded as given.
	 */
	public static void removeEntity(int entityId, boolean forceRemoval) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removeEntity(entityId, forceRemoval);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * The path string is sent to the service unchanged, with no check here that the file exists.
	 */
	public static void importHierarchy(String filePath, boolean forceAddition) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.importHierarchy(filePath, forceAddition);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the service's Property array as received, with no null or empty handling here.
	 */
	public static Property[] getEntityProperties(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityProperties(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends one threshold record and returns the service's int result unchanged.
	 */
	public static int addUnhealthySensorThreshold(UnhealthySensorThresholdData data) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addUnhealthySensorThreshold(data);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the whole record for an update; the int result comes straight from the service.
	 */
	public static int updateUnhealthySensorThreshold(UnhealthySensorThresholdData data) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.updateUnhealthySensorThreshold(data);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Deletes one threshold by its int id; there is no return value to confirm the deletion.
	 */
	public static void deleteUnhealthySensorThreshold(int id) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.deleteUnhealthySensorThreshold(id);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no arguments and returns every threshold record as the service lists them.
	 */
	public static UnhealthySensorThresholdData[] getUnhealthySensorThreshold() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getUnhealthySensorThreshold();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Reads one property of one entity as a String; any parsing into other types is left to
	 * callers.
	 */
	public static String getEntityProperty(int entityId, EntityProperty property) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityProperty(entityId, property);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Writes the given properties to one entity with enforce forwarded as given; a four-argument
	 * overload further down also sends custom attributes.
	 */
	public static void setEntityProperties(int entityId, Property[] properties, boolean enforce) throws ConsoleStubException{
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setEntityProperties(entityId, properties, enforce);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns ids from the service's enumerateEntities; enumerateEntitiesRecursively below is the
	 * recursive counterpart with the same arguments.
	 */
	public static int[] enumerateEntities(int entityId, EntityType entityType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateEntities(entityId, entityType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same arguments as enumerateEntities, forwarded to the service's recursive enumeration.
	 */
	public static int[] enumerateEntitiesRecursively(int entityId, EntityType entityType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateEntitiesRecursively(entityId, entityType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same query as enumerateEntities, but returns EntityDetailedInfo records instead of bare ids.
	 */
	public static EntityDetailedInfo[] enumerateEntitiesWithDetails(int entityId, EntityType entityType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateEntitiesWithDetails(entityId, entityType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no arguments and returns the id array the service reports.
	 */
	public static int[] getUnreachableEntities() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getUnreachableEntities();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Argument order is group first, then entity, the same order disassociateEntity uses.
	 */
	public static void associateEntity(int groupId, int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.associateEntity(groupId, entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to the stub as it stands, without calling init. While rmiIntf is null the resulting
	 * exception goes through generateException's not-connected branch and gets the generic
	 * message.
	 */
	public static void disassociateEntity(int groupId, int entityId) throws ConsoleStubException {
		try {
			rmiIntf.disassociateEntity(groupId, entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Discovery over an explicit list of address strings with one protocol and a shared property
	 * set; the result array is returned as received.
	 */
	public static EntityDiscoverInfo[] discoverEntities(String[] ips,
			ProtocolType protocolType, Property[] properties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			EntityDiscoverInfo[] array = rmiIntf.discoverEntities(ips, protocolType, properties);
			return array;
		} catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Range form of discovery: startIP, endIP and netMask are strings forwarded with no validation
	 * here.
	 */
	public static EntityDiscoverInfo[] discoverEntities(String startIP,
			String endIP, String netMask, ProtocolType protocolType,
			Property[] properties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			EntityDiscoverInfo[] array = rmiIntf.discoverEntities(startIP, endIP, netMask, protocolType, properties);
			return array;
		} catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Searches on one property; fullMatch is forwarded unchanged and the matching ids are returned
	 * as received.
	 */
	public static int[] findEntities(EntityProperty property, String searchString, boolean fullMatch) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.findEntities(property, searchString, fullMatch);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Rediscovers one entity.
	 * @param entityId one entity id to be rediscovered
	 * @throws ConsoleStubException
	 */
	public static void rediscoverEntity(int entityId) throws ConsoleStubException {
		// No result is returned; a rejected or failed rediscovery shows only as a
		// ConsoleStubException.
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.rediscoverEntity(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Reconnects one entity.
	 * @param entityId one entity id to be reconnected
	 * @throws ConsoleStubException
	 */
	public static void reconnectEntity(int entityId) throws ConsoleStubException {
		// As with rediscoverEntity, the outcome shows only through whether an exception is thrown.
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.reconnectEntity(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same search as findEntities, returning detail records instead of ids.
	 */
	public static EntityDetailedInfo[] findEntitiesWithDetails(EntityProperty property, String searchString, boolean fullMatch) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.findEntitiesWithDetails(property, searchString, fullMatch);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one int from the service; no sentinel value for a missing parent is interpreted
	 * here.
	 */
	public static int getPhysicalParent(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getPhysicalParent(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the predecessor id array exactly as the service reports it.
	 */
	public static int[] getImmediateLogicalPredecessors(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getImmediateLogicalPredecessors(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the enclosure and blade record for one entity without inspecting it.
	 */
	public static EnclosureBladeInfo getEnclosureAndBladeInfo(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEnclosureAndBladeInfo(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Creates a policy on an entity and returns the service's int result; all seven arguments,
	 * including the priority list and enabled flag, go out in the same order.
	 */
	public static int setPolicyEx(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority []priorityList, String policyDescription, boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.setPolicyEx(entityId, policyType, threshold, reserveBudget, priorityList, policyDescription, enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes the same arguments as setPolicyEx but calls the service's Hastily variant; any
	 * difference in behaviour lies on the service side.
	 */
	public static int setPolicyExHastily(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority []priorityList, String policyDescription, boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.setPolicyExHastily(entityId, policyType, threshold, reserveBudget, priorityList, policyDescription, enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes one policy by id and returns nothing.
	 */
	public static void removePolicy(int policyId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removePolicy(policyId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Hastily counterpart of removePolicy with the same single id.
	 */
	public static void removePolicyHastily(int policyId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removePolicyHastily(policyId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * days is a varargs parameter forwarded as an array; a call with no days sends an empty array,
	 * not null.
	 */
	public static void schedulePolicy(int policyId, Date startTime, Date endTime, int startHour, int endHour, Day ...days) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.schedulePolicy(policyId, startTime, endTime, startHour, endHour, days);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Hastily counterpart of schedulePolicy, with the same varargs rule for days.
	 */
	public static void schedulePolicyHastily(int policyId, Date startTime, Date endTime, int startHour, int endHour, Day ...days) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.schedulePolicyHastily(policyId, startTime, endTime, startHour, endHour, days);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the boolean state the service reports for one policy.
	 */
	public static boolean getPolicyState(int policyId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getPolicyState(policyId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sets the state of one policy; nothing is returned.
	 */
	public static void setPolicyState(int policyId, boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setPolicyState(policyId, enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Hastily counterpart of setPolicyState with the same arguments.
	 */
	public static void setPolicyStateHastily(int policyId, boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setPolicyStateHastily(policyId, enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * priorityList and updatePriorityLists are both forwarded unchanged, next to the threshold,
	 * reserve budget and description.
	 */
	public static void updatePolicyEx(int policyId, int threshold, int reserveBudget, EntityPriority []priorityList, boolean updatePriorityLists, String policyDescription) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updatePolicyEx(policyId, threshold, reserveBudget, priorityList, updatePriorityLists, policyDescription);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Hastily counterpart of updatePolicyEx with identical arguments.
	 */
	public static void updatePolicyExHastily(int policyId, int threshold, int reserveBudget, EntityPriority []priorityList, boolean updatePriorityLists, String policyDescription) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updatePolicyExHastily(policyId, threshold, reserveBudget, priorityList, updatePriorityLists, policyDescription);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the policy ids the service lists for one entity.
	 */
	public static int[] enumeratePolicies(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumeratePolicies(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no input and returns nothing; the caller blocks for as long as the remote call runs.
	 */
	public static void maintainDB() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.maintainDB();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the PolicyDataEx record for one policy id as received.
	 */
	public static PolicyDataEx getPolicyDataEx(int policyId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getPolicyDataEx(policyId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the boolean answer from the service; this is a separate remote call from
	 * getPolicyState.
	 */
	public static boolean isPolicyActive(int policyId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.isPolicyActive(policyId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Reads one global setting as a String; conversion to numbers or booleans is left to callers.
	 */
	public static String getGlobalProperty(GlobalProperty property) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getGlobalProperty(property);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Writes the value as a String, with no format check here.
	 */
	public static void setGlobalProperty(GlobalProperty property, String value) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setGlobalProperty(property, value);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the service's collection flag as a boolean.
	 */
	public static boolean getCollectionState() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getCollectionState();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the collection flag; nothing is returned.
	 */
	public static void setCollectionState(boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setCollectionState(enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards the time window and query type to the service's getQueryAggregationPeriodList and
	 * returns its periods.
	 */
	public static AggregationPeriod[] getQueryAggegationPeriodList(Date startTime, Date endTime, QueryType queryType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getQueryAggregationPeriodList(startTime, endTime, queryType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Metric counterpart of the query version, forwarded to getMetricAggregationPeriodList.
	 */
	public static AggregationPeriod[] getMetricAggegationPeriodList(Date startTime, Date endTime, MetricType metricType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getMetricAggregationPeriodList(startTime, endTime, metricType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends entity, query type, aggregation level, time window and the int aggPeriod unchanged and
	 * returns the first EnumerationData.
	 */
	public static EnumerationData getQueryData(int entityId, QueryType queryType, AggregationLevel aggregationLevel, Date startTime, Date endTime, int aggPeriod) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getQueryData(entityId, queryType, aggregationLevel, startTime, endTime, aggPeriod);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes an int enumeration handle and returns the next EnumerationData for it.
	 */
	public static EnumerationData getNextData(int enumerationHandle) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getNextData(enumerationHandle);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Metric counterpart of getQueryData, with the same argument order.
	 */
	public static EnumerationData getMetricData(int entityId, MetricType metricType, AggregationLevel aggregationLevel, Date startTime, Date endTime, int aggPeriod) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getMetricData(entityId, metricType, aggregationLevel, startTime, endTime, aggPeriod);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns raw PtData points between two dates for one measurement type and value type.
	 */
	public static PtData[] getRawMeasurementsData(int entityId, Date startDate, Date endDate, MeasurementType measurementType, DatalogicConstants.ValueType valueType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRawMeasurementsData(entityId, startDate, endDate, measurementType, valueType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the enabled flag of one event as the service reports it.
	 */
	public static boolean getEventState(int eventId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEventState(eventId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sets the enabled flag of one event; removeCustomEvent below also uses this call.
	 */
	public static void setEventState(int eventId, boolean enable) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setEventState(eventId, enable);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the service's int result; the condition operator, threshold and evalPeriod go out
	 * unchanged, with no range checks here.
	 */
	public static int defineNotification(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.defineNotification(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same arguments as defineNotification, forwarded to the service's defineCustomEvent.
	 */
	public static int defineCustomEvent(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.defineCustomEvent(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Updates threshold, evaluation period and description of one notification by id.
	 */
	public static void updateNotification(int eventId, int threshold, int evalPeriod, String eventDescription) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateNotification(eventId, threshold, evalPeriod, eventDescription);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Custom-event counterpart of updateNotification.
	 */
	public static void updateCustomEvent(int eventId, int threshold, int evalPeriod, String eventDescription) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateCustomEvent(eventId, threshold, evalPeriod, eventDescription);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Makes two remote calls: the notification is disabled first and then removed. If disabling
	 * throws, removal is never attempted; if removal throws, the notification is left disabled.
	 */
	public static void removeNotification(int eventId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setNotificationState(eventId, false);
			rmiIntf.removeNotification(eventId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same two-step order as removeNotification, but it disables through setEventState before
	 * calling removeCustomEvent.
	 */
	public static void removeCustomEvent(int eventId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setEventState(eventId, false);
			rmiIntf.removeCustomEvent(eventId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the CustomEventData record for one notification id.
	 */
	public static CustomEventData getNotificationData(int eventId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getNotificationData(eventId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same record type as getNotificationData, read through the custom-event call.
	 */
	public static CustomEventData getCustomEventData(int eventId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getCustomEventData(eventId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the notification ids the service lists for one entity.
	 */
	public static int[] enumerateNotifications(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateNotifications(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the custom-event ids listed for one entity.
	 */
	public static int[] enumerateCustomEvents(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateCustomEvents(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sets the enabled flag of one notification; removeNotification calls the same remote method
	 * with false.
	 */
	public static void setNotificationState(int notificationId, boolean enable) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setNotificationState(notificationId, enable);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Registers a handler URL string and returns the service's int result; the URL is not
	 * validated here.
	 */
	public static int subscribeEventHandler(String handlerURL) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.subscribeEventHandler(handlerURL);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes one handler by the int id the service uses.
	 */
	public static void unsubscribeEventHandler(int handlerId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.unsubscribeEventHandler(handlerId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the ids of all registered handlers.
	 */
	public static int[] enumerateEventHandlers() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateEventHandlers();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the URL string stored for one handler id.
	 */
	public static String getEventHandler(int handlerId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEventHandler(handlerId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the whole array of predefined event types in one remote call.
	 */
	public static void subscribePredefinedEvent(PredefinedEventType []eventTypes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.subscribePredefinedEvent(eventTypes);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the array of event types to unsubscribe in one call.
	 */
	public static void unsubscribePredefinedEvent(PredefinedEventType []eventTypes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.unsubscribePredefinedEvent(eventTypes);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the latest raw point for one entity and query type.
	 */
	public static RawPtData getLatestQueryData(int entityId, QueryType queryType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestQueryData(entityId, queryType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Metric counterpart of getLatestQueryData.
	 */
	public static RawPtData getLatestMetricData(int entityId, MetricType metricType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestMetricData(entityId, metricType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to the service's getRealTimePduData for one entity.
	 */
	public static RealTimePduData getRTPDUData(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimePduData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to getRealTimeCduData for one entity.
	 */
	public static RealTimeCduData getRTCDUData(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimeCduData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to getRealTimeUpsData for one entity.
	 */
	public static RealTimeUpsData getRTUPSData(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimeUpsData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends one LocationInfo object for one entity; nothing is returned.
	 */
	public static void setLocationInfo(int entityId, LocationInfo info) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setLocationInfo(entityId, info);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Recursive form of enumerateEntitiesWithDetails with the same arguments.
	 */
	public static EntityDetailedInfo[] enumerateEntitiesWithDetailsRecursively(int entityId, EntityType entityType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateEntitiesWithDetailsRecursively(entityId, entityType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Reads a single property across the entities of a type under entityId, returned as detail
	 * records.
	 */
	public static EntityDetailedInfo[] getEntityPropertyRecursively(int entityId, EntityType entityType, EntityProperty entityProperty) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityPropertyRecursively(entityId, entityType, entityProperty );
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Plural form of getEntityPropertyRecursively, taking an array of properties.
	 */
	public static EntityDetailedInfo[] getEntityPropertiesRecursively(int entityId, EntityType entityType, EntityProperty[] entityProperties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityPropertiesRecursively(entityId, entityType, entityProperties );
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one int estimate for one entity.
	 */
	public static int getActiveIdlePowerEstimation(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getActiveIdlePowerEstimation(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Batch form of getActiveIdlePowerEstimation: one id array in, one int array out, as the
	 * service builds it.
	 */
	public static int[] getAllActiveIdlePowerEstimation(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllActiveIdlePowerEstimation(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one int per entity as the service builds the array.
	 */
	public static int[] getAllObservedMaxPower(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllObservedMaxPower(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns a two-dimensional long array as received; its layout per entity is defined by the
	 * service.
	 */
	public static long[][] getAllAveragePower(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllAveragePower(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the Date reported by the service, not the console's own clock.
	 */
	public static Date getSystemTime() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getSystemTime();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends entity, history type, aggregation level and time window; unlike getQueryData it takes
	 * no aggPeriod.
	 */
	public static EnumerationData getPolicyHistory(int entityId, HistoryType historyType, AggregationLevel aggregationLevel, Date startTime, Date endTime) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getPolicyHistory(entityId, historyType, aggregationLevel, startTime, endTime);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns all server power profiles the service holds.
	 */
	public static ServerPowerProfile[] enumerateServerPowerProfiles() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateServerPowerProfiles();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Network-device counterpart of enumerateServerPowerProfiles.
	 */
	public static NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateNetworkDevicePowerProfiles();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Storage-device counterpart of enumerateServerPowerProfiles.
	 */
	public static StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateStorageDevicePowerProfiles();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Adds one server profile and returns the service's int result.
	 */
	public static int addServerPowerProfile(ServerPowerProfile serverPowerProfile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addServerPowerProfile(serverPowerProfile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Adds one network-device profile and returns the service's int result.
	 */
	public static int addNetworkDevicePowerProfile(NetworkDevicePowerProfile networkDevicePowerProfile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addNetworkDevicePowerProfile(networkDevicePowerProfile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Adds one storage-device profile and returns the service's int result.
	 */
	public static int addStorageDevicePowerProfile(StorageDevicePowerProfile storageDevicePowerProfile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addStorageDevicePowerProfile(storageDevicePowerProfile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the whole profile object for the update; nothing is returned.
	 */
	public static void updateServerPowerProfile(ServerPowerProfile serverPowerProfile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateServerPowerProfile(serverPowerProfile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Network-device counterpart of updateServerPowerProfile.
	 */
	public static void updateNetworkDevicePowerProfile(NetworkDevicePowerProfile networkDevicePowerProfile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateNetworkDevicePowerProfile(networkDevicePowerProfile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Storage-device counterpart of updateServerPowerProfile.
	 */
	public static void updateStorageDevicePowerProfile(StorageDevicePowerProfile storageDevicePowerProfile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateStorageDevicePowerProfile(storageDevicePowerProfile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes one server profile by id.
	 */
	public static void removeServerPowerProfile(int profileId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removeServerPowerProfile(profileId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes one network-device profile by id.
	 */
	public static void removeNetworkDevicePowerProfile(int profileId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removeNetworkDevicePowerProfile(profileId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes one storage-device profile by id.
	 */
	public static void removeStorageDevicePowerProfile(int profileId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removeStorageDevicePowerProfile(profileId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns outlet states as an array of strings, exactly as the service gives them.
	 */
	public static String[] getOutletState(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getOutletState(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}


	/**
	 * Realtime port status for one entity, fetched through its own remote call.
	 */
	public static PortStatusData getRealtimePortStatusById(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealtimePortStatusById(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Latest stored port status; a separate call from the realtime variant above.
	 */
	public static PortStatusData getLatestPortStatusById(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestPortStatusById(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * rowIndex is a String sent unchanged together with the entity id.
	 */
	public static String getPortNameById(int entityId, String rowIndex) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getPortNameById(entityId, rowIndex);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Always uses PowerOffOption.SOFT_OFF; the two-argument overload further down lets the caller
	 * choose the option.
	 */
	public static void powerOff(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOff(ids, PowerOffOption.SOFT_OFF);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the SensorData record for one entity.
	 */
	public static SensorData getSensorData(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getSensorData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns an array of realtime sensor readings for one entity.
	 */
	public static GenericSensorData[] getRealTimeSensorData(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimeSensorData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the realtime component faults for one entity.
	 */
	public static ComponentFault[] getRealTimeComponentFaults(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimeComponentFaults(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the first EnumerationRawData for a dump over a date range; getNextRawData takes an
	 * int handle for further data.
	 */
	public static EnumerationRawData dumpMeasurementData(int entityId, QueryType queryType, Date startDate, Date endDate) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.dumpMeasurementData(entityId, queryType, startDate, endDate);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Metric counterpart of dumpMeasurementData.
	 */
	public static EnumerationRawData dumpMetricData(int entityId, MetricType metricType, Date startDate, Date endDate) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.dumpMetricData(entityId, metricType, startDate, endDate);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Dumps CPU telemetry for every server in the window; it takes no entity argument.
	 */
	public static ServerCPUTelemetry[] dumpServerCPUTelemetry(Date startTime, Date endTime) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.dumpServerCPUTelemetry(startTime, endTime);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Raw-data counterpart of getNextData, taking the same kind of int handle.
	 */
	public static EnumerationRawData getNextRawData(int enumerationHandle) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getNextRawData(enumerationHandle);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Arguments go out in the order entityType, top, begin, end, entityId, which puts the entity
	 * last rather than first as most calls here do.
	 */
	public static PtData[] getTopITEquipmentPower(EntityType entityType, int top, Date begin, Date end, int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getTopITEquipmentPower(entityType, top, begin, end, entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Powers on one server by id; nothing is returned.
	 */
	public static void powerOnServer(int id) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOnServer(id);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Single-server power-off with an explicit option.
	 */
	public static void powerOffServer(int id, PowerOffOption option) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOffServer(id, option);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Powers on a batch of entities in one remote call.
	 */
	public static void powerOn(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOn(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Batch power-off with an explicit option; the one-argument overload fixes the option to
	 * SOFT_OFF.
	 */
	public static void powerOff(int[] entityIds, PowerOffOption option) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOff(entityIds, option);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends a description and the power/utilization samples, and returns the service's int result.
	 */
	public static int addPowerModel(String description, PowerUtilizationData[] powerUtilizationData) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addPowerModel(description, powerUtilizationData);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Lists the stored models as ModelInfo records.
	 */
	public static ModelInfo[] enumeratePowerModels() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumeratePowerModels();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes one model by id.
	 */
	public static void removePowerModel(int modelId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removePowerModel(modelId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns a double prediction for one model from the given utilization values.
	 */
	public static double predictPower(int modelId, double[] utilizationData) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.predictPower(modelId, utilizationData);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no arguments and returns the ids the service reports as monitored.
	 */
	public static int[] getMonitoredDevices() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getMonitoredDevices();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Group-scoped overload of getMonitoredDevices.
	 */
	public static int[] getMonitoredDevices(int groupId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getMonitoredDevices(groupId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Group-scoped list of ids the service reports as failed to monitor.
	 */
	public static int[] getFailedToMonitoredDevices(int groupId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getFailedToMonitoredDevices(groupId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one aggregate utilization record for a group.
	 */
	public static GroupUtilization aggregateGroupUtilization(int groupId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.aggregateGroupUtilization(groupId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * utilizationType is a raw int and filterCabinetPDU a flag, both forwarded unchanged; one
	 * record per group comes back.
	 */
	public static GroupUtilizationEx[] aggregateGroupUtilizationBatch(int entityId, EntityType type, int utilizationType, boolean filterCabinetPDU) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.aggregateGroupUtilizationBatch(entityId, type, utilizationType, filterCabinetPDU);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Unlike most methods this one receives JSON text from the service and decodes it here into
	 * EntityDetailedInfoEx records.
	 */
	public static EntityDetailedInfoEx[] getSubEntityDetails(int entityId, EntityType entityType, boolean getRack, boolean getPath) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			String json = rmiIntf.getSubEntityDetailsJson(entityId, entityType, getRack, getPath);
			// A JSON literal null gives a null array. Malformed JSON, or a property the class
			// lacks (Jackson fails on those by default), throws, and generateException reports it
			// with SDK code 0.
			EntityDetailedInfoEx [] ret = objectMapper.readValue(json, EntityDetailedInfoEx[].class);
			return ret;
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Recursive counterpart of getSubEntityDetails, with the same JSON decoding and the same
	 * failure handling.
	 */
	public static EntityDetailedInfoEx[] getSubEntityDetailsRecursively(int entityId, EntityType entityType, boolean getRack, boolean getPath) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			String json = rmiIntf.getSubEntityDetailsRecursivelyJson(entityId, entityType, getRack, getPath);
			EntityDetailedInfoEx [] ret = objectMapper.readValue(json, EntityDetailedInfoEx[].class);
			return ret;
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * dataType is a free String forwarded unchanged, with no check against known values.
	 */
	public static PtData[] getAllCurrentMeasurementData(EntityType entityType, String dataType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllCurrentMeasurementData(entityType, dataType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one int from the service for one entity.
	 */
	public static int getTemperatureRise(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getTemperatureRise(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * percentile is a double forwarded unchanged; no range is enforced here.
	 */
	public static UtilizationMetric[] getUtilizationMetrics(int[] entityIds, double percentile) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getUtilizationMetrics(entityIds, percentile);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns component temperature health records for one server.
	 */
	public static TemperatureHealthSensorData[] getServerComponentTemperatureHealthStatus(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getServerComponentTemperatureHealthStatus(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns model status records for the selected entity.
	 */
	public static CoolingDetectionModelStatus[] getCoolingDetectionModelStatus(int selectedEntityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getCoolingDetectionModelStatus(selectedEntityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Asks the service to rebuild the model for one entity; nothing is returned.
	 */
	public static void rebuildCoolingDetectionModel(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.rebuildCoolingDetectionModel(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to the service's getLatestPredictiveFanFailure, the same call isFanFailureEnabled
	 * uses as a probe.
	 */
	public static PredictiveFanFailureInfo[] getLatestPredictiveFanFailureData() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestPredictiveFanFailure();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the fan failure model status for one entity.
	 */
	public static FanFailureModelStatus getFanFailureModelStatus(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getFanFailureModelStatus(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Asks the service to rebuild the fan failure model for one entity.
	 */
	public static void rebuildFanFailureModel(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.rebuildFanFailureModel(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Probes by calling getLatestPredictiveFanFailure and discarding the result. It returns false
	 * only when that call throws an exception whose message equals "Fan failure monitoring is
	 * disabled", ignoring case. Success, any other exception or a null message all give true. It
	 * does not call init and never throws ConsoleStubException.
	 */
	public static boolean isFanFailureEnabled() {
		try {
			rmiIntf.getLatestPredictiveFanFailure();
		} catch (Exception e) {
			if ("Fan failure monitoring is disabled".equalsIgnoreCase(e.getMessage())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the ids of entities the service currently marks as unhealthy.
	 */
	public static int[] getLatestUnhealthyEntities() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestUnhealthyEntities();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns full health records for the entities the service currently marks as unhealthy.
	 */
	public static HealthData[] getLatestUnhealthyEntityData() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestUnhealthyEntityData();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * type is a String forwarded with the id array; the records come back as the service orders
	 * them.
	 */
	public static HealthData[] getLatestHealthDataById(int[] ids, String type) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestHealthDataById(ids, type);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Same health records as getLatestHealthDataById, but for all entities of the given type
	 * string.
	 */
	public static HealthData[] getAllLatestHealthDatas(String type) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllLatestHealthDatas(type);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the SEL log entries for one entity id.
	 */
	public static LogEntry[] getSelLogEntryList(int id) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getSelLogEntryList(id);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * getRealtimeHealthDataById
	 * @param id
	 * @return HealthData
	 * @throws ConsoleStubException
	 */
	public static HealthData getRealtimeHealthDataById(int id) throws ConsoleStubException {
		// Realtime fetch for one id, separate from the latest-stored health calls above.
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealtimeHealthDataById(id);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the latest telemetry records for one entity.
	 */
	public static TelemetryData[] getLatestTelemetry(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestTelemetry(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * getRealTimeSmartData
	 * @param id
	 * @return RealTimeSmartData[]
	 * @throws ConsoleStubException
	 */
	public static RealTimeSmartData[] getRealTimeSmartData(int id) throws ConsoleStubException {
		// Returns one RealTimeSmartData array per call for a single id.
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimeSmartData(id);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Both arguments are enums forwarded unchanged; the statistics come back as received.
	 */
	public static FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn baseOn, FailureType failureType) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getFailureIndicator(baseOn, failureType);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the per-entity result array without inspecting it, so partial failures must be
	 * checked by the caller; autoResetSvr is forwarded as given.
	 */
	public static EntityProvisioningResult[] provisionFirmware(EntityProvisioningOption[] entityProvisioningOptions, String folder, boolean autoResetSvr) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.provisionFirmware(entityProvisioningOptions, folder, autoResetSvr);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * includeBuildIn is forwarded as given to decide whether built-in attributes are listed.
	 */
	public static CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuildIn) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.enumerateCustomAttributes(includeBuildIn);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Adds one attribute by name and type; nothing is returned.
	 */
	public static void addCustomAttribute(String name, CustomAttributeType type) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.addCustomAttribute(name, type);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Renames one attribute by id.
	 */
	public static void updateCustomAttribute(int id, String name) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateCustomAttribute(id, name);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Removes several attributes in one call.
	 */
	public static void removeCustomAttribute(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.removeCustomAttribute(ids);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns a map keyed by Integer, as the service builds it; values are untyped Object.
	 */
	public static Map<Integer, Object> getEntityCustomAttributes(int entityId)
			throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityCustomAttributes(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload of addEntity that also sends a custom-attribute map keyed by Integer.
	 */
	public static int addEntity(EntityType entityType, Property[] properties,
			boolean forceAddition, Map<Integer, Object> customAttributes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addEntity(entityType, properties, forceAddition, customAttributes);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload of setEntityProperties that also sends a custom-attribute map.
	 */
	public static void setEntityProperties(int entityId, Property[] properties,
			boolean enforce, Map<Integer, Object> customAttributes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setEntityProperties(entityId, properties, enforce, customAttributes);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns stored inventory for the given ids.
	 */
	public static Inventory[] getEntityInventory(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityInventory(ids);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Receives JSON from the service and decodes it into Inventory records with the shared mapper;
	 * decoding errors are reported through generateException with SDK code 0.
	 */
	public static Inventory[] getPartialEntityInventory(int[] ids, List<String> categoryTypes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			String json = rmiIntf.getPartialEntityInventoryJson(ids, categoryTypes);
			return objectMapper.readValue(json, Inventory[].class);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Realtime counterpart of getEntityInventory with the same id array.
	 */
	public static Inventory[] getRealtimeEntityInventory(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealtimeEntityInventory(ids);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the export result for one entity and INI file name.
	 */
	public static EntityExportIniResult getIni(int entityId, String iniFileName) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getIni(entityId, iniFileName);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Both flags are forwarded unchanged, and the per-entity results are returned without checks.
	 */
	public static EntityProvisioningResult[] deployBiosOptions(int[] entityIds,
			String iniFileName, boolean checkBoisVersion, boolean autoResetSvr) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.deployBiosOptions(entityIds, iniFileName, checkBoisVersion, autoResetSvr);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * option, redfishOption and value are plain strings sent unchanged for every entity in the
	 * array.
	 */
	public static EntityProvisioningResult[] setBiosOption(int[] entityIds, String option,
			String redfishOption, String value) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.setBiosOption(entityIds, option, redfishOption, value);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns firmware version properties for one entity.
	 */
	public static Property[] getLatestFirmwareVersion(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestFirmwareVersion(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * isRedfish and autoResetServer are forwarded as given; per-entity results come back as
	 * received.
	 */
	public static EntityProvisioningResult[] mountISO(int[] entityIds,
			String isoPath, boolean autoResetServer, boolean isRedfish) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.mountISO(entityIds, isoPath, autoResetServer, isRedfish);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Mirror of mountISO with the same argument list.
	 */
	public static EntityProvisioningResult[] unmountISO(int[] entityIds,
			String isoPath, boolean autoResetServer, boolean isRedfish) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.unmountISO(entityIds, isoPath, autoResetServer, isRedfish);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Latest stored CPU telemetry for one entity.
	 */
	public static ServerCPUTelemetry getLatestCPUTelemetryData(int entityId)
			throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestCPUTelemetryData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Realtime counterpart of getLatestCPUTelemetryData.
	 */
	public static ServerCPUTelemetry getRealtimeCPUTelemetryData(int entityId)
			throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealtimeCPUTelemetryData(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Range detection. A DcmDiscoverFailureException here takes the generic generateException
	 * path, not genDiscoveryFailureException.
	 */
	public static EntityDetectInfo[] detectEntities(String startIP,
			String endIP, String netMask, ProtocolType protocolType,
			Property[] properties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.detectEntities(startIP, endIP, netMask, protocolType, properties);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Maps the reason of a single-device detection failure to a console code: AUTHTICATION,
	 * CONNECT and TIMEOUT each get their own code, and any other reason ERR_UNKNOWN. The SDK code
	 * is fixed at 0, the exception's message is used without localization, nothing is logged, and
	 * the original exception is not passed to the constructor.
	 */
	private static ConsoleStubException genDiscoveryFailureException(DcmDiscoverFailureException e)
	{
		int consoleErrorCode = 0;
		switch(e.getReason()) {
			case AUTHTICATION :
				consoleErrorCode = ConsoleErrorCode.ERR_DETECT_OS_AUTH_FAILED;
				break;
			case CONNECT :
				consoleErrorCode = ConsoleErrorCode.ERR_DETECT_OS_CONN_FAILED;
				break;
			case TIMEOUT :
				consoleErrorCode = ConsoleErrorCode.ERR_DETECT_OS_TIMEOUT;
				break;
			default:
				consoleErrorCode = ConsoleErrorCode.ERR_UNKNOWN;
				break;
		}
		return new ConsoleStubException(e.getMessage(), consoleErrorCode, 0L);
	}

	/**
	 * The discovery-specific catch comes first so those failures keep their reason-based code; all
	 * other exceptions, including a failed init, take the generic path.
	 */
	public static EntityDetectInfo detectEntity(ProtocolType protocolType, Property[] properties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.detectEntity(protocolType, properties);
		} catch (DcmDiscoverFailureException e) {
			throw genDiscoveryFailureException(e);
		}catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * oid is sent as a string together with the entity id, and the walk results come back as an
	 * array.
	 */
	public static SnmpVariable[] getRealTimeSnmpWalkData(int entityId, String oid) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRealTimeSnmpWalkData(entityId, oid);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns per-entity results for resetting BIOS settings on the given ids.
	 */
	public static EntityProvisioningResult[] loadBiosDefaultSettings(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.loadBiosDefaultSettings(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * enable is a String, not a boolean, and is forwarded unchanged with the target.
	 */
	public static EntityProvisioningResult[] overrideBootSource(int[] entityIds, String target, String enable, boolean autoResetServer) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.overrideBootSource(entityIds, target, enable, autoResetServer);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one firmware inventory list per entity as the service builds them.
	 */
	public static FirmwareInventoryList[] getFirmwareInventoryList(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getFirmwareInventoryList(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the update parameters the service reports for the given entities.
	 */
	public static FirmwareSimpleUpdateParameter[] getFirmwareSimpleUpdateParameters(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getFirmwareSimpleUpdateParameters(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * user and password travel as plain String arguments in the remote call, next to the firmware
	 * id, protocol and image URL.
	 */
	public static FirmwareSimpleUpdateTracking[] doFirmwareSimpleUpdate(int[] entityIds, String user, String password, String firmwareId, String transferProtocol, String imageUrl) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.doFirmwareSimpleUpdate(entityIds, user, password, firmwareId, transferProtocol, imageUrl);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns tracking records for the given entities.
	 */
	public static FirmwareSimpleUpdateTracking[] trackFirmwareSimpleUpdateProgress(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.trackFirmwareSimpleUpdateProgress(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to the remote method of the same name; the tracking records are returned as
	 * received.
	 */
	public static FirmwareSimpleUpdateTracking[] getandClearAllFirmwareSimpleUpdateFinalResult(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getandClearAllFirmwareSimpleUpdateFinalResult(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no arguments and returns tracking records for every update the service knows of.
	 */
	public static FirmwareSimpleUpdateTracking[] getAllFirmwareSimpleUpdateProgressResult() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllFirmwareSimpleUpdateProgressResult();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * port is an int outlet number sent with the entity id.
	 */
	public static void powerOnOutlet(int entityId, int port) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOnOutlet(entityId, port);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Mirror of powerOnOutlet.
	 */
	public static void powerOffOutlet(int entityId, int port) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.powerOffOutlet(entityId, port);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * forceOverwrite is forwarded with the health records pushed for one entity.
	 */
	public static void pushHealthData(int entityId, HealthRawData[] healthData, boolean forceOverwrite) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.pushHealthData(entityId, healthData, forceOverwrite);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the latest SEL dump record for one entity.
	 */
	public static EntityDumpingSelLog getLatestDumpingSelLog(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestDumpingSelLog(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns every SEL rule the service holds.
	 */
	public static SELRule[] getAllSELRules() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getAllSELRules();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Adds one rule and returns the service's int result.
	 */
	public static int addSELRule(SELRule rule) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.addSELRule(rule);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the whole rule object for the update.
	 */
	public static void updateSELRule(SELRule rule) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateSELRule(rule);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Deletes one rule by id.
	 */
	public static void deleteSELRule(int id) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.deleteSELRule(id);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Entity ids and query types are two separate arrays sent in one call.
	 */
	public static LatestQueryData[] getMultipleLatestQueryData(int[] entityIds, QueryType[] queryTypes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getMultipleLatestQueryData(entityIds, queryTypes);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Metric counterpart of getMultipleLatestQueryData.
	 */
	public static LatestMetricData[] getMultipleLatestMetricData(int[] entityIds, MetricType[] metricTypes) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getMultipleLatestMetricData(entityIds, metricTypes);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Creates a task for one entity and returns the service's int result.
	 */
	public static int createDiagnosisTask(int entityId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.createDiagnosisTask(entityId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload that also sends a keyValues string.
	 */
	public static int createDiagnosisTask(int entityId, String keyValues) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.createDiagnosisTask(entityId, keyValues);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the status object for one task id.
	 */
	public static DiagnosisTaskStatus queryDiagnosisTaskStatus(int taskId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.queryDiagnosisTaskStatus(taskId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Cancels one task by id; nothing is returned.
	 */
	public static void cancelDiagnosisTask(int taskId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.cancelDiagnosisTask(taskId);
		}
		catch (Exception e) {
			throw generateException(e);
		}

	}

	/**
	 * Returns the task result as a single String.
	 */
	public static String getDiagnosisTaskResult(int taskId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getDiagnosisTaskResult(taskId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload that targets an address instead of an entity id; port and protocol are strings and
	 * the extra info map is forwarded as given.
	 */
	public static int createDiagnosisTask(String address, String port, String protocol, Map<String, String> addtionalInfo)
															throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.createDiagnosisTask(address, port, protocol, addtionalInfo);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns the boolean answer from the service.
	 */
	public static boolean isIPMIToolAvailable() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.isIPMIToolAvailable();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload of defineNotification that adds a subtargetId string at the end.
	 */
	public static int defineNotification(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled, String subtargetId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.defineNotification(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled, subtargetId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload of defineCustomEvent with subtargetId.
	 */
	public static int defineCustomEvent(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled, String subtargetId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.defineCustomEvent(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, enabled, subtargetId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload of updateNotification with subtargetId.
	 */
	public static void updateNotification(int eventId, int threshold, int evalPeriod, String eventDescription, String subtargetId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateNotification(eventId, threshold, evalPeriod, eventDescription, subtargetId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Overload of updateCustomEvent with subtargetId.
	 */
	public static void updateCustomEvent(int eventId, int threshold, int evalPeriod, String eventDescription, String subtargetId) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.updateCustomEvent(eventId, threshold, evalPeriod, eventDescription, subtargetId);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * absolutePath and mode are forwarded unchanged; the script's output comes back as one String.
	 */
	public static String runHAUtilScript(String absolutePath, String mode) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.runHAUtilScript(absolutePath, mode);
		}
		catch (Exception e) {
			throw generateException(e);
		}

	}

	/**
	 * Returns failure records for the given ids within the date range.
	 */
	public static EntityFailureRecord[] getEntityFailureRecordsForAll(int[] ids, Date begin, Date end) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityFailureRecordsForAll(ids, begin, end);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * DcmSSONoAvailablePortException is rethrown unchanged, so callers can handle it apart from
	 * every other failure, which is converted as usual.
	 */
	public static SSOLaunchOption launchSSOProxy(int entityId) throws ConsoleStubException, DcmSSONoAvailablePortException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.launchSSOProxy(entityId);
		}
		catch (DcmSSONoAvailablePortException e) {
			throw e;
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no arguments and returns the telemetry array as received.
	 */
	public static SiAASTelemetry[] dumpSiAASTelemetry() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.dumpSiAASTelemetry();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Cancels queued firmware updates for the given entities.
	 */
	public static void cancelFirmwareSimpleUpdateInQueue(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.cancelFirmwareSimpleUpdateInQueue(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Cancels queued provisioning tasks for the given entities.
	 */
	public static void cancelProvisioningTaskInQueue(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.cancelProvisioningTaskInQueue(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the whole array of records in one call.
	 */
	public static void setEntityPueCef(PueCefData[] data) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setEntityPueCef(data);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns records for the given ids as the service builds them.
	 */
	public static PueCefData[] getEntityPueCef(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntityPueCef(ids);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns a nested list of string arrays, passed through without change.
	 */
	public static List<List<String[]>> getFirmwareVersionFromInventory(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getFirmwareVersionFromInventory(ids);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns one String per id in a list.
	 */
	public static List<String> getBiosVersionFromInventory(int[] ids) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getBiosVersionFromInventory(ids);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * ids and isInsPwr are sent as two parallel arrays; nothing here checks that their lengths
	 * match.
	 */
	public static Date[] getLatestDataTime(int[] ids, boolean[] isInsPwr) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getLatestDataTime(ids, isInsPwr);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Returns report entries for the given time window.
	 */
	public static List<EntitySystemStatusReport> getEntitySystemStatusReport(Date startTime, Date endTime) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getEntitySystemStatusReport(startTime, endTime);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Resets stored characteristics for the given entities.
	 */
	public static void resetServerPowerCharacteristic(int[] entityIds) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.resetServerPowerCharacteristic(entityIds);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to the service's setRenewableSetting.
	 */
	public static void setRenewableEnergySetting(RenewableEnergySetting config) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.setRenewableSetting(config);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Forwards to the service's getRenewableSetting.
	 */
	public static RenewableEnergySetting getRenewableEnergySetting() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getRenewableSetting();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * group is an int id forwarded unchanged.
	 */
	public static PowerStatusStatisticInfo getPowerStatusStatistics(int group) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.getPowerStatusStatistics(group);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Sends the candidate address records and returns the array the service gives back.
	 */
	public static EntityAddressInfo[] filterExisingDevices(
			EntityAddressInfo[] candidaties) throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			return rmiIntf.filterExisingDevices(candidaties);
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}

	/**
	 * Takes no arguments and returns nothing; the call is forwarded as is.
	 */
	public static void initEnergyDataIfUpgradeToDcm52() throws ConsoleStubException {
		try {
			if (rmiIntf == null) {
				init(null);
			}
			rmiIntf.initEnergyDataIfUpgradeToDcm52();
		}
		catch (Exception e) {
			throw generateException(e);
		}
	}
}
