/*
 * Writes measurement data for a set of entities over a time range to a CSV stream. The export
 * makes two passes. First it reads each entity's properties once and records per-entity flags for
 * power, CUPS, CPU, outlet temperature, airflow, PDU and humidity monitoring, OR-ing the CPU,
 * outlet, airflow and humidity flags into file-wide flags. Then it writes one header built from
 * those file-wide flags and streams rows from one QueryHandler per entity. buildExportFileName
 * supplies a matching file name and is where an empty selection is rejected.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportMeasurementData {
	
	/**
	 * Entities to export, in output order; the arrays built in export are indexed in parallel with
	 * this one.
	 */
	private int[] entityIds;
	private Date startTime;
	private Date endTime;
	private PrintWriter writer;
	
	/**
	 * Only stores its arguments; the writer belongs to the caller and this class flushes it but
	 * does not close it.
	 */
	public ExportMeasurementData(PrintWriter writer, int[] entityIds, Date startTime, Date endTime) {
		this.entityIds = entityIds;
		this.startTime = startTime;
		this.endTime = endTime;
		this.writer = writer;
	}

	/**
	 * Rejects a null or empty id list with ConsoleIllegalArgumentException. One entity gives
	 * "<name>_MeasurementData_<yyyyMMddHHmmss>.csv", with the name looked up through DcmStub;
	 * several entities get a fixed Multiple_Entities prefix with the same local timestamp.
	 */
	public String buildExportFileName() throws ConsoleIllegalArgumentException, ConsoleStubException {
		if (entityIds==null || entityIds.length==0) {
			throw new ConsoleIllegalArgumentException("Illegal value",
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String nowStr = df.format(new Date());
		if (entityIds.length>1) {
			return String.format("Multiple_Entities_MeasurementData_%s.csv", nowStr);
		} else {
			String entityName = DcmStub.getEntityProperty(
					entityIds[0], EntityProperty.NAME);
			return String.format("%s_MeasurementData_%s.csv", entityName, nowStr);
		}
	}
	
	/**
	 * Assumes a non-null id array; with an empty one it writes only the header.
	 */
	public void export() throws ConsoleStubException {
		boolean withCPUData = false;
		boolean withOutletData = false;
		boolean withAirflowData = false;
		boolean withHumidityData = false;
		
		String[] names = new String[entityIds.length];
		boolean[] powerDataStatus = new boolean[entityIds.length];
		boolean[] nodeCUPSMonitor = new boolean[entityIds.length];
		boolean[] cpuDataStatus = new boolean[entityIds.length];
		boolean[] outletStatus = new boolean[entityIds.length];
		boolean[] airflowStatus = new boolean[entityIds.length];
		boolean[] pduPowerStatus = new boolean[entityIds.length];
		boolean[] pduHumidity = new boolean[entityIds.length];
		for (int i=0; i<entityIds.length; i++) {
			Property[] ps = DcmStub.getEntityProperties(entityIds[i]);
			names[i] = DcModel.getPropertyValue(EntityProperty.NAME, ps);
			powerDataStatus[i] = hasPowerMonitoring(ps);
			nodeCUPSMonitor[i] = hasCUPSMonitoring(ps);
			// An entity with CUPS monitoring never gets CPU utilization data and does not turn on
			// the file-wide CPU flag, even if it also lists that capability.
			if (nodeCUPSMonitor[i]){
				cpuDataStatus[i] = false;
			} else {
				cpuDataStatus[i] = hasCPUUtilMonitoring(ps);
				if (cpuDataStatus[i] && !withCPUData) {
					withCPUData = true;
				}
			}
			outletStatus[i] = hasOutletMonitoring(ps);
			if (outletStatus[i] && !withOutletData) {
				withOutletData = true;
			}
			airflowStatus[i] = hasAirflowMonitoring(ps);
			if (airflowStatus[i] && !withAirflowData) {
				withAirflowData = true;
			}
			// PDU power status is kept per entity and handed only to the query handler; unlike the
			// others it has no file-wide flag and does not reach setHeaderStatus.
			pduPowerStatus[i] = hasPdu(ps);
			pduHumidity[i] = hasPduHumidity(ps);
			if (pduHumidity[i] && !withHumidityData) {
				withHumidityData = true;
			}
		}
		
		// The header entry and every data entry receive the same four file-wide flags, so all rows
		// are built with one column selection.
		CSVEntry entry = new CSVEntry();
		entry.setHeaderStatus(withCPUData, withOutletData, withAirflowData, withHumidityData);
		writer.println(entry.getHeader());
		
		int lc = 0;
		for (int i=0; i<entityIds.length; i++) {
			QueryHandler entityQueryHandler = new QueryHandler(entityIds[i], names[i], startTime, endTime,
					powerDataStatus[i], nodeCUPSMonitor[i], cpuDataStatus[i], outletStatus[i], airflowStatus[i], pduPowerStatus[i], pduHumidity[i]);
			// getEntry is polled until it returns null, which ends that entity's rows.
			for (CSVEntry csvEntry=entityQueryHandler.getEntry(); csvEntry!=null; csvEntry=entityQueryHandler.getEntry()) {
				csvEntry.setHeaderStatus(withCPUData, withOutletData, withAirflowData, withHumidityData);
				writer.print(csvEntry.toString());
				// Flushes after every 100 rows during long exports; the flush after the loops
				// covers the remainder.
				if (++lc == 100) {
					lc = 0;
					writer.flush();
				}
			}
		}
		
		writer.flush();
	}
	
	/**
	 * Only NODE entities can report a capability; any other type returns false without reading the
	 * capabilities property.
	 */
	private boolean hasCapability(Property[] ps, String capability) {
		String type = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, ps);
		if (type.equals(EntityType.NODE.name())) {
			String allCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, ps);
			if (DcModel.hasCapability(allCapability, capability)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every non-node entity counts as having PDU data; a node counts only when its device type is
	 * PDU.
	 */
	private boolean hasPdu(Property[] ps) {
		String entityType = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE,ps);
		if (!entityType.equals(EntityType.NODE.name())) {
			return true;
		}
		
		String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE,ps);
		return deviceType.equals(DeviceType.PDU.name())?true:false;
	}
	
	/**
	 * A non-node entity qualifies only if it is a room; a node must be a PDU that also lists
	 * "Humidity monitoring".
	 */
	private boolean hasPduHumidity(Property[] ps) {
		String entityType = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE,ps);
		if (!entityType.equals(EntityType.NODE.name())) {
			if (entityType.equals(EntityType.ROOM.name())) {
				return true;
			}
			return false;
		}
		
		String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE,ps);
		return deviceType.equals(DeviceType.PDU.name())
			&& hasCapability(ps, "Humidity monitoring");
	}
	
	/**
	 * Checks the capabilities string with DcModel.hasPwrMonCapability instead of a named
	 * capability, again only for nodes.
	 */
	private boolean hasPowerMonitoring(Property[] ps) {
		String type = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, ps);
		if (type.equals(EntityType.NODE.name())) {
			String allCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, ps);
			if (DcModel.hasPwrMonCapability(allCapability)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasCUPSMonitoring(Property[] ps) {
		return hasCapability(ps, "cups monitoring");
	}
	
	private boolean hasCPUUtilMonitoring(Property[] ps) {
		return hasCapability(ps, "cpu utilization monitoring");
	}
	
	private boolean hasOutletMonitoring(Property[] ps) {
		return hasCapability(ps, "outlet temperature monitoring");
	}
	
	private boolean hasAirflowMonitoring(Property[] ps) {
		return hasCapability(ps, "airflow monitoring");
	}
}
