/*
 * A static facade over one remote RMI interface, looked up by name in the RMI registry on the
 * local host. Every method shares one cached stub: if it is null, the method first calls init()
 * and then passes the call to the remote object. Each forwarding method logs any exception and
 * rethrows it as JVServiceException. init() leaves the stub null when the lookup fails, so the
 * next call tries to connect again. getJvStatus differs from the rest: it never throws, returns 1
 * or 0, and reconnects once if the cached stub stops answering.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.jonesview.server.rmi.JvRmiInterface;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;

import java.rmi.Naming;
import java.util.Date;

public class JVStub {
	/**
	 * Registry URL for Naming.lookup: the local host, the default RMI registry port 1099, and the
	 * bound name JvMgmt.
	 */
	private static final String RMI_NAME = "//127.0.0.1:1099/JvMgmt";
	/**
	 * The cached remote reference shared by every method; null means not connected, and any method
	 * that finds null runs init() again. It is volatile so a stub set by one thread is seen by the
	 * others.
	 */
	private static volatile JvRmiInterface stub = null;

	/**
	 * Replaces the cached stub. On any lookup failure it sets the stub to null and only logs a
	 * warning, so callers must test the stub afterwards rather than rely on an exception.
	 */
	public static void init() {
		try {
			stub = (JvRmiInterface) Naming.lookup(RMI_NAME);
		} catch (Exception e) {
			stub = null;
			AppLogger.warn("Connect to JV service failed: " + e.getMessage());
		}
	}

	/**
	 * Logs the failure, then wraps it with the original as the cause; callers throw the returned
	 * value so the compiler sees the method end in a throw.
	 */
	private static JVServiceException generateExp(Exception e) {
		AppLogger.error(e.getMessage());
		return new JVServiceException(e.getMessage(), e);
	}

	/**
	 * Returns 1 when the service answers a cheap enumerateServers probe and 0 otherwise; the
	 * probe's result is discarded.
	 */
	public static int getJvStatus() {
		if (stub == null) {
			init();
		}
		if (stub == null) {
			return 0;
		}
		try {
			stub.enumerateServers();
			return 1;
		} catch (Exception e) {
			// The cached stub may be stale; reconnect and try once more
			init();
			// Reconnecting also failed, so the service counts as down.
			if (stub == null) {
				return 0;
			}
			try {
				stub.enumerateServers();
				return 1;
			} catch (Exception e1) {
				return 0;
			}
		}
	}

	/**
	 * The same shape as every forwarder below: connect lazily, then forward. If init() leaves the
	 * stub null, the NullPointerException from the call is caught and wrapped like any remote
	 * failure.
	 */
	public static int[] getAllServicePort(String host) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.getAllServicePort(host);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static void addServer(int deviceId, String host, int port) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			stub.addServer(deviceId, host, port);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static void delServer(int deviceId, boolean delHistData) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			stub.delServer(deviceId, delHistData);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static int[] enumerateServers() throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.enumerateServers();
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static JvServerData getJvServer(int deviceId) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.getJvServer(deviceId);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static int defineEvent(JvEvent event) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.defineEvent(event);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	/**
	 * Despite the parameter name, QReqHandler.jvDefineEvent passes event ids from enumerateEvents
	 * here.
	 */
	public static void removeEvent(int deviceId) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			stub.removeEvent(deviceId);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static JvEvent[] enumerateEvents(int deviceId) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.enumerateEvents(deviceId);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	/**
	 * The dates are passed as given; nothing here checks that the start is before the end or that
	 * either is non-null.
	 */
	public static JvEventData[] queryEventData(int deviceId, java.util.Date startTime, java.util.Date endTime)
			throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.queryEventData(deviceId, startTime, endTime);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static void removeEventData(int deviceId) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			stub.removeEventData(deviceId);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static PerformanceData[] getPerformanceData(int deviceId, java.util.Date startTime, java.util.Date endTime)
			throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.getPerformanceData(deviceId, startTime, endTime);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static JvHistogram getHistogram(int deviceId, java.util.Date startTime, java.util.Date endTime) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.getHistogram(deviceId, startTime, endTime);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	/**
	 * QReqHandler toggles this flag to switch between automatic and manual events, and sets it
	 * again after re-registering a server.
	 */
	public static void setAutoEventStatus(int deviceId, boolean isEnable) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			stub.setAutoEventStatus(deviceId, isEnable);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static boolean getAutoEventStatus(int deviceId) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.getAutoEventStatus(deviceId);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}

	public static JvTopology getTopology(int deviceId) throws JVServiceException {
		if (stub == null) {
			init();
		}
		try {
			return stub.getTopology(deviceId);
		} catch (Exception e) {
			throw generateExp(e);
		}
	}
}
