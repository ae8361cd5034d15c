/*
 * Static handlers that turn console request beans into JVStub calls and turn remote results back
 * into console beans. The handlers keep no state of their own: all remote state sits behind
 * JVStub, and JVServiceException passes through to the caller. Defining an event replaces
 * everything: all existing events are removed before a new manual event is defined or the
 * automatic-event flag is changed. Changing a server with a non-blank IP deletes and re-adds its
 * registration while keeping its history and its automatic-event setting.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.IdArrayResponse;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.jonesview.server.rmi.helper.JvConditionOperator;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;

import java.util.HashMap;

public class QReqHandler {
	/**
	 * Never throws: the status is 1 when the service answers and 0 otherwise.
	 */
	public static QJvStatus jvGetStatus() {
		QJvStatus r = new QJvStatus();
		r.setStatus(JVStub.getJvStatus());
		return r;
	}

	public static JvHistogram jvGetHistogram(QSearch reqData) throws JVServiceException {
		return JVStub.getHistogram(reqData.getServerId(), reqData.getStart(), reqData.getEnd());
	}

	public static PerformanceData[] jvGetPerfData(QSearch reqData) throws JVServiceException {
		return JVStub.getPerformanceData(reqData.getServerId(), reqData.getStart(), reqData.getEnd());
	}

	@Deprecated
	public static void jvRmEventData(IdRequest reqData) throws JVServiceException {
		JVStub.removeEventData(reqData.getId());
	}

	/**
	 * Converts each record in order; an empty result gives an empty array.
	 */
	public static QJvEventData[] jvQueryEventData(QSearch reqData) throws JVServiceException {
		JvEventData[] data = JVStub.queryEventData(reqData.getServerId(), reqData.getStart(), reqData.getEnd());
		QJvEventData[] r = new QJvEventData[data.length];
		for (int i = 0; i < data.length; i++) {
			r[i] = new QJvEventData(data[i]);
		}
		return r;
	}

	public static QJvEvent[] jvEnumerateEvent(IdRequest reqData) throws JVServiceException {
		JvEvent[] events = JVStub.enumerateEvents(reqData.getId());
		QJvEvent[] r = null;
		// The automatic-event flag is queried only when no events are defined. If events exist,
		// they are returned as they are, whatever the flag says.
		if (events.length == 0 && JVStub.getAutoEventStatus(reqData.getId())) {
			// Auto event mode has no defined events; report a placeholder event in mode 1
			r = new QJvEvent[1];
			r[0] = new QJvEvent();
			r[0].setEventId(-1);
			r[0].setMode(1);
			r[0].setThreshold(0);
			r[0].setOperator("GT");
			r[0].setType("LATENCY_AVG");
			r[0].setServerId(reqData.getId());
		} else {
			r = new QJvEvent[events.length];
			for (int i = 0; i < events.length; i++) {
				r[i] = new QJvEvent(events[i]);
			}
		}
		return r;
	}

	@Deprecated
	public static void jvRmEvent(IdRequest reqData) throws JVServiceException {
		JVStub.removeEvent(reqData.getId());
	}

	/**
	 * Removes all current events first and only then looks at the request. A threshold of -1 is
	 * tested before the mode, so threshold -1 with mode 1 turns automatic events off. The response
	 * id stays -1 unless a manual event is defined.
	 */
	public static IdResponse jvDefineEvent(QJvEvent reqData) throws JVServiceException {
		JvEvent[] currentEvents = JVStub.enumerateEvents(reqData.getServerId());
		for (JvEvent oneEvent : currentEvents) {
			JVStub.removeEvent(oneEvent.getEventId());
		}
		IdResponse r = new IdResponse();
		r.setId(-1);
		// A threshold of -1 disables events entirely
		if (reqData.getThreshold() == -1) {
			JVStub.setAutoEventStatus(reqData.getServerId(), false);
			return r;
		}
		// Mode 1 switches to automatic events
		if (reqData.getMode() == 1) {
			JVStub.setAutoEventStatus(reqData.getServerId(), true);
			return r;
		}
		// The type and operator strings must be exact enum constant names such as LATENCY_AVG and
		// GT. Otherwise valueOf throws IllegalArgumentException, and the server is left with no
		// events because they were already removed.
		JvEvent event = new JvEvent(-1, reqData.getServerId(), -1, JvEventType.valueOf(reqData.getType()), JvConditionOperator.valueOf(reqData.getOperator()), reqData.getThreshold(), 0);
		r.setId(JVStub.defineEvent(event));
		return r;
	}

	/**
	 * Returns null if no server is registered for the id. Otherwise it makes a second remote call
	 * for every port on the server's IP and copies the id, IP and service port.
	 */
	public static QJvServerDataWithAllPorts jvGetServer(IdRequest reqData) throws JVServiceException {
		JvServerData sData = JVStub.getJvServer(reqData.getId());
		if (sData == null) {
			return null;
		}
		QJvServerDataWithAllPorts r = new QJvServerDataWithAllPorts();
		r.setAllPorts(JVStub.getAllServicePort(sData.getIp()));
		r.setId(sData.getId());
		r.setIp(sData.getIp());
		r.setServicePort(sData.getServicePort());
		return r;
	}

	@Deprecated
	public static void jvDelServer(IdRequest reqData) throws JVServiceException {
		JVStub.delServer(reqData.getId(), true);
	}

	/**
	 * A null or blank IP unregisters the server and deletes its history. Otherwise an existing
	 * server is deleted without its history and added again. The automatic-event flag comes from
	 * the record read before the delete, because the re-added server may not keep it. For example,
	 * getAutoEvent() == 1 restores true.
	 */
	public static void jvSetServer(QJvServer reqData) throws JVServiceException {
		if (reqData.getIp() == null || reqData.getIp().trim().isEmpty()) {
			JVStub.delServer(reqData.getId(), true);
		} else {
			JvServerData s = JVStub.getJvServer(reqData.getId());
			if (s != null) {
				// Re-register the server, keeping its history and auto event setting
				JVStub.delServer(reqData.getId(), false);
				JVStub.addServer(reqData.getId(), reqData.getIp(), reqData.getPort());
				JVStub.setAutoEventStatus(reqData.getId(), s.getAutoEvent() == 1);
			} else {
				JVStub.addServer(reqData.getId(), reqData.getIp(), reqData.getPort());
			}
		}
	}

	/**
	 * Builds one named node for each topology device, looking up each name through the entity
	 * properties.
	 */
	public static QJvTopology jvGetTopology(int deviceId) throws JVServiceException {
		JvTopology tpg = JVStub.getTopology(deviceId);
		QJvNode[] nodes = new QJvNode[tpg.getDevices().length];
		HashMap<Integer, String> nameMap = new HashMap<>();
		for (int i = 0; i < nodes.length; i++) {
			int id = tpg.getDevices()[i].getId();
			String name = nameMap.get(id);
			// Names are cached by id, so a device that appears several times costs only one
			// lookup.
			if (name == null) {
				try {
					name = DcModel.getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(id));
				} catch (ConsoleStubException e) {
					// A failed lookup becomes this label and is cached too, so it is not retried
					// in the same call.
					name = "deleted server";
				}
				nameMap.put(id, name);
			}
			nodes[i] = new QJvNode(tpg.getDevices()[i], name);
		}
		QJvTopology qt = new QJvTopology();
		qt.setEdges(tpg.getEdges());
		qt.setNodes(nodes);
		return qt;
	}

	@Deprecated
	public static void jvUpdateServer(QJvServer reqData) throws JVServiceException {
		JVStub.delServer(reqData.getId(), false);
		JVStub.addServer(reqData.getId(), reqData.getIp(), reqData.getPort());
	}

	@Deprecated
	public static void jvAddServer(QJvServer reqData) throws JVServiceException {
		JVStub.addServer(reqData.getId(), reqData.getIp(), reqData.getPort());
	}

	@Deprecated
	public static IdArrayResponse jvGetPorts(IpString ipstr) throws JVServiceException {
		IdArrayResponse response = new IdArrayResponse();
		int[] ports = JVStub.getAllServicePort(ipstr.getIp());
		// Puts 0 before the ports, so ports [8080, 9090] become [0, 8080, 9090]; an empty port
		// list gives [0].
		Integer[] p = new Integer[ports.length + 1];
		p[0] = new Integer(0);
		for (int i = 1; i < p.length; i++) {
			p[i] = new Integer(ports[i - 1]);
		}
		response.setIds(p);
		return response;
	}
}
