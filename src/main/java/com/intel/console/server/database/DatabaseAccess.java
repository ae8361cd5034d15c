package com.intel.console.server.database;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.dcModeling.EntityDiscoverInfoExtend;
import com.intel.console.server.dcModeling.NewlyAddedDeviceDetails;
import com.intel.console.server.excelimport.ImportExcelData;
import com.intel.console.server.excelimport.RowData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.dcModeling.DeviceDetails;
import java.util.ArrayList;
import java.util.Hashtable;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.event.EventMaintainer;
import com.intel.console.server.event.EventParser;
import java.util.stream.Stream;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.bean.sustainability.CompareEntityData;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.console.server.bean.dcModel.Disk;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.bean.setting.RecoveryKeyInfo;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import com.intel.console.server.bean.dcModel.GetServerPhotoRequest;
import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.EventStatistic;
import com.intel.console.server.bean.event.EventStatisticOne;
import com.intel.console.server.dcModeling.ServerPhotoHandler;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.dcm.api.constants.ConditionOperator;
import java.sql.Types;
import java.text.SimpleDateFormat;
import com.intel.console.server.bean.dcModel.SSDPDiscoveryTaskInfo;
import com.intel.console.server.bean.sustainability.CefRegion;
import com.intel.console.server.dcModeling.SSDPDiscoverInfo;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.datalogic.DataLogic;
import java.sql.Statement;

/**
 * This is a shared JDBC access point. Each method gets its own connection from ConnectionProvider
 * and releases it in finally, and writes to a table group are serialized on that group's lock.
 */
public class DatabaseAccess {

	private static volatile DatabaseAccess instance;
	
	/**
	 * These tables are emptied completely by clean().
	 */
	private static final String[] tablesNeedToClean = {
		"T_Available_Device",
		
	};

	private Lock discovery_task_lock = new ReentrantLock();
	private Lock import_task_lock = new ReentrantLock();
	private Lock discovery_device_lock = new ReentrantLock();
	private Lock epr_task_lock = new ReentrantLock();
	private Lock event_data_lock = new ReentrantLock();
	private Lock event_ack_lock = new ReentrantLock();
	private Lock lowUtilServerLock = new ReentrantLock();
	private Lock epr_action_lock = new ReentrantLock();

	private Lock power_control_task_lock = new ReentrantLock();
	
	private Lock configure_lock = new ReentrantLock();
	private Lock shadow_lock = new ReentrantLock();
	private Lock cabinet_lock = new ReentrantLock();
	
	private Lock ssdp_discovery_task_lock = new ReentrantLock();

	// configuration keys whose values are stored encrypted
	private static HashSet<String> encryptedConfigurations = new HashSet<String>();

	private static final String ServerComponentFaultAckSettingHeader = "ACFS";
	private static final String ServerComponentFaultAckValidTag = "1";
	private static final int ServerComponentFaultAckConfigID = 0;

	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		encryptedConfigurations.add("kvm_psw");
		encryptedConfigurations.add("ldap_bind_psw");
		encryptedConfigurations.add("vendor_email_passwd");
	}

	private DatabaseAccess(){
	}

	/**
	 * This empties every table in tablesNeedToClean inside one transaction, so if any delete
	 * fails, none of the deletes is committed.
	 */
	public void clean() throws ConsoleDbException{
		Connection conn = null;
		PreparedStatement st = null;

		try {
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);
			for(String table:tablesNeedToClean){
				// Table names come only from the constant list above, because identifiers cannot
				// be bound as parameters.
				String sql = "delete from \"" + table + "\"";
				
				st = conn.prepareStatement(sql);
				st.executeUpdate();
				// Each statement is closed before the next one is prepared, and the last one is
				// also closed in finally.
				st.close();
			}

			ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
		} catch (SQLException e) {
			String msg =  String.format("Error while trying to clean table: ");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
		} finally {
			ConnectionProvider.close(conn, st, null);
		}
	}

	
	/**
	 * This returns every discovery task ordered by task_id, with its protocol properties decrypted
	 * and its added devices attached.
	 */
	public LinkedList<DiscoveryTaskInfo> getDiscoveyTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException{
		LinkedList<DiscoveryTaskInfo> ret = new LinkedList<DiscoveryTaskInfo>();
	
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"task_id\", \"create_date\", \"protocol\", \"start_ip\", \"end_ip\" , \"mask\", \"protocol_info\",\"discovered_count\",\"elapsed\", \"begin_date\", \"note\", \"schedule_type\", \"specific_time\", \"interval_type\", \"interval_days\", \"start_date\", \"end_date\", \"has_cpu_telemetry\", \"new_added_count\", \"validate_device_identity\", \"vendor\" , \"type\", \"ips\" from \"T_Discovery_Task_Info\" order by task_id";
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while(res.next()){
				DiscoveryTaskInfo task = new DiscoveryTaskInfo();
				task.setTaskId(res.getInt("task_id"));
				// create_date and begin_date are read without a null check, so a NULL in either
				// column fails here.
				task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
				task.setProtocolType(res.getString("protocol"));
				task.setStartIp(res.getString("start_ip"));
				task.setEndIp(res.getString("end_ip"));
				task.setNetMask(res.getString("mask"));
				// The stored protocol_info is encrypted as a whole, so it must be decrypted before
				// splitting; addDiscoveryTask writes it as name=value pairs joined by ";".
				String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
				String[] protocolInfoArray = protocolInfoString.split(";");
				// The array is sized to the number of ";" pieces. A piece that splits into three
				// or more parts on "=" is skipped, so the tail of the array can hold nulls.
				PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
				int i = 0;
				for(String protocol : protocolInfoArray){
					String[] propertyArray = protocol.split("=");
					if(propertyArray.length == 2){
						protocolInfo[i] = new PropertyBean();
						protocolInfo[i].setName(propertyArray[0]);
						protocolInfo[i].setValue(propertyArray[1]);
						i++;
					}
					else if(propertyArray.length == 1){
						protocolInfo[i] = new PropertyBean();
						protocolInfo[i].setName(propertyArray[0]);
						protocolInfo[i].setValue("");
						i++;
					}
				}
				
				task.setProtocolInfo(protocolInfo);
				task.setDiscoveredCount(res.getInt("discovered_count"));
				task.setElapsed(res.getInt("elapsed"));
				task.setBegin_date(new Date(res.getTimestamp("begin_date").getTime()));
				task.setNote(res.getString("note"));
				task.setScheduleType(res.getInt("schedule_type"));
				// A missing specific_time or start_date is replaced with the current time, while a
				// missing end_date stays null.
				task.setSpecificTime(res.getTimestamp("specific_time") == null ? new Date() : new Date(res.getTimestamp("specific_time").getTime()));
				task.setIntervalType(res.getInt("interval_type"));
				task.setIntervalDays(res.getInt("interval_days"));
				task.setStartDate(res.getTimestamp("start_date") == null ? new Date() : new Date(res.getTimestamp("start_date").getTime()));
				task.setEndDate(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
				task.setCpuTelemetryCap(res.getBoolean("has_cpu_telemetry"));
				task.setValidateDeviceIdentity(res.getBoolean("validate_device_identity"));
				// A vendor name that Vendor.valueOf cannot map leaves the task's vendor unset, and
				// the row is still returned.
				try{
					task.setVendor(Vendor.valueOf(res.getString("vendor")));
				}catch(Exception e){
				
				}
				task.setType(res.getInt("type"));
				String ipsString = res.getString("ips");
				if (ipsString != null && ipsString.length() > 0)
				{
					String[] ips = ipsString.split(";");
					task.setIps(ips);
				}
				// This reuses the open connection for each task row, so the device lookup runs
				// while this result set is still being read.
				final List<NewlyAddedDeviceDetails> details = getDiscoveryDeviceList(conn, task.getTaskId());
				// Null entries are dropped from the added-device ids but are kept in the details
				// array, so the two arrays can differ in length.
				final List<Integer> addedDevices = 	details.stream().filter(item->item!=null).map(item->item.getAddedDeviceId()).collect(Collectors.toList());
				
				task.setAddedDevices(addedDevices.toArray(new Integer[0]));
				task.setNewAddedDeviceDetails(details.toArray(NewlyAddedDeviceDetails[]::new));
				// The new-added count is taken from the stored device rows, not from the
				// new_added_count column.
				task.setNewAddedCount(details.size());
				ret.add(task);
			}
		} catch (SQLException sqlException) {
                        String msg =  String.format("Error while trying to getDiscoveyTaskInfo");
                        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
                }finally {
			ConnectionProvider.close(conn, statement, res);
		}
	
		return ret;
	}

	/**
	 * This returns every import task ordered by task_id. A task without an owner gets owner id -1.
	 */
	public LinkedList<ImportTaskInfo> getImportTaskInfo()  throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException{
		LinkedList<ImportTaskInfo> ret = new LinkedList<ImportTaskInfo>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"task_id\", \"create_date\", \"file_name\", \"original_file_name\", \"end_date\", \"imported_count\", \"failed_count\", \"elapsed\", \"cancelled\", \"owner\" , \"note\" , \"has_cpu_telemetry\" from \"T_Import_Task_Info\" order by task_id";
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			while(res.next()){
				ImportTaskInfo task = new ImportTaskInfo();
				task.setTaskId(res.getInt("task_id"));
				task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
				task.setSuccessCount(res.getInt("imported_count"));
				task.setFailCount(res.getInt("failed_count"));
				task.setEnd_date(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
				task.setFileName(res.getString("file_name"));
				task.setOriginalName(res.getString("original_file_name"));
				task.setElapsed(res.getLong("elapsed"));
				task.setCancelled(res.getBoolean("cancelled"));
				// A NULL owner is read back as -1, which matches the value addImportTask treats as
				// having no owner.
				if(res.getObject("owner") != null){
					task.setOwnerId(res.getInt("owner"));
				}
				else {
					task.setOwnerId(-1);
				}
				
				task.setNote(res.getString("note"));
				task.setCpuTelemetryCap(res.getBoolean("has_cpu_telemetry"));
				ret.add(task);
			}
		} catch (SQLException sqlException) {
              
                        String msg =  String.format("Error while trying to getImportTaskInfo");
                        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
                } finally {
			ConnectionProvider.close(conn, statement, res);
		}

		return ret;
	}
	
	/**
	 * This inserts the task and then writes the generated task_id back into the task object.
	 */
	public void addDiscoveryTask(DiscoveryTaskInfo task)  throws ConsoleDbException,  ConsoleInternalException, ConsoleSecurityException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
	
		 discovery_task_lock.lock();
		 try {
		 	String sql = "insert into \"T_Discovery_Task_Info\"(create_date,protocol,start_ip,end_ip,mask,protocol_info,discovered_count,elapsed, begin_date, note, schedule_type, specific_time, interval_type, interval_days, start_date, end_date, has_cpu_telemetry, new_added_count, validate_device_identity, vendor, type, ips)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		 	statement = conn.prepareStatement(sql);
		 	int index = 1;
		 	statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
		 	statement.setString(index++, task.getProtocolType());
		 	statement.setString(index++, task.getStartIp());
		 	statement.setString(index++, task.getEndIp());
		 	statement.setString(index++, task.getNetMask());
		 	String protoclInfoString = null;	
		 	// Properties are joined as name=value with ";" between them. An empty property array
		 	// leaves the string null before it is encrypted.
		 	for(PropertyBean prop : task.getProtocolInfo()){
		 		if(protoclInfoString == null)
		 			protoclInfoString = prop.getName() + "=" + prop.getValue();
		 		else 
		 			protoclInfoString += ";" + prop.getName() + "=" + prop.getValue(); 
		 	}
			String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
		 	statement.setString(index++, protocol);
		 	statement.setInt(index++, task.getDiscoveredCount());
		 	// The elapsed value is narrowed to int to fit the column, so values beyond the int
		 	// range wrap around.
		 	statement.setInt(index++, (int)task.getElapsed());
		 	statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
		 	statement.setString(index++, task.getNote());
		 	statement.setInt(index++, task.getScheduleType());
		 	statement.setTimestamp(index++, new Timestamp(task.getSpecificTime().getTime()));
		 	statement.setInt(index++, task.getIntervalType());
		 	statement.setInt(index++, task.getIntervalDays());
		 	statement.setTimestamp(index++, new Timestamp(task.getStartDate().getTime()));
		 	statement.setTimestamp(index++, task.getEndDate() == null ? null : new Timestamp(task.getEndDate().getTime()));
		 	statement.setBoolean(index++, task.isCpuTelemetryCap());
		 	statement.setInt(index++, task.getNewAddedCount());
		 	statement.setBoolean(index++, task.isValidateDeviceIdentity());
		 	// A task with no vendor is stored as Vendor.ANY, so it reads back as ANY rather than
		 	// unset.
		 	statement.setString(index++, task.getVendor() != null ? task.getVendor().name() : Vendor.ANY.name());
		 	statement.setInt(index++, task.getType());
			// The ips are joined with ";". A null array stores NULL, and the reader skips both
			// NULL and empty values.
			String ips = null;
			if (task.getIps() != null)
			{
				for (String ip : task.getIps())
				{
					if (ips == null) ips = ip;
					else ips += ";"+ip;
				}
			}
	               statement.setString(index++, ips);
			statement.executeUpdate();
			// The generated key is read back under discovery_task_lock so that two concurrent
			// inserts from this class don't pick up each other's id.
			int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
			task.setTaskId(generatedTaskId);
		 } catch (SQLException sqlException) {
			String msg = String.format("Error while trying to addDiscoveryTask");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			// The unlock is placed in its own try, so the connection is still closed even if
			// unlocking throws.
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * This inserts the import task and then writes the generated task_id back into the task
	 * object.
	 */
	public void addImportTask(ImportTaskInfo task)  throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		import_task_lock.lock();
		 try {
		 	String sql = null;
		 	// An owner id of -1 means no owner. The owner column is left out of the insert, which
		 	// is why the placeholder count drops from 10 to 9.
		 	if (task.getOwnerId()== -1)
		 		sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, note, has_cpu_telemetry)  values (?,?,?,?,?,?,?,?,?);";
			else
				sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, owner, note, has_cpu_telemetry)  values (?,?,?,?,?,?,?,?,?,?);";
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setString(index++, task.getFileName());
			statement.setString(index++, task.getOriginalName());
			statement.setTimestamp(index++,  new Timestamp(task.getCreate_date().getTime()));
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			statement.setLong(index++, task.getElapsed());
			statement.setBoolean(index++, task.getCancelled());
			// The owner value is bound only when the owner column is present in the SQL, so the
			// placeholder indexes after it shift by one.
			if (task.getOwnerId()!= -1)
				statement.setInt(index++, task.getOwnerId());
			statement.setString(index++, task.getNote());
			statement.setBoolean(index++, task.isCpuTelemetryCap());
			statement.executeUpdate();
			// The new id is read back under import_task_lock for the same reason as in
			// addDiscoveryTask.
			int generatedTaskId = getLatestGeneratedId(conn, "T_Import_Task_Info", "task_id");
			task.setTaskId(generatedTaskId);

			statement.close();
		 } catch (SQLException sqlException) {
			String msg = String.format("Error while trying to add Import Task");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
    }

        /**
         * This replaces all stored device rows for the task with the given map.
         */
        public void saveImportTaskDevices(int taskId, Map<RowData, ImportExcelData> devices)  throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, JsonProcessingException{
            // An empty map returns early, so the rows already stored for the task are kept rather
            // than deleted.
            if(devices.size() == 0){
                return;
            }
                Connection conn = ConnectionProvider.getConnection();
                PreparedStatement statement = null;
                import_task_lock.lock();
                 try {
                        //replace the devices stored for this task
                        String sql = "delete from \"T_Import_Device_Info\" where task_id=?";
                        statement = conn.prepareStatement(sql);
                        statement.setInt(1, taskId);
                        statement.executeUpdate();
                        statement.close();
                        
                        sql = "insert into \"T_Import_Device_Info\"(task_id, row_data, sheet_index,row_index, result_index) values(?,?,?,?,?)";
                        statement = conn.prepareStatement(sql);
                        for(Map.Entry<RowData, ImportExcelData> entry : devices.entrySet()) {
                            int index = 1;
                            statement.setInt(index++, taskId);
                            // The row key is serialized to JSON and then encrypted.
                            // getImportTaskDevices reverses these steps in the opposite order.
                            String rowDataStr = new ObjectMapper(new JsonFactory()).writeValueAsString(entry.getKey());
                            String enctrptedRowData = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(rowDataStr);
                            statement.setString(index++, enctrptedRowData);
                            statement.setInt(index++, entry.getValue().getSheetIndex());
                            statement.setInt(index++, entry.getValue().getRowIndex());
                            statement.setInt(index++, entry.getValue().getResultIndex());
                            statement.addBatch();
                        }
                        statement.executeBatch();
                 } catch (SQLException sqlException) {
                        String msg = String.format("Error while trying to saveImportTaskDevices");
                        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
                } finally {
                        try {
                                import_task_lock.unlock();
                        } finally {
                                ConnectionProvider.close(conn, statement, null);
                        }
                }
        }
        
        /**
         * This removes a single stored device row, identified by its task, sheet and row indexes.
         */
        public void deleteImportTaskDevice(int taskId, int sheetIndex, int rowIndex) throws ConsoleDbException{
            Connection conn = ConnectionProvider.getConnection();
            PreparedStatement statement = null;
            import_task_lock.lock();
             try {
                    String sql = "delete from \"T_Import_Device_Info\" where task_id=? and sheet_index=? and row_index=?";
                    statement = conn.prepareStatement(sql);
                    int index = 1;
                    statement.setInt(index++, taskId);
                    statement.setInt(index++, sheetIndex);
                    statement.setInt(index++, rowIndex);
                    statement.executeUpdate();
             } catch (SQLException sqlException) {
                    String msg = String.format("Error while trying to deleteImportTaskDevice");
                    throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
            } finally {
                    try {
                            import_task_lock.unlock();
                    } finally {
                            ConnectionProvider.close(conn, statement, null);
                    }
            }
        }
        
        /**
         * This rebuilds the map that was saved by saveImportTaskDevices. A task with no rows
         * yields an empty map.
         */
        public Map<RowData, ImportExcelData> getImportTaskDevices(int taskId)  throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException{
            Connection conn = ConnectionProvider.getConnection();
            PreparedStatement statement = null;
            Map<RowData, ImportExcelData> ret = new HashMap<RowData, ImportExcelData>();
            ResultSet res = null;
            import_task_lock.lock();
             try {
                    String sql = "select * from \"T_Import_Device_Info\" where task_id = " + taskId;
                    statement = conn.prepareStatement(sql);
                    res = statement.executeQuery();
                    while(res.next()){
                        String encrptedRowDataStr = res.getString("row_data");
                        String decryptedRowDataStr = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(encrptedRowDataStr);
                        RowData rowData =  new ObjectMapper(new JsonFactory()).readValue(decryptedRowDataStr, RowData.class);
                        
                        // The fourth argument is always result_index + 1. It is derived here
                        // rather than stored, e.g. a result_index of 4 gives 5.
                        ImportExcelData excelData = new ImportExcelData(res.getInt("sheet_index"), res.getInt("row_index"), res.getInt("result_index"), res.getInt("result_index") + 1);
                        // Rows are keyed by RowData, so two rows that deserialize to equal RowData
                        // keep only the one read last.
                        ret.put(rowData, excelData);
                    }
            } catch (SQLException sqlException) {
                    String msg = String.format("Error while trying to getImportTaskDevices");
                    throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
                }
                catch(Exception e){
                    AppLogger.error(e);
                    String msg = String.format("Error while trying to getImportTaskDevices");
                    throw new ConsoleInternalException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
                } finally {
                    try {
                            import_task_lock.unlock();
                    } finally {
                            ConnectionProvider.close(conn, statement, res);
                    }
            }
            return ret;
        }

	
	
/**
 * This saves all devices found by one discovery task in a single batch. It holds
 * discovery_task_lock, the same lock addDiscoveryTask takes.
 */
public void saveDiscoveryDeviceInfo(int taskId, List<EntityDiscoverInfoExtend> deviceList) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		discovery_task_lock.lock();
		 try {
			String sql = "insert into \"T_Discovery_Device_Info\""
					+ "(\"task_id\",\"id\",\"name\",\"address\",\"serial\",\"type\",\"model\", \"added_time\", \"capability\") "
					+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
			statement = conn.prepareStatement(sql);
			for(EntityDiscoverInfoExtend device : deviceList){
				int index = 1;
				
				statement.setInt(index++, taskId);
				statement.setInt(index++, device.getEntityId());
				statement.setString(index++, device.getName());
				statement.setString(index++, device.getAddress());
				// The asset tag is written into the serial column.
				statement.setString(index++, device.getAssetTag());
				statement.setString(index++, device.getDeviceType());
				statement.setString(index++, device.getModel());
				// Every device must have an added time, or building this Timestamp fails.
				statement.setTimestamp(index++, new Timestamp(device.getAddedTime().getTime()));
				statement.setString(index++, device.getNodeCaps());
				statement.addBatch();
			}
			statement.executeBatch();
		 } catch (SQLException sqlException) {
			String msg = String.format("Error while trying to saveDiscoveryDeviceInfo");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

/**
 * Access to the discovery, import and EPR tables. Each table group has its own lock, so writers of
 * one group never wait on another group. The locks are instance fields, so they only order callers
 * that share the same DatabaseAccess object.
 */
	public void deleteDiscoveryDeviceInfo(int taskId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// Deleting device rows holds the discovery lock, so it cannot overlap editDiscoveryTask on
		// the same instance.
		discovery_task_lock.lock();
		try {
			String sql = ("delete from \"T_Discovery_Device_Info\" where task_id=?");
			statement = conn.prepareStatement(sql);
			statement.setInt(1, taskId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to deleteDiscoveryDeviceInfo"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			// Unlocking sits in its own try so the connection is still closed if unlock throws.
			// The lock is taken just before the try, so this finally only ever releases a lock
			// that is held.
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public List<NewlyAddedDeviceDetails> getDiscoveryDeviceList(Connection conn, int taskId) throws ConsoleDbException {
		// A caller-supplied connection is reused; with null the method opens its own connection
		// and is responsible for closing it.
		boolean usingExternalConn = conn != null;
		if (!usingExternalConn) {
			conn = ConnectionProvider.getConnection();
		}
		PreparedStatement statement = null;
		ResultSet res = null;

		try {
			String sql = ("select \"id\", \"added_time\" " +
				"from \"T_Discovery_Device_Info\" where task_id = " + taskId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			List<NewlyAddedDeviceDetails> ret = new LinkedList<NewlyAddedDeviceDetails>();
			while (res.next()) {
				NewlyAddedDeviceDetails item = new NewlyAddedDeviceDetails();
				item.setAddedDeviceId(res.getInt("id"));
				item.setAddedDeviceTime(res.getTimestamp("added_time"));

				ret.add(item);
			}
			// An empty list, not null, is returned when the task has no devices.
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to getDiscoveryDeviceList"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			// an externally supplied connection is left open for the caller
			ConnectionProvider.close(usingExternalConn ? null : conn, statement, res);
		}
	}

	public DeviceDetails[] getDiscoveryDeviceDetails(int taskId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		try {
			String sql = ("select \"id\", \"address\", \"serial\", \"type\", \"model\", \"capability\" " +
				"from \"T_Discovery_Device_Info\" where task_id = " + taskId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			List<DeviceDetails> ret = new LinkedList<DeviceDetails>();
			while (res.next()) {
				DeviceDetails item = new DeviceDetails();
				item.setDeviceId(res.getInt("id"));
				item.setIpAddress(new IpString(res.getString("address")));
				item.setSerialNumber(res.getString("serial"));
				item.setDeviceType(res.getString("type"));
				item.setCapability(res.getString("capability"));
				item.setDeviceModel(res.getString("model"));

				ret.add(item);
			}
			// With no rows for the task this returns an empty array rather than null.
			return ret.toArray(new DeviceDetails[0]);
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to getDiscoveryDeviceList"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}

	public void addEPRActionInfo(EPRActionInfo info) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// Inserts hold the same lock as every EPR action read and update, so readers never see a
		// partial set of changes made through this instance.
		epr_action_lock.lock();
		try {
			String sql = ("insert into \"T_EPR_Action\" (\"entity_id\", \"user_action\", \"epr_action\", \"epr_room\")" +
				"  VALUES (?,?,?,?)");
			statement = conn.prepareStatement(sql);

			statement.setInt(1, info.getEntity_id());
			statement.setInt(2, info.getUser_action());
			statement.setInt(3, info.getEpr_action());
			statement.setInt(4, info.getEpr_room());

			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to add ERP action for entity " + info.getEntity_id()));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
		// Returning before any connection or lock is taken means an empty id list never builds an
		// "in ()" clause and never touches the table.
		if (ids == null || ids.length == 0)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		epr_action_lock.lock();
		try {
			String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
			String sql = "update \"T_EPR_Action\" set \"user_action\" = ? " +
					"where \"entity_id\" in (" + idsPlaceHoldes + ")";
			statement = conn.prepareStatement(sql);

			// Parameter order must match the SQL: the first placeholder is the new action, then
			// one per id. For ids {7, 9} the bindings are index 1 = action, 2 = 7, 3 = 9.
			// getIdsPlaceHolders must therefore yield exactly ids.length placeholders.
			int index = 1;
			statement.setInt(index, action);
			index++;

			for (int entityId : ids) {
				statement.setInt(index, entityId);
				index++;
			}

			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to update ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
		// A null action is ignored rather than reaching the getters below.
		if (action == null)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		String sql = "update \"T_EPR_Action\" set \"epr_action\" = ?, \"epr_room\" = ? " +
				"where \"entity_id\" = ?";
		epr_action_lock.lock();
		try {
			statement = conn.prepareStatement(sql);
			statement.setInt(1, action.getEpr_action());
			statement.setInt(2, action.getEpr_room());
			statement.setInt(3, action.getEntity_id());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to update ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
		// A null or empty array is a no-op, so the IN list always holds at least one placeholder.
		if (entityIds == null || entityIds.length == 0)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// EPR record updates use a separate lock from EPR actions, so they do not wait on action
		// queries.
		epr_task_lock.lock();
		try {
			String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
			String sql = "update \"T_EPR_Record\" set \"room_id\" = ? " +
					"where \"entity_id\" in (" + idsPlaceHoldes + ")";
			statement = conn.prepareStatement(sql);

			// Same binding order as in editEPRActionInfo: the room id goes first at index 1, then
			// each entity id from index 2 on.
			int index = 1;
			statement.setInt(index, roomId);
			index++;

			for (int entityId : entityIds) {
				statement.setInt(index, entityId);
				index++;
			}

			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to update ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public HashSet<Integer> getEntitiesByEPRAction(int action) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\" from \"T_EPR_Action\" where user_action = " + action);
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			// Duplicate entity ids collapse into a single entry in the set.
			HashSet<Integer> ret = new HashSet<Integer>();
			while (res.next()) {
				ret.add(res.getInt("entity_id"));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public Hashtable<Integer, EPRActionInfo> getEntityEPRActions(int action) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// The table is created before the lock is taken and filled only inside it. On an SQL error
		// it is discarded because the exception propagates.
		Hashtable<Integer, EPRActionInfo> ret = new Hashtable<Integer, EPRActionInfo>();

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\",\"epr_action\", \"epr_room\" from \"T_EPR_Action\" where user_action = " + action);
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			while (res.next()) {
				int entityId = res.getInt("entity_id");
				// Column 2 is epr_action and column 3 is epr_room. user_action is taken from the
				// argument because it is the filter value, and a repeated entity id keeps the last
				// row read.
				ret.put(entityId, new EPRActionInfo(entityId, action, res.getInt(2), res.getInt(3)));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		epr_action_lock.lock();
		try {
			String sql = ("select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = "
					+ entityId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			// Only the first matching row is used. Null is returned when the entity has no row.
			if (res.next()) {
				// Columns are read by position in select order: user_action, epr_action, epr_room.
				EPRActionInfo info = new EPRActionInfo(entityId, res.getInt(1), res.getInt(2), res.getInt(3));
				return info;
			}
			return null;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	public Map<Integer, EPRActionInfo> getAllEPRActionInfo() throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		Map<Integer, EPRActionInfo> ret = new HashMap<Integer, EPRActionInfo>();

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\", \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\"");
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			while (res.next()) {
				// Column 1 serves both as the map key and as the entity id. If an entity appears
				// more than once, the later row replaces the earlier one.
				ret.put(res.getInt(1), new EPRActionInfo(res.getInt(1), res.getInt(2), res.getInt(3), res.getInt(4)));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	public EPRActionInfo[] getRoomLevelEPRActionInfo(int roomId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\", \"user_action\", \"epr_action\" from \"T_EPR_Action\""
					+ "where \"epr_room\" =" + roomId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			ArrayList<EPRActionInfo> results = new ArrayList<EPRActionInfo>();
			while (res.next()) {
				EPRActionInfo info = new EPRActionInfo();
				info.setEntity_id(res.getInt(1));
				info.setUser_action(res.getInt(2));
				info.setEpr_action(res.getInt(3));
				// epr_room is not selected, so it is filled from the argument that every returned
				// row matched.
				info.setEpr_room(roomId);
				results.add(info);
			}

			// With no matching rows this returns a zero-length array, not null.
			return results.toArray(new EPRActionInfo[0]);
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	public void editDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		discovery_task_lock.lock();
		try {
			String sql = ("update \"T_Discovery_Task_Info\""
					+ "set create_date = ?, protocol = ?, start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, "
					+ "discovered_count = ?, elapsed = ?,begin_date = ?, "
					+ "schedule_type = ?, specific_time = ?,interval_type = ?, interval_days = ?, "
					+ "start_date = ?, end_date = ?, has_cpu_telemetry = ?, new_added_count = ?, "
					+ "validate_device_identity = ?, vendor=? where task_id = " + task.getTaskId());
			statement = conn.prepareStatement(sql);
			int index = 1;
			// The index++ pattern ties each value to its placeholder position, so the setter order
			// must follow the column order in the SQL above.
			statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
			statement.setString(index++, task.getProtocolType());
			statement.setString(index++, task.getStartIp());
			statement.setString(index++, task.getEndIp());
			statement.setString(index++, task.getNetMask());
			String protoclInfoString = null;
			// Protocol properties are joined as name=value pairs separated by ';'. For example,
			// properties a=1 and b=2 give "a=1;b=2". If the list is empty the string stays null,
			// and that null is what gets passed to encrypt.
			for (PropertyBean prop : task.getProtocolInfo()) {
				if (protoclInfoString == null) {
					protoclInfoString = prop.getName() + "=" +prop.getValue();
				} else {
					protoclInfoString += (";" + prop.getName() + "=" +prop.getValue());
				}
			}
			String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
			statement.setString(index++, protocol);
			statement.setInt(index++, task.getDiscoveredCount());
			// The elapsed value is narrowed to int, so values above Integer.MAX_VALUE wrap around
			// instead of being stored as given.
			statement.setInt(index++, (int)task.getElapsed());
			statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
			statement.setInt(index++, task.getScheduleType());
			statement.setTimestamp(index++, new Timestamp(task.getSpecificTime().getTime()));
			statement.setInt(index++, task.getIntervalType());
			statement.setInt(index++, task.getIntervalDays());
			statement.setTimestamp(index++, new Timestamp(task.getStartDate().getTime()));
			// Only the end date may be null and is then stored as SQL NULL. Create, begin,
			// specific and start dates are dereferenced directly and must be set.
			statement.setTimestamp(index++, task.getEndDate() == null ? null : new Timestamp(task.getEndDate().getTime()));
			statement.setBoolean(index++, task.isCpuTelemetryCap());
			statement.setInt(index++, task.getNewAddedCount());
			statement.setBoolean(index++, task.isValidateDeviceIdentity());
			// A task with no vendor is recorded as Vendor.ANY, so the column is never left empty.
			statement.setString(index++, task.getVendor() != null ? task.getVendor().name() : Vendor.ANY.name());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editDiscoveryTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void editImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		import_task_lock.lock();
		try {
			String sql = ("update \"T_Import_Task_Info\""
					+ "set imported_count = ?, failed_count = ?,end_date = ? where task_id = " + task.getTaskId());
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			// The end date is dereferenced directly and must be set before this update.
			statement.setTimestamp(index++, new Timestamp(task.getEnd_date().getTime()));
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editImportTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void updateImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		import_task_lock.lock();
		try {
			String sql = ("update \"T_Import_Task_Info\""
					+ "set imported_count = ?, failed_count = ?,elapsed = ?,cancelled = ? where task_id = ?");
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			// elapsed is bound as a long here, unlike the int cast used for discovery tasks.
			statement.setLong(index++, task.getElapsed());
			statement.setBoolean(index++, task.getCancelled());
			// Unlike editImportTask, the task id is bound as a parameter and not concatenated into
			// the SQL.
			statement.setInt(index++, task.getTaskId());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editImportTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// The batch update shares the import lock with editImportTask and updateImportTask, so the
		// three never write concurrently on one instance.
		import_task_lock.lock();
		try {
			String sql = ("update \"T_Import_Task_Info\""
					+ "set imported_count = ?, failed_count = ?,elapsed = ? where task_id = ?");
			statement = conn.prepareStatement(sql);
			// Each loop pass queues one update built from the current bindings. Every parameter is
			// set again before addBatch, so values never carry over from the previous task.
			for (GeneralTaskInfo task : tasks) {
				int index = 1;
				statement.setInt(index++, task.getSuccessCount());
				statement.setInt(index++, task.getFailCount());
				statement.setLong(index++, task.getElapsed());
				// The task id is the last placeholder, so the index is not advanced after it. The
				// same four positions are rebound for each batch entry.
				statement.setInt(index, task.getTaskId());
				statement.addBatch();
			}
			// All rows go to the database in one batch while the import lock is held. An empty
			// task list executes an empty batch.
			statement.executeBatch();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editImportTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
			throw exc;
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

    public int getLatestGeneratedId(Connection connect, String table, String field) throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // The table and field names are quoted and concatenated, not bound, so they must come
            // from code, never from user input. The quoting keeps mixed-case identifiers exact.
            String sql = "select max(\"" + field + "\") from \"" + table + "\"";
            statement = connect.prepareStatement(sql);
            result = statement.executeQuery();
            // An aggregate query always yields one row. On an empty table max is NULL and getInt
            // returns 0.
            if(result.next()) {
                return result.getInt(1);
            }
            String msg = "failed to get latest generated value for "+field;
            throw new ConsoleDbException(msg, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } catch (SQLException sqlException) {
            String msg = String.format("failed to get latest generated value for "+field);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            // Only the statement and result set are closed. The connection belongs to the caller.
            ConnectionProvider.close(null, statement, result);
        }
    }

    /**
     * delete task.
     */
    public void deleteDiscoveryTask(int taskId) throws ConsoleDbException {
        // The connection is taken before the lock, and it is closed in the inner finally. That
        // finally runs even if unlock throws, so the connection is not leaked.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // Serialises deletes from the discovery task table against other holders of
        // discovery_task_lock in this instance.
        discovery_task_lock.lock();
        try {
            String sql = "delete from \"T_Discovery_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }finally{
            try {
                discovery_task_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * delete import task.
     */
    public void deleteImportTask(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // Same pattern as deleteDiscoveryTask, using the import task lock and the import task
        // table.
        import_task_lock.lock();
        try {
            String sql = "delete from \"T_Import_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete import task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }finally{
            try {
                import_task_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * edit AcknowledgeEventNote
     */
    public void editAcknowledgeEventNote(String note, int[] eventIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        // Shares event_ack_lock with acknowledgeEventData so note edits do not run while
        // acknowledgement rows are being replaced.
        event_ack_lock.lock();
        try {
            ConnectionProvider.openTransaction(conn);

			String sql = "update" +
					"\"T_Event_Acknowledged\" set \"note\"=? where id = ?;";
            statement = conn.prepareStatement(sql);
            // One batch entry per id, each pairing the same note with one id. An empty array gives
            // an empty batch and the transaction is still finalised.
            for(int id : eventIds) {
                int fieldIndex = 1;
                statement.setString(fieldIndex++, note);
                statement.setInt(fieldIndex++, id);
                statement.addBatch();
            }
            statement.executeBatch();

            ConnectionProvider.finalizeOperation(conn, true, "edit table in DB");
        } catch (SQLException sqlException) {
            // Rolls back every batched update on failure. A rollback failure is only logged, so
            // the original SQLException is the one rethrown.
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to editAcknowledgeEventNote event: note=%1$s, eventIds=%2$s", note, eventIds);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            try {
                event_ack_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, ret);
            }
        }
    }

    /**
     * acknowledge Event Data
     * clean events data
     */
    public void acknowledgeEventData(String note, ArrayList<EventData> events) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        // Serialises acknowledgement writes with editAcknowledgeEventNote, which uses the same
        // lock, so a delete-then-insert replacement cannot interleave with a note update.
        event_ack_lock.lock();
        try {
            ConnectionProvider.openTransaction(conn);

            // Each event takes a fresh value from the acknowledged-event sequence, and that value
            // is both deleted and inserted as the row id, so the first delete normally matches
            // nothing.
            for(EventData data : events) {

                String sql = "SELECT nextval('\"T_Event_Acknowledged_id_seq\"');";
                statement = conn.prepareStatement(sql);
                ret = statement.executeQuery();
                if (ret.next()) {
                    id = ret.getInt(1);
                }
                ret.close();
                statement.close();


                // The three statements run as one multi-statement call. The second delete removes
                // any earlier acknowledgement with the same entity, event type and description, so
                // re-acknowledging an event replaces its row and never duplicates it.
                sql = "delete from \"T_Event_Acknowledged\" where id = ?;" +
                        "delete from \"T_Event_Acknowledged\" where \"entityId\" = ? and \"eventType\" = ? and \"description\" = ?;" +
                        "INSERT INTO \"T_Event_Acknowledged\"" +
                        "(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\"" +
                        ", \"entityName\", \"customEventId\", \"assetTag\", \"note\")" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

                String eventType = data.getEventType();
                statement = conn.prepareStatement(sql);
                int fieldIndex = 1;
                // The first four parameters feed the two deletes in order: new id, entity id,
                // event type and description. The insert's fifteen values start at index 5.
                statement.setInt(fieldIndex++, id);
                statement.setInt(fieldIndex++, data.getEntityId());
                statement.setString(fieldIndex++, eventType);
                statement.setString(fieldIndex++, data.getDescription());


                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getDescription());
                // data.getTimestamp() is dereferenced without a null check, so every event must
                // carry a timestamp. Otherwise a NullPointerException escapes the SQLException
                // handler and no rollback runs here.
                statement.setTimestamp(fieldIndex++, new Timestamp(data.getTimestamp().getTime()));
                statement.setInt(fieldIndex++, data.getCurrentValue());
                statement.setInt(fieldIndex++, data.getSeverity());
                statement.setString(fieldIndex++, data.getEventCategory());
                statement.setString(fieldIndex++, eventType);
                statement.setInt(fieldIndex++, data.getEntityId());
                statement.setInt(fieldIndex++, data.getCondition());
                statement.setInt(fieldIndex++, data.getThreshold());
                statement.setInt(fieldIndex++, data.getNotificationId());
                statement.setString(fieldIndex++, data.getEntityName());
                statement.setInt(fieldIndex++, data.getCustomEventId());
                statement.setString(fieldIndex++, data.getAssetTag());
                statement.setString(fieldIndex++, note);
                statement.executeUpdate();
                statement.close();
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to acknowledgeEventData event: note=%1$s, events=%2$s", note, events);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            try {
                event_ack_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, ret);
            }
        }
    }

    /**
     * save ReportSections
     */
    public ReportSection[] editReportSections(ReportSection[] datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);


            // All sections share one transaction, so a failure on any element rolls back the
            // sections saved before it.
            for(ReportSection data : datas) {


                // Each section is saved by id: a positive id updates the existing row, otherwise a
                // new id is drawn from the section sequence and written back into the element. The
                // returned array therefore carries the ids of the rows it created.
                if(data.getId() > 0) {
                    String sql = "update \"T_ReportSection\" set \"name\"=?, \"desc\"=?, \"userId\"=?, \"parentId\"=?"
                            + ", \"positionIndex\"=?, \"template\"=?, \"paras\"=? where \"id\"=?;";
                    int fieldIndex = 1;
                    statement = conn.prepareStatement(sql);
                    statement.setString(fieldIndex++, data.getName());
                    statement.setString(fieldIndex++, data.getDesc());
                    statement.setInt(fieldIndex++, data.getUserId());
                    statement.setInt(fieldIndex++, data.getParentId());
                    statement.setInt(fieldIndex++, data.getPositionIndex());
                    statement.setString(fieldIndex++, data.getTemplate());
                    statement.setString(fieldIndex++, data.getParas());
                    statement.setInt(fieldIndex++, data.getId());
                    statement.executeUpdate();
                    statement.close();
                }else {

                    // If the sequence query returns no row, id keeps the value from the previous
                    // new section, or 0 for the first one.
                    String sql = "SELECT nextval('\"T_ReportSection_id_seq\"');";
                    statement = conn.prepareStatement(sql);
                    ret = statement.executeQuery();
                    if (ret.next()) {
                        id = ret.getInt(1);
                        data.setId(id);
                    }
                    ret.close();
                    statement.close();

                    sql = "INSERT INTO \"T_ReportSection\"(\"id\", \"name\", \"desc\", \"userId\", \"parentId\""
                            + ", \"positionIndex\", \"template\", \"paras\" )"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
                    int fieldIndex = 1;
                    statement = conn.prepareStatement(sql);
                    statement.setInt(fieldIndex++, id);
                    statement.setString(fieldIndex++, data.getName());
                    statement.setString(fieldIndex++, data.getDesc());
                    statement.setInt(fieldIndex++, data.getUserId());
                    statement.setInt(fieldIndex++, data.getParentId());
                    statement.setInt(fieldIndex++, data.getPositionIndex());
                    statement.setString(fieldIndex++, data.getTemplate());
                    statement.setString(fieldIndex++, data.getParas());
                    statement.executeUpdate();
                    statement.close();
                }
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return datas;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            // datas.length is read here, so a null array fails with a NullPointerException before
            // this message is built.
            String msg = String.format("Error while trying to add some report sections. length=%1$s", datas.length);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * save ReportSection
     */
    public ReportSection editReportSection(ReportSection data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);


            // Same id rule as editReportSections: a positive id updates, anything else inserts
            // with a sequence id that is written back into data.
            if(data.getId() > 0) {
                String sql = "update \"T_ReportSection\" set \"name\"=?, \"desc\"=?, \"userId\"=?, \"parentId\"=?"
                        + ", \"positionIndex\"=?, \"template\"=?, \"paras\"=? where \"id\"=?;";
                int fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getParentId());
                statement.setInt(fieldIndex++, data.getPositionIndex());
                statement.setString(fieldIndex++, data.getTemplate());
                statement.setString(fieldIndex++, data.getParas());
                statement.setInt(fieldIndex++, data.getId());
                statement.executeUpdate();

            }else {

                String sql = "SELECT nextval('\"T_ReportSection_id_seq\"');";
                statement = conn.prepareStatement(sql);
                ret = statement.executeQuery();
                if (ret.next()) {
                    id = ret.getInt(1);
                    data.setId(id);
                }
                ret.close();
                statement.close();

                sql = "INSERT INTO \"T_ReportSection\"(\"id\", \"name\", \"desc\", \"userId\", \"parentId\""
                        + ", \"positionIndex\", \"template\", \"paras\" )"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
                int fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getParentId());
                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getTemplate());
                statement.setString(fieldIndex++, data.getParas());
                statement.executeUpdate();
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return data;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to add a report section: id=%1$s, name=%2$s", data.getId(), data.getName());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * del ReportSection
     */
    public IdArrayRequest delReportSections(IdArrayRequest datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        try {
            ConnectionProvider.openTransaction(conn);

            // Builds one placeholder per id so that each id is bound as an int parameter. For
            // example, three ids give three placeholders, bound at indexes 1 to 3.
            String idsPlaceHoldes = getIdsPlaceHolders(datas.getId().length);
            String sql = "delete from \"T_ReportSection\" where \"id\" in ("+idsPlaceHoldes+")";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // JDBC parameter indexes start at 1, so index runs from 1 to the number of ids.
            for(int  entityId: datas.getId()){
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return datas;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to delete report sections: ids=%1$s", datas.getId());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * del ReportSection By Parent Id Array
     */
    public IdArrayRequest delReportSectionsByParentIds(IdArrayRequest datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        try {
            ConnectionProvider.openTransaction(conn);

            // Deletes the child sections of the given parents. Sections whose own id is in the
            // list are not matched unless they are also listed as a parent.
            String idsPlaceHoldes = getIdsPlaceHolders(datas.getId().length);
            String sql = "delete from \"T_ReportSection\" where \"parentId\" in ("+idsPlaceHoldes+")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for(int  entityId: datas.getId()){
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return datas;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to delete report sections by parent ids: ids=%1$s", datas.getId());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * save Report
     */
    public Report editReport(Report data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);

            // errCode 0 means the name check passed. -1 means another report already uses this
            // name, and the method then returns early without writing.
            data.setErrCode(0);
            String sql = "SELECT \"id\" FROM \"T_Report\" WHERE \"name\"=?";
            // When editing an existing report, its own row is excluded so that keeping the same
            // name is not reported as a clash. The id is an int appended to the SQL text, not a
            // bound parameter.
            if(data.getId() > 0){
                sql += " and \"id\" != "+data.getId();
            }
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            statement.setString(fieldIndex++, data.getName());
            ret = statement.executeQuery();
            if(ret.next()){
                data.setErrCode(-1);
            }
            ret.close();
            statement.close();

            // A duplicate name returns before the update or insert, leaving the row unchanged.
            if (data.getErrCode() != 0){
                return data;
            }

            // A positive id means update in place. Zero or a negative id means a new row whose id
            // is taken from the report sequence.
            if(data.getId() > 0){
                sql = "update \"T_Report\" set \"name\"=?, \"desc\"=?, \"latestRunDate\"=?"
                        + ", \"userId\"=?, \"emailEnable\"=?, \"smtpId\"=?, \"attachment\"=?"
                        + ", \"receiverEmail\"=?, \"scheduleType\"=?, \"specificTime\"=?"
                        + ", \"intervalType\"=?, \"intervalDays\"=?, \"startDate\"=?"
                        + ", \"endDate\"=? where \"id\"=?;";
                fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                // getTimeValue passes null through, so unset dates are stored as SQL NULL instead
                // of failing.
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getLatestRunDate()));

                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getEmailEnable());
                statement.setInt(fieldIndex++, data.getSmtpId());
                statement.setString(fieldIndex++, data.getAttachment());
                statement.setString(fieldIndex++, data.getReceiverEmail());
                statement.setInt(fieldIndex++, data.getScheduleType());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getSpecificTime()));
                statement.setInt(fieldIndex++, data.getIntervalType());
                statement.setInt(fieldIndex++, data.getIntervalDays());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getStartDate()));
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getEndDate()));
                statement.setInt(fieldIndex++, data.getId());
                statement.executeUpdate();

            }else {

                // The id is read from the sequence before the insert so it can be written into
                // data and returned to the caller.
                sql = "SELECT nextval('\"T_Report_id_seq\"');";
                statement = conn.prepareStatement(sql);
                ret = statement.executeQuery();
                if (ret.next()) {
                    id = ret.getInt(1);
                    data.setId(id);
                }
                ret.close();
                statement.close();

                sql = "INSERT INTO \"T_Report\"(\"id\", \"name\", \"desc\", \"latestRunDate\", \"userId\""
                        + ", \"emailEnable\", \"smtpId\", \"attachment\", \"receiverEmail\""
                        + ", \"scheduleType\", \"specificTime\", \"intervalType\", \"intervalDays\""
                        + ", \"startDate\", \"endDate\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getLatestRunDate()));

                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getEmailEnable());
                statement.setInt(fieldIndex++, data.getSmtpId());
                statement.setString(fieldIndex++, data.getAttachment());
                statement.setString(fieldIndex++, data.getReceiverEmail());
                statement.setInt(fieldIndex++, data.getScheduleType());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getSpecificTime()));
                statement.setInt(fieldIndex++, data.getIntervalType());
                statement.setInt(fieldIndex++, data.getIntervalDays());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getStartDate()));
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getEndDate()));
                statement.executeUpdate();
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return data;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to add a report: id=%1$s, name=%2$s", data.getId(), data.getName());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * Converts a java.util.Date to a SQL Timestamp with millisecond precision, and maps null to
     * null so optional dates can be bound directly.
     */
    private Timestamp getTimeValue(Date input) {
        if(input == null) {
            return null;
        }
        return new Timestamp(input.getTime());
    }

/**
 * Database operations for reports, events, compressed events, acknowledged events and
 * EPR records, along with the shared singleton accessor.
 */
    /**
     * Deletes every report whose id is in the request and returns the same request object
     * unchanged.
     */
    public IdArrayRequest delReports(IdArrayRequest datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;

        try {
            ConnectionProvider.openTransaction(conn);
            String idsPlaceHoldes = getIdsPlaceHolders(datas.getId().length);

            String sql = "delete from \"T_Report\" where \"id\" in (" + idsPlaceHoldes + ")";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // Parameters are bound from index 1 in array order, matching the placeholders built
            // above.
            for (int entityId : datas.getId()) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to delete reports: ids=%1$s",
                datas.getId());
            // Wraps the SQL error with the message text and an error code. The original exception
            // is kept as the cause.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            ConnectionProvider.close(conn, statement, ret);
        }

        return datas;
    }

    public void syncEnvetCompressData() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;

        // Holding event_data_lock stops addEvent and removeEvent from changing T_Event while the
        // compressed table is being rebuilt.
        event_data_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);

            syncEnvetCompressDataInternal(conn);

            ConnectionProvider.finalizeOperation(conn, true, "sync envet compress data in DB");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to syncEnvetCompressData()");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, ret);
            }
        }
    }

    /**
     * Rebuilds the compressed event table from the V_Event_Compress_Output view.
     */
    public void syncEnvetCompressDataInternal(Connection conn) throws SQLException {
        // Only the statement is closed here, and any close failure is ignored. The connection
        // stays open for the caller.
        PreparedStatement statement = null;
        try {
            // Two statements run in one call. The whole compressed table is cleared and then
            // refilled from the V_Event_Compress_Output view. The caller owns the connection and
            // its transaction, so this method neither commits nor closes the connection.
            String sql = "delete from \"T_Event_Compress\";";
            sql +=
                "\tINSERT INTO \"T_Event_Compress\" ( \t\t\tcount,id, description, \"timestamp\", \"currentValue\", severity, \"eventCategory\", \"eventType\", \"entityId\", condition, threshold, \"notificationId\", \"customEventId\", \"entityName\", \"assetTag\"\r\n"
                    +
                    "\t\t)\tselect t2.count,t2.id, t2.description, t2.\"timestamp\", t2.\"currentValue\", t2.severity, t2.\"eventCategory\", t2.\"eventType\", t2.\"entityId\", t2.condition, t2.threshold, t2.\"notificationId\", t2.\"customEventId\", t2.\"entityName\", t2.\"assetTag\"\r\n"
                    +
                    "\tfrom \"V_Event_Compress_Output\" as t2;";

            statement = conn.prepareStatement(sql);

            statement.executeUpdate();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public int addEvent(EventData data) throws ConsoleDbException {
        int dbEventId = addEventToDB(data);
        // The cache is updated only after the database write has succeeded. If addEventToDB
        // throws, this line is never reached.
        EventReqHandler.updateLatestEventData(dbEventId, data);
        return dbEventId;
    }

    private int addEventToDB(EventData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;

        // event_data_lock serialises every writer of T_Event and T_Event_Compress in this
        // instance. This keeps the count, delete and insert sequence from interleaving between
        // threads.
        event_data_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);
            // The id is drawn from the sequence before the insert so it can be set explicitly on
            // the row. The same id is then reused for the compressed row and returned to the
            // caller. If the query yields no row, id stays 0.
            String sql = "SELECT nextval('\"T_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();

            if (ret.next()) {
                id = ret.getInt(1);
            }

            ret.close();
            statement.close();
            ret = null;
            statement = null;

            // Two statements are sent in one prepared string: a delete of any row with the new id,
            // then the insert. Both id parameters are bound to the same sequence value, which is
            // why id is set twice below.
            sql = "delete from \"T_Event\" where id = ?;";
            sql +=
                "INSERT INTO \"T_Event\"(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\", \"assetTag\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String eventType = data.getEventType();
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            // Binds the id for the delete, then the first insert column. The remaining setters
            // must stay in the exact column order of the INSERT list.
            statement.setInt(fieldIndex++, id);
            statement.setInt(fieldIndex++, id);
            statement.setString(fieldIndex++, data.getDescription());
            // The timestamp is copied from the event's date into a SQL Timestamp with the same
            // millisecond value.
            statement.setTimestamp(fieldIndex++, new Timestamp(data.getTimestamp().getTime()));
            statement.setInt(fieldIndex++, data.getCurrentValue());
            statement.setInt(fieldIndex++, data.getSeverity());
            statement.setString(fieldIndex++, data.getEventCategory());
            statement.setString(fieldIndex++, eventType);
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setInt(fieldIndex++, data.getCondition());
            statement.setInt(fieldIndex++, data.getThreshold());
            statement.setInt(fieldIndex++, data.getNotificationId());
            statement.setString(fieldIndex++, data.getEntityName());
            statement.setInt(fieldIndex++, data.getCustomEventId());
            statement.setString(fieldIndex++, data.getAssetTag());
            statement.executeUpdate();
            statement.close();
            statement = null;
            // The id must be stored on the data before addEventCompressToDB runs, because that
            // method reads data.getId() for the compressed row.
            data.setId(id);
            // This runs on the same connection and transaction, so the event row and its
            // compressed row commit or roll back together.
            addEventCompressToDB(conn, data);
            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to add a event: id=%1$s, description=%2$s",
                data.getId(),
                data.getDescription());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            // The lock is released before the connection is closed. The nested finally makes sure
            // close still runs if unlock throws.
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, ret);
            }
        }

        return id;
    }

    private void addEventCompressToDB(Connection conn, EventData data) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        int count = 0;
        int fieldIndex = 1;
        try {
            // The count is taken after the new row is already in T_Event within the same
            // transaction, so it includes this event. The first occurrence of an entity, type and
            // description triple therefore stores a count of 1.
            String sql = "select count(*) as count from \"T_Event\" where \"entityId\"=? and \"eventType\"=? and \"description\"=?;";
            statement = conn.prepareStatement(sql);
            fieldIndex = 1;
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setString(fieldIndex++, data.getEventType());
            statement.setString(fieldIndex++, data.getDescription());
            rs = statement.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            rs = null;
            statement.close();
            statement = null;

            // The compressed table keeps one row per entity, event type and description. The old
            // row is deleted before the insert so the newest event replaces it, and the count is
            // refreshed.
            sql = "delete from \"T_Event_Compress\" where \"entityId\"=? and \"eventType\"=? and \"description\"=?;";
            sql +=
                "INSERT INTO \"T_Event_Compress\"(\"count\", \"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\", \"assetTag\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String eventType = data.getEventType();
            statement = conn.prepareStatement(sql);
            fieldIndex = 1;
            // The first three parameters bind the WHERE clause of the delete. The insert's values
            // start at the fourth index, so the binding order must follow the order of the two
            // concatenated statements.
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setString(fieldIndex++, data.getEventType());
            statement.setString(fieldIndex++, data.getDescription());
            statement.setInt(fieldIndex++, count);
            statement.setInt(fieldIndex++, data.getId());
            statement.setString(fieldIndex++, data.getDescription());
            statement.setTimestamp(fieldIndex++, new Timestamp(data.getTimestamp().getTime()));
            statement.setInt(fieldIndex++, data.getCurrentValue());
            statement.setInt(fieldIndex++, data.getSeverity());
            statement.setString(fieldIndex++, data.getEventCategory());
            statement.setString(fieldIndex++, eventType);
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setInt(fieldIndex++, data.getCondition());
            statement.setInt(fieldIndex++, data.getThreshold());
            statement.setInt(fieldIndex++, data.getNotificationId());
            statement.setString(fieldIndex++, data.getEntityName());
            statement.setInt(fieldIndex++, data.getCustomEventId());
            statement.setString(fieldIndex++, data.getAssetTag());
            statement.executeUpdate();
            statement.close();
            statement = null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {

            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {

            }
        }

    }

    public void removeEvent(int[] eventIds, boolean isCompressed) throws ConsoleDbException {
        if (isCompressed) {
            // Both branches use event_data_lock because both change T_Event and T_Event_Compress.
            removeEventCompress(eventIds, event_data_lock);
        } else {
            removeEventEx(eventIds, "T_Event", event_data_lock);
        }
    }

    /**
     * For each id, the entity, type and description key is read from its compressed row. Every
     * T_Event row with that key is then deleted, along with the compressed row, so one compressed
     * id can remove many raw events. Ids with no compressed row are skipped.
     */
    public void removeEventCompress(int[] eventIds, Lock lock) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        lock.lock();
        int id = -1;
        int entityId = -1;
        String eventType = "";
        String description = "";
        boolean hasData = false;

        try {
            ConnectionProvider.openTransaction(conn);
            for (int i = 0; i < eventIds.length; i++) {
                id = eventIds[i];
                String sql = "select \"entityId\",\"eventType\",\"description\" from \"T_Event_Compress\" where \"id\"=?;";
                statement = conn.prepareStatement(sql);
                int fieldIndex = 1;
                statement.setInt(fieldIndex++, id);
                rs = statement.executeQuery();
                // This is reset on every loop pass so a missing id does not reuse the key left
                // from the previous id.
                hasData = false;
                if (rs.next()) {
                    hasData = true;
                    entityId = rs.getInt(1);
                    eventType = rs.getString(2);
                    description = rs.getString(3);
                }
                rs.close();
                rs = null;
                statement.close();
                statement = null;

                if (hasData) {
                    sql =
                        "delete from \"T_Event\" where \"entityId\" = ? and \"eventType\" = ? and \"description\" = ?;";
                    statement = conn.prepareStatement(sql);
                    fieldIndex = 1;
                    statement.setInt(fieldIndex++, entityId);
                    statement.setString(fieldIndex++, eventType);
                    statement.setString(fieldIndex++, description);
                    statement.executeUpdate();
                    statement.close();
                    statement = null;

                    sql = "delete from \"T_Event_Compress\" where \"id\" = ?;";
                    statement = conn.prepareStatement(sql);
                    fieldIndex = 1;
                    statement.setInt(fieldIndex++, id);
                    statement.executeUpdate();
                    statement.close();
                    statement = null;
                }
            }

            // All deletions for the whole id array commit together. A failure on any id rolls back
            // every earlier id in the batch.
            ConnectionProvider.finalizeOperation(conn, true, "removeEventCompress");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to delete event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_DELETE_EVENT);
        } finally {
            try {
                lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removeEventAck(int[] eventIds) throws ConsoleDbException {
        // Acknowledged events use a separate lock from T_Event, so acknowledged deletes do not
        // block event writes.
        removeEventEx(eventIds, "T_Event_Acknowledged", event_ack_lock);
    }

    /**
     * The table name is concatenated into the SQL, while the ids are bound as parameters. A null
     * or empty id array returns without running any query, and the lock is still released in
     * finally.
     */
    public void removeEventEx(int[] eventIds, String tableName, Lock lock) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        lock.lock();

        try {
            if (eventIds == null || eventIds.length <= 0) {
                return;
            }

            String idsPlaceHoldes = getIdsPlaceHolders(eventIds.length);

            String sql = "delete from \"" + tableName + "\" where id in (" + idsPlaceHoldes + ") ";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : eventIds) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            // Deleting raw events changes the grouped counts, so for T_Event the compressed table
            // is rebuilt on the same connection.
            if ("T_Event".equals(tableName))
                syncEnvetCompressDataInternal(conn);
        } catch (SQLException sqlException) {
            String msg = "Error while trying to delete event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_DELETE_EVENT);
        } finally {
            try {
                lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Inserts one EPR record. The statement runs without openTransaction or finalizeOperation.
     */
    public void addEPRTaskInfo(EPRInfo record) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_task_lock.lock();

        try {
            String sql =
                "insert into \"T_EPR_Record\" (\"entity_id\", \"policy_id\", \"start_date\", \"room_id\")  VALUES (?,?,?,?)";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, record.getEntityId());
            statement.setInt(2, record.getPolicyId());
            // The start date is truncated to whole seconds. For example, 1234567 ms becomes
            // 1234000 ms.
            statement.setTimestamp(3, new Timestamp((record.getStartDate().getTime() / 1000) * 1000));
            statement.setInt(4, record.getRoomId());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Builds a comma-separated list of JDBC placeholders for an IN clause. For a length of 3 the
     * loop produces "?,?,?," and the final delete drops the trailing comma, giving "?,?,?".
     * Callers bind one value per placeholder starting at index 1, in the order of their id array.
     */
    public static String getIdsPlaceHolders(int length) {
        StringBuilder idsPlaceholders = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            idsPlaceholders.append("?,");
        }

        // Removes the single trailing comma left by the loop, so the result holds exactly length
        // placeholders.
        idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());

        return idsPlaceholders.toString();
    }

    /**
     * A null or empty id array returns before a connection is taken. The rows removed are matched
     * on entity_id.
     */
    public void deleteEPRActionInfo(int ids[]) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_action_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_EPR_Action\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * byRoom selects whether the ids match room_id or entity_id. A null or empty array deletes
     * nothing.
     */
    public void deleteEPRTaskInfo(int ids[], boolean byRoom) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_task_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql;
            if (byRoom) {
                sql = "delete from \"T_EPR_Record\" where \"room_id\" in (" + idsPlaceHoldes + ")";
            } else {
                sql = "delete from \"T_EPR_Record\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            }
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove EPR records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Room-level records are rows where room_id equals entity_id. With no ids, every such row is
     * returned, ordered by start_date ascending. With ids, the result has no explicit order.
     */
    public EPRInfo[] getRoomLevelEPRTaskInfo(int roomIds[]) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

        epr_task_lock.lock();

        try {
            String query = null;
            if (roomIds != null && roomIds.length > 0) {
                String idsPlaceHoldes = getIdsPlaceHolders(roomIds.length);

                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where \"room_id\" = \"entity_id\" and \"room_id\" in ("
                        + idsPlaceHoldes + ")";
                statement = conn.prepareStatement(query);
                int index = 1;
                for (int entityId : roomIds) {
                    statement.setInt(index, entityId);
                    index++;
                }
            } else {
                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                        + " \"room_id\" = \"entity_id\" order by start_date asc";
                statement = conn.prepareStatement(query);
            }

            res = statement.executeQuery();
            while (res.next()) {
                EPRInfo task = new EPRInfo();
                task.setRoomId(res.getInt("room_id"));
                task.setEntityId(res.getInt("entity_id"));
                task.setPolicyId(res.getInt("policy_id"));
                task.setStartDate(res.getTimestamp("start_date"));

                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get EPR records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }

        }
        // The list is copied into an array. An empty list gives a zero-length array, never null.
        return ret.toArray(new EPRInfo[0]);
    }

    /**
     * Only non-room rows are returned, where room_id differs from entity_id. getByRoom selects
     * whether the ids filter on room_id or entity_id. With null or empty ids, all such rows are
     * returned.
     */
    public EPRInfo[] getEPRTaskInfo(int ids[], boolean getByRoom) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

        epr_task_lock.lock();

        try {
            String query = null;
            if (ids != null && ids.length > 0) {
                String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
                if (getByRoom) {
                    query =
                        "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                            + "\"room_id\" <> \"entity_id\" and \"room_id\" in (" + idsPlaceHoldes + ")";
                } else {
                    query =
                        "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                            + "\"room_id\" <> \"entity_id\" and \"entity_id\" in (" + idsPlaceHoldes + ")";
                }

                statement = conn.prepareStatement(query);
                int index = 1;
                for (int entityId : ids) {
                    statement.setInt(index, entityId);
                    index++;
                }
            } else {
                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                        + " \"room_id\" <> \"entity_id\" ";
                statement = conn.prepareStatement(query);
            }

            res = statement.executeQuery();
            while (res.next()) {
                EPRInfo task = new EPRInfo();
                task.setRoomId(res.getInt("room_id"));
                task.setEntityId(res.getInt("entity_id"));
                task.setPolicyId(res.getInt("policy_id"));
                task.setStartDate(res.getTimestamp("start_date"));

                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get EPR records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }

        }
        return ret.toArray(new EPRInfo[0]);
    }

    // Getter for singleton instance of class

    public static DatabaseAccess getInstance() {
        if (instance == null) {
            instance = new DatabaseAccess();
        }

        return instance;
    }

/**
 * Data access for event retention, low-utilization analysis results, SNMP trap receivers,
 * predefined event settings and email receivers. Each public method gets its own connection from
 * ConnectionProvider and closes it before returning.
 */
    /**
     * Trims T_Event to at most 200000 rows in one transaction. Rows at or before the cutoff
     * timestamp are either handed to EventMaintainer for archiving or deleted directly. The lock
     * is taken before the try, so the innermost finally always releases it, even if finalizing or
     * closing throws.
     */
    public void maintainEvents() throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet res = null;
        boolean successful = false;
        event_data_lock.lock();
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            long total = 0L;
            String sql = "select count(*) as total from \"T_Event\"";
            st = conn.prepareStatement(sql);
            res = st.executeQuery();
            if (res.next()) {
                total = res.getInt("total");
            }
            // The count statement is closed here because st and res are reused for the next
            // queries.
            ConnectionProvider.close(null, st, res);
            // keep at most 200000 events in the table
            long countToDelete = total - 200000L;
            // A total of 200000 or less gives zero or a negative number, so nothing is removed.
            if (countToDelete > 0) {

                Timestamp maxTime = null;
                // Finds the cutoff as the newest timestamp among the oldest countToDelete rows.
                // For example, 200500 rows give countToDelete 500, and the cutoff is the timestamp
                // of the 500th oldest row. Because the later delete uses <=, rows sharing that
                // timestamp are all removed, so slightly more than 500 can go. countToDelete is a
                // locally computed long, so only a number is concatenated into the SQL.
                sql = "select max(\"timestamp\") as time from (select \"timestamp\" from \"T_Event\" order by \"timestamp\" asc limit " + countToDelete + ") as temp";
                st = conn.prepareStatement(sql);
                res = st.executeQuery();
                if (res.next()) {
                    maxTime = res.getTimestamp("time");
                }
                st.close();

                // max() over an empty set yields SQL NULL. In that case no cutoff exists and
                // nothing is removed.
                if (maxTime != null) {
                    if (isEventArchiveConfigurationEnabled()) {
                        int maxArchieFileLengthInMB = getEventArchiveFileSizeLimit();
                        String archiveFileFolder = getEventArchiveFileFolder();
                        successful = true;
                        EventMaintainer.run(archiveFileFolder, maxArchieFileLengthInMB, conn, maxTime);
                    } else {
                        // Direct delete without archiving. The compressed event data is then
                        // resynced on the same connection, so both changes commit or roll back
                        // together.
                        sql = "delete from \"T_Event\" where \"timestamp\" <= ?";
                        st = conn.prepareStatement(sql);
                        st.setTimestamp(1, maxTime);
                        st.executeUpdate();
                        syncEnvetCompressDataInternal(conn);
                    }
                }
            }
            successful = true;
        } catch (SQLException e) {
            String msg = String.format("Error while trying to clean event table:");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
        } finally {
            try {
                // Commits when successful is true and otherwise rolls back. It runs before close
                // so the transaction is ended on a still-open connection.
                ConnectionProvider.finalizeOperation(conn, successful, "clean event table in DB");
            }
            finally {
                try {
                    ConnectionProvider.close(conn, st, res);
                } finally {
                    event_data_lock.unlock();
                }
            }
        }
    }

    /**
     * Stores one analysis run: a new task row, then its server rows and pattern rows, all in a
     * single transaction. If any insert fails, isSuccess stays false, finalizeOperation rolls the
     * run back, and no partial task is left.
     */
    public void saveLowUtilServers(ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException {
        Connection conn = null;
        boolean isSuccess = false;
        lowUtilServerLock.lock();
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            // trySaveTask runs first because its generated id is the task_id for every detail row.
            trySaveTaskInfo(trySaveTask(conn), conn, servers, patterns);
            isSuccess = true;
        } finally {
            lowUtilServerLock.unlock();
            // Connection acquisition can throw before conn is assigned. In that case there is
            // nothing to finalize or close.
            if (conn != null) {
                try {
                    ConnectionProvider.finalizeOperation(conn, isSuccess, "Add low utilization server");
                } finally {
                    ConnectionProvider.close(conn, null, null);
                }
            }
        }
    }

    /**
     * Inserts a task row stamped with the current time and returns its id through RETURNING. An
     * insert that yields no row is reported as an error rather than returning a made-up id.
     */
    private int trySaveTask(Connection conn) throws ConsoleDbException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            //insert the task entry first
            String sql = "insert into \"T_Low_Util_Task\"(timestamp) values (?) returning id;";
            st = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            Date now = new Date();
            st.setTimestamp(1, new Timestamp(now.getTime()));
            rs = st.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
            throw new ConsoleDbException("Error while trying to add analyzing task for low utilization servers", null, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK);
        } catch (SQLException e) {
            String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK);
        } finally {
            ConnectionProvider.close(null, st, rs);
        }
    }

    /**
     * Batch-inserts the server rows, then the pattern rows, all tagged with taskId. Empty lists
     * produce empty batches and zero-length results, which pass the size checks.
     */
    private void trySaveTaskInfo(int taskId, Connection conn, ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException {
        String sql = "insert into \"T_Low_Util_Task_Info\"(task_id, entity_id, idle_power, avg_util, dist_util, score, energy_save) values (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            for (LowUtilizationServer server : servers) {
                st.setInt(1, taskId);
                st.setInt(2, server.getEntityId());
                st.setInt(3, server.getEstimatedActiveIdlePower());
                // Analysis values are stored as float, so double precision is narrowed on save and
                // read back as float by getLowUtilServers.
                st.setFloat(4, (float) server.getEstimatedAverageUtilization());
                st.setFloat(5, (float) server.getEstimatedDistributionUtilization());
                st.setFloat(6, (float) server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }
            // One update count is expected per added server. A different count is treated as a
            // failure so the surrounding transaction rolls back.
            int[] res = st.executeBatch();
            // Closed before st is reassigned to the pattern statement. The finally block only
            // closes the last statement.
            st.close();
            if (res.length != servers.size()) {
                throw new ConsoleDbException("fail to add low util server", null, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK_INFO);
            }

            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for (PowerPattern pattern : patterns) {
                st.setInt(1, taskId);
                st.setInt(2, pattern.getEntityId());
                st.setInt(3, pattern.getPatternInt());
                st.setFloat(4, (float)pattern.getScore());
                st.addBatch();
            }
            res = st.executeBatch();
            st.close();
            if (res.length != patterns.size()){
                throw new ConsoleDbException("fail to add server pattern", null, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK_INFO);
            }
        } catch (SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK_INFO);
        } finally {
            ConnectionProvider.close(null, st, null);
        }
    }

    /**
     * Removes every row of T_Low_Util_Task, not just the latest run. It holds the same lock as
     * save and read.
     */
    public void delLowUtilServers() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        lowUtilServerLock.lock();
        try {
            String sql = "delete from \"T_Low_Util_Task\"";
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = "Error while trying to delLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns only the most recent run, chosen as the highest task id. Returns null when no task
     * exists. A task with no server or pattern rows yields empty arrays, never null arrays.
     */
    public UtilAnalysisResponse getLowUtilServers() throws ConsoleDbException {
        String sql = "select id, timestamp from \"T_Low_Util_Task\" order by id DESC limit 1";
        String sqlInfo = "select entity_id, idle_power, avg_util, dist_util, score, energy_save from \"T_Low_Util_Task_Info\" where task_id = ?";
        String sqlPat = "select entity_id, pattern, score from \"T_Pattern_Task_Info\" where task_id = ?";
        PreparedStatement st = null;
        ResultSet rs = null;
        Connection conn = ConnectionProvider.getConnection();
        lowUtilServerLock.lock();
        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            }

            UtilAnalysisResponse res = new UtilAnalysisResponse();
            int taskId = rs.getInt(1);
            // The SQL timestamp is converted to a plain java.util.Date for the response bean.
            res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
            // The previous statement and result set are closed before the variables are reused.
            // The finally block closes only the last pair.
            st.close();
            rs.close();
            st = conn.prepareStatement(sqlInfo);
            st.setInt(1, taskId);
            rs = st.executeQuery();
            if (rs.next()) {
                ArrayList<LowUtilizationServer> servers = new ArrayList<>();
                do {
                    LowUtilizationServer server = new LowUtilizationServer();
                    server.setEntityId(rs.getInt(1));
                    server.setEstimatedActiveIdlePower(rs.getInt(2));
                    server.setEstimatedAverageUtilization(rs.getFloat(3));
                    server.setEstimatedDistributionUtilization(rs.getFloat(4));
                    server.setScore(rs.getFloat(5));
                    server.setPotentialEnergySave(rs.getString(6));
                    servers.add(server);
                } while (rs.next());
                res.setLowUtilizationServer(servers.toArray(new LowUtilizationServer[0]));
            } else {
                res.setLowUtilizationServer(new LowUtilizationServer[0]);
            }
            st.close();
            rs.close();
            st = conn.prepareStatement(sqlPat);
            st.setInt(1, taskId);
            rs = st.executeQuery();
            if(rs.next()){
                ArrayList<PowerPattern> patterns = new ArrayList<>();
                do {
                    PowerPattern pattern = new PowerPattern();
                    pattern.setEntityId(rs.getInt(1));
                    pattern.setPatternInt(rs.getInt(2));
                    pattern.setScore(rs.getFloat(3));
                    patterns.add(pattern);
                } while (rs.next());
                res.setPowerPattern(patterns.toArray(new PowerPattern[0]));
            } else {
                res.setPowerPattern(new PowerPattern[0]);
            }
            return res;
        } catch (SQLException sqlException) {
            String msg = "Error while trying to getLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            try {
                // Unlock and close are nested so the connection is closed even if unlocking
                // throws.
                lowUtilServerLock.unlock();
            } finally {
                ConnectionProvider.close(conn, st, rs);
            }
        }
    }

    /**
     * Lists all SNMP trap receivers ordered by id. Returns an empty list when none exist.
     */
    public LinkedList<SnmpTrapRecieverData> getSnmpTrapRecievers() throws ConsoleDbException {
        LinkedList<SnmpTrapRecieverData> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"reciever_id\", \"destination\", \"port\", \"community\"" +
                    "from \"T_Snmp_Trap_Reciever\" order by reciever_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                SnmpTrapRecieverData data = new SnmpTrapRecieverData();
                data.setId(res.getInt("reciever_id"));
                data.setDestination(res.getString("destination"));
                data.setPort(res.getInt("port"));
                data.setCommunity(res.getString("community"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getSnmpTrapRecievers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Inserts a receiver, then reads back the generated reciever_id on the same connection and
     * writes it into data. Callers see the new id on the object they passed in.
     */
    public void addSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "insert into \"T_Snmp_Trap_Reciever\"" +
                    "(destination,port,community) " +
                    " values (?,?,?);";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // Parameter order must match the column list (destination, port, community).
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());
            statement.executeUpdate();
            int generatedTaskId = getLatestGeneratedId(conn, "T_Snmp_Trap_Reciever", "reciever_id");
            data.setId(generatedTaskId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Overwrites destination, port and community of the receiver whose id is data.getId(). An id
     * with no row updates nothing and raises no error.
     */
    public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "update \"T_Snmp_Trap_Reciever\"" +
                    "set destination = ?, port = ?, community = ? " +
                    "where reciever_id = " + data.getId();

            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deleting an id that does not exist affects no rows and is not reported.
     */
    public void deleteSnmpTrapReciever(int recieverId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "delete from \"T_Snmp_Trap_Reciever\" where reciever_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, recieverId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns settings in their stored order_num order. Text columns are trimmed, so values padded
     * by the column type compare cleanly against event type names.
     */
    public LinkedList<PredefinedEventSettingData> getPredefinedEventSettings() throws ConsoleDbException {
        LinkedList<PredefinedEventSettingData> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"event_type\", \"category\", \"severity\", \"register\" from \"T_Predefined_Event_Settings\" order by order_num";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                PredefinedEventSettingData data = new PredefinedEventSettingData();
                data.setEventType(res.getString("event_type").trim());
                data.setCategory(res.getString("category").trim());
                data.setSeverity(res.getString("severity").trim());
                data.setRegister(res.getBoolean("register"));
                // Email support is computed from the parsed setting rather than read from the
                // table.
                data.setSupportEmail(EventParser.supportEmailForPredefinedEvent(data));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getPredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Updates only the register flag, matched by event_type, in one transaction. Every entry
     * succeeds or none does. An event type with no row changes nothing, and an empty list commits
     * an empty batch.
     */
    public void savePredefinedEventSettings(LinkedList<PredefinedEventSettingData> settings) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean transaction_result = false;
        try {
            ConnectionProvider.openTransaction(conn);
            String sql = "update \"T_Predefined_Event_Settings\" " +
                    "set \"register\" = ? " +
                    "where \"event_type\" = ?";
            statement = conn.prepareStatement(sql);
            for (PredefinedEventSettingData data : settings) {
                int index = 1;
                statement.setBoolean(index++, data.isRegister());
                statement.setString(index++, data.getEventType());
                statement.addBatch();
            }
            statement.executeBatch();
            transaction_result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to savePredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.finalizeOperation(conn, transaction_result, "save Predefined Event Settings");
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Loads all email receivers ordered by id. The stored password is decrypted before it is
     * placed in the bean.
     */
    public LinkedList<EmailReceiverData> getEmailReceivers() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<EmailReceiverData> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"receiver_id\", \"smtp\", \"port\", \"connection\"," +
                    "\"account\", \"password\", \"sender\", \"email_event\", \"email_report\"," +
                    "\"event_receiver\", \"customeventonly\", \"noauth\", \"report_receiver\"," +
                    "\"report_dc\", \"report_period\", \"report_gadgets\" from \"T_Email_Receiver\" order by receiver_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                EmailReceiverData data = new EmailReceiverData();
                data.setId(res.getInt("receiver_id"));
                data.setSmtp(res.getString("smtp"));
                data.setPort(res.getInt("port"));
                data.setConnection(res.getString("connection"));
                data.setAccount(res.getString("account"));
                String password = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("password"));
                data.setPassword(password);
                data.setSender(res.getString("sender"));
                data.setEmailEvent(res.getBoolean("email_event"));
                data.setEmailReport(res.getBoolean("email_report"));
                data.setEventReceiver(res.getString("event_receiver"));
                data.setCustomEventOnly(res.getBoolean("customeventonly"));
                data.setNoAuth(res.getBoolean("noauth"));
                data.setReportReceiver(res.getString("report_receiver"));
                data.setReportDC(res.getInt("report_dc"));
                data.setReportPeriod(res.getInt("report_period"));
                String gadgetStr = res.getString("report_gadgets");
                // report_gadgets holds ids joined by ';', as written by addEmailReceiver. For
                // example, "3;7;12" becomes [3, 7, 12]. A null or blank value leaves the gadgets
                // unset. A non-numeric piece throws NumberFormatException out of this method.
                if (gadgetStr != null && gadgetStr.trim().length() != 0) {
                    String[] gadgets = gadgetStr.split(";");
                    int[] ids = Stream.of(gadgets).mapToInt(s -> Integer.parseInt(s)).toArray();
                    data.setReportGadgets(ids);
                }
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getEmailReceivers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Inserts a receiver and writes the generated receiver_id back into data.
     */
    public void addEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "insert into \"T_Email_Receiver\"" +
                    "(smtp,port,connection,account,password,sender,email_event,email_report,event_receiver,customeventonly,noauth,report_receiver,report_period,report_dc,report_gadgets) " +
                    " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // The order of set calls must follow the insert column list exactly. Note that
            // report_period comes before report_dc in that list.
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            // With no authentication, the password column is stored as NULL and nothing is
            // encrypted.
            if (data.isNoAuth()) {
                statement.setString(index++, null);
            } else {
                String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
                statement.setString(index++, password);
            }
            statement.setString(index++, data.getSender());
            statement.setBoolean(index++, data.isEmailEvent());
            statement.setBoolean(index++, data.isEmailReport());
            statement.setString(index++, data.getEventReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());
            statement.setBoolean(index++, data.isNoAuth());
            statement.setString(index++, data.getReportReceiver());
            statement.setInt(index++, data.getReportPeriod());
            statement.setInt(index++, data.getReportDC());
            String gadgesIDs = null;
            int[] gagetIDs = data.getReportGadgets();
            // Joins gadget ids with ';' and no trailing separator, e.g. [3, 7, 12] becomes
            // "3;7;12". A null or empty array is stored as NULL, which getEmailReceivers reads
            // back as unset.
            if (gagetIDs != null && gagetIDs.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < gagetIDs.length; i++) {
                    sb.append(gagetIDs[i]);
                    if (i != gagetIDs.length - 1) {
                        sb.append(";");
                    }
                }
                gadgesIDs = sb.toString();
            }
            statement.setString(index++, gadgesIDs);
            statement.executeUpdate();
            int generatedId = getLatestGeneratedId(conn, "T_Email_Receiver", "receiver_id");
            data.setId(generatedId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

/*
 * This class defines the methods used to interact with the Database
 *
 *  Note :  For insert query , please write like  : "values(?,?,?)"
 *  			  For print out query,   ,please write like  : "and..and.."
 */
	public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
	    try
	    {
	    		// The receiver id is appended to the SQL text rather than bound; the table name
	    		// and "set" are joined without a space, relying on the closing quote as a
	    		// separator.
	    		String  sql = "update \"T_Email_Receiver\""
						+ "set smtp = ?, port = ?, connection = ?, account = ?, password = ?,"
						+ "sender = ?, event_receiver = ?, customeventonly = ?, noauth = ?,"
						+ "email_event=?,email_report=?,report_receiver=?,report_period=?,report_dc=?,report_gadgets=? "
						+ "where receiver_id = " + data.getId();
				statement = conn.prepareStatement(sql);
				int index = 1;
				statement.setString(index++, data.getSmtp());
				statement.setInt(index++, data.getPort());
				statement.setString(index++, data.getConnection());
				statement.setString(index++, data.getAccount());
				// With noAuth the stored password is cleared to null rather than encrypted;
				// otherwise the plain password is encrypted before storing.
				if (data.isNoAuth()) {
					statement.setString(index++, null);
				} else {
					String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(data.getPassword());
					statement.setString(index++, password);
				}
				statement.setString(index++, data.getSender());
				statement.setString(index++, data.getEventReceiver());
				statement.setBoolean(index++, data.isCustomEventOnly());
				statement.setBoolean(index++, data.isNoAuth());
				statement.setBoolean(index++, data.isEmailEvent());
				statement.setBoolean(index++, data.isEmailReport());
				statement.setString(index++, data.getReportReceiver());
				statement.setInt(index++, data.getReportPeriod());
				statement.setInt(index++, data.getReportDC());
				// Gadget ids are stored as one semicolon-joined string, e.g. {3, 7, 12} becomes
				// "3;7;12"; a null or empty array stores null.
				String gadgesIDs = null;
				int[] gagetIDs = data.getReportGadgets();
				if(gagetIDs != null && gagetIDs.length > 0) {
					StringBuilder sb = new StringBuilder();
					for(int i = 0; i < gagetIDs.length; i++) {
						sb.append(gagetIDs[i]);
						if(i != gagetIDs.length - 1) {
							sb.append(";");
						}
					}
					gadgesIDs = sb.toString();
				}
				statement.setString(index++, gadgesIDs);
				
				statement.executeUpdate();
	    } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        		ConnectionProvider.close(conn, statement, null);
        }
	}
	
	public EmailGroupConfig getEmailGroupConfig(int ownerId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		// A default object is returned when the owner has no row, so callers never get null; if
		// several rows match, the last one read wins.
		EmailGroupConfig data = new EmailGroupConfig();
		try {
			int index = 1;
			String query = "select \"id\", \"ownerId\", \"enabled\", \"groupBy\",\"groupWait\", \"repeatInterval\" from \"T_Email_Group_Config\" where \"ownerId\"=?";
			statement = conn.prepareStatement(query);
			statement.setInt(index++, ownerId);
			res = statement.executeQuery();
			while (res.next()) {
				data = new EmailGroupConfig();
				data.setId(res.getInt("id"));
				data.setOwnerId(res.getInt("ownerId"));
				data.setEnabled(res.getBoolean("enabled"));
				data.setGroupBy(res.getString("groupBy"));
				data.setGroupWait(res.getLong("groupWait"));
				data.setRepeatInterval(res.getLong("repeatInterval"));
			}
		} catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
    		ConnectionProvider.close(conn, statement, res);
        }
		return data;
	}
	
	public void editEmailGroupConfig(EmailGroupConfig input) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		EmailGroupConfig data =  null;
	    try
	    {
	    		int index = 1;
	    		String query = "select \"id\", \"ownerId\", \"enabled\", \"groupBy\",\"groupWait\", \"repeatInterval\" from \"T_Email_Group_Config\" where \"ownerId\"=?";
				statement = conn.prepareStatement(query);
				statement.setInt(index++, input.getOwnerId());
				res = statement.executeQuery();
				while (res.next()) {
					data = new EmailGroupConfig();
					data.setId(res.getInt("id"));
					data.setOwnerId(res.getInt("ownerId"));
					data.setEnabled(res.getBoolean("enabled"));
					data.setGroupBy(res.getString("groupBy"));
					data.setGroupWait(res.getLong("groupWait"));
					data.setRepeatInterval(res.getLong("repeatInterval"));
				}
				
				// The lookup result set and statement are closed before the statement variable is
				// reused for the write; the finally block only closes the last statement and
				// passes no result set.
				res.close();
				statement.close();
				
				// No existing row for this owner means insert; otherwise update by the row id
				// found. With several rows for one owner, the last one read is the one updated.
				if (data == null) {
					String sql = "INSERT INTO \"T_Email_Group_Config\"(\"ownerId\", \"enabled\", \"groupBy\", \"groupWait\", \"repeatInterval\") VALUES (?, ?, ?, ?, ?);";
					statement = conn.prepareStatement(sql);
					index = 1;
					statement.setInt(index++, input.getOwnerId());
					statement.setBoolean(index++, input.isEnabled());
					statement.setString(index++, input.getGroupBy());
					statement.setLong(index++, input.getGroupWait());
					statement.setLong(index++, input.getRepeatInterval());
					statement.executeUpdate();
				}else {
					String sql = "update \"T_Email_Group_Config\"set \"ownerId\" = ?, \"enabled\" = ?, \"groupBy\" = ?, \"groupWait\" = ?, \"repeatInterval\" = ? where \"id\" = ?;";
					statement = conn.prepareStatement(sql);
					index = 1;
					statement.setInt(index++, input.getOwnerId());
					statement.setBoolean(index++, input.isEnabled());
					statement.setString(index++, input.getGroupBy());
					statement.setLong(index++, input.getGroupWait());
					statement.setLong(index++, input.getRepeatInterval());
					statement.setInt(index++, data.getId());
					statement.executeUpdate();
				}
				
		} catch (SQLException sqlException) {
	        String msg = String.format("Error while trying to editEmailReceiver");
	        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
	                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
	    } finally {
	        ConnectionProvider.close(conn, statement, null);
	    }
	}
	
	public void deleteEmailReceiver(int ReceiverId) throws ConsoleDbException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
	    try
	    {
			String sql = "delete from \"T_Email_Receiver\" where receiver_id = ?";
			statement = conn.prepareStatement(sql);
			statement.setInt(1, ReceiverId);
			statement.executeUpdate();
	    } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        		ConnectionProvider.close(conn, statement, null);
        }
	}
	/**
	 * Convenient function to get the display fahrenheit configuration. It is
	 * not expecting to cause DB error
	 * @return display fahrenheit configuration
	 */
	public boolean getDisplayFahrenheitConfiguration() {
		//defaults to false on errors
		try {
			// Only the value "1" (any case) counts as true; a missing row gives null, which throws
			// here and falls back to false.
			return DatabaseAccess.getInstance().getConfiguration(0, "display_fahrenheit").equalsIgnoreCase("1");
		} catch (Exception e) {
			AppLogger.warn("Error: " + e.getMessage() + " while trying to get display_fahrenheit configuration");
			return false;
		}
	}
	
	/**
	 * Convenient function to get the electricity rate configuration. It is not
	 * expecting to cause DB error
	 * @return electricity rate configuration
	 */
	public Double getElectricityRateConfiguration() {
		//defaults to null on errors
		try {
			// A missing or non-numeric value falls back to null rather than a rate.
			return Double.parseDouble(DatabaseAccess.getInstance().getConfiguration(0, "electricity_rate"));
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getElectricityRateCurrencyConfiguration() {
        try {
            return DatabaseAccess.getInstance().getConfiguration(0, "electricity_rate_currency");
        } catch (Exception e) {
            return "";
        }
    }

	/**
	 * Missing or non-numeric values are treated as 0.
	 */
	public int getReceiveSnmpAlertConfiguration() {
        try {
            return Integer.parseInt(DatabaseAccess.getInstance().getConfiguration(0, "enable_snmp_alerts"));
        } catch (Exception e) {
            return 0;
        }
    }

	public int getDashboardEntityConfiguration(int userId) {
		try {
			// -1 is returned when the user has no stored entity or it cannot be parsed.
			return Integer.parseInt(DatabaseAccess.getInstance().getConfiguration(userId, "dashboard_entity"));
		} catch (Exception e) {
			AppLogger.debug("Error: " + e.getMessage() + " while trying to get dashboard_entity configuration");
			return -1;
		}
	}
	
	public void setDashboardEntityConfiguration(int userId, int entity) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
		DatabaseAccess.getInstance().setConfiguration(userId, "dashboard_entity", "" + entity);
	}
	
	public boolean isEventArchiveConfigurationEnabled() {
		try {
			return Integer.parseInt(DatabaseAccess.getInstance().getConfiguration(0, "event_archive_enabled")) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public int getEventArchiveFileSizeLimit() {
		try {
			return Integer.parseInt(DatabaseAccess.getInstance().getConfiguration(0, "event_archive_file_size_limit"));
		} catch (Exception e) {
			// Falls back to 50 when the limit is unset or not an integer.
			return 50;
		}
	}
	
	public String getEventArchiveFileFolder() {
		try {
		    String config = Configuration.getProperty(InternalProperty.EVENT_ARCHIVE_FOLDER.name());
			return config;
		} catch (Exception e) {
			return "./event_archive";
		}
	}
	
	public boolean ackComponentFault(int entityId, String componentName) {
		// Null names or non-positive entity ids are reported as success without writing anything.
		if (componentName == null || entityId <= 0) {
			return true;
		}

		// Acknowledgements are kept as global configuration entries keyed
		// "ACFS:<entityId>:<componentName>" with value "1"; ifComponentFaultAcked builds the same
		// key.
		String confname = "ACFS:" + entityId + ":" + componentName;
		try {
			DatabaseAccess.getInstance().setConfiguration(0, confname, "1");
		} catch (Exception e) {
			AppLogger.error("fail to set ackComponentFault " + entityId + "," + componentName + "," + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean ifComponentFaultAcked(int entityId, String compName) {
		try {
			String confname = "ACFS:" + entityId + ":" + compName;
			String conf = DatabaseAccess.getInstance().getConfiguration(0, confname);
			// An absent entry means not acknowledged; only the exact value "1" (any case) means
			// acknowledged.
			if (conf == null) {
				return false;
			}

			if (!conf.equalsIgnoreCase("1")) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error("fail to check acknowledge conf " + entityId + "," + compName + "," + e.getMessage());
			return false;
		}
	}

	public String getConfiguration(int userId, String configName) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		return getConfigurationEx2(userId, configName, false);
	}
	
	public String getConfigurationEx2(int userId, String configName, boolean isReturnPwd) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
	    Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try
		{
			// userId 0 selects the global table with no user filter; any other id reads the
			// per-user table restricted to that user.
			String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
			String userFilter = userId == 0 ? "" : " and \"user_id\"=" + userId;

			// The table name is concatenated directly before WHERE with no space, so the table
			// string's closing quote is what separates the two tokens.
			String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?" + userFilter + ";";
			statement = conn.prepareStatement(query);

			statement.setString(1, configName);

			res = statement.executeQuery();
			// No matching row returns null; callers such as setConfiguration rely on null meaning
			// "absent" to choose INSERT over UPDATE.
			if (!res.next()) {
				return null;
			}
			String valueString = res.getString(2);
			// Encrypted values are only returned in clear when isReturnPwd is true; otherwise the
			// caller gets an empty string, not null, so a blank result can still mean the row
			// exists.
			if (encryptedConfigurations.contains(configName)) {
				if(isReturnPwd){
					valueString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(valueString);
				} else {
					valueString = "";
				}
			}
			return valueString;
		}
	    catch (SQLException sqlException)
	    {
            String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
        		ConnectionProvider.close(conn, statement, res);
        }
	}
	
	public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		return getConfigurationEx2(userId, configName, false);
	}

	public PropertyBean[] getConfigurationEx2(int userId, PropertyBean[] configName, boolean isReturnPwd) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
	    Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		// Every requested name gets a result slot with a null value up front, so names missing
		// from the table come back as beans with null values in the caller's order.
		PropertyBean[] ret = new PropertyBean[configName.length];
		for (int i = 0; i < configName.length; i++) {
			ret[i] = new PropertyBean(configName[i].getName(), null);
		}
		
		try
		{
			// prepare name slot
			String nameSlot = "(";
			// One placeholder per requested name, e.g. three names give "(?,?,?)". An empty array
			// yields "()", which the database may reject as an empty IN list.
			for(int i=0;i<configName.length;i++){
				if (i > 0) {
					nameSlot += ",";
				}
				nameSlot += "?";
			}
			nameSlot += ")";
			
			String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
			String userFilter = userId == 0 ? "" : " and \"user_id\"=" + userId;

			String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\" in " + nameSlot + userFilter;
			statement = conn.prepareStatement(query);
			for(int i=0;i<configName.length;i++){
				statement.setString(i + 1, configName[i].getName());
			}

			res = statement.executeQuery();
			while (res.next()) {
				
				String name = res.getString("name");
				String value = res.getString("value");
				
				// Each returned row is matched to the first slot with the same name; if the caller
				// passes a name twice, only the first slot receives the value.
				for(int i=0;i<configName.length;i++){
					if(name.equals(ret[i].getName())){
						// match, copy value and break
						if (encryptedConfigurations.contains(name)) {
							if(isReturnPwd){
								value = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(value);
							} else {
								value = "";
							}
						}
						ret[i].setValue(value);
						break;
					}
				}
			}
		}
	    catch (SQLException sqlException)
	    {
            String msg = "Error while trying to get a Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
        		ConnectionProvider.close(conn, statement, res);
        }

		return ret;
	}

	public int setConfiguration(int userId, String configName, String value) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		configure_lock.lock();
	    try
		{
			// Existence check and write run under configure_lock so two callers of
			// setConfiguration on this instance cannot both see null and both insert the same
			// name. The check reads through getConfiguration, which blanks encrypted values but
			// still returns non-null when the row exists, so the INSERT/UPDATE choice stays
			// correct for encrypted names.
			String existingConf = getConfiguration(userId, configName);

			String sql;
			if (userId == 0) {
				if (existingConf == null) {
					sql = "INSERT INTO \"T_Configuration\" (value,name,modification_date)  VALUES (?,?,?);";
				} else {
					sql = "UPDATE \"T_Configuration\" SET \"value\"=?, \"modification_date\"=?  WHERE \"name\"=?;";
				}
			} else {
				if (existingConf == null) {
					sql = "INSERT INTO \"T_User_Configuration\" (user_id,value,name,modification_date)  VALUES (" + userId + ",?,?,?);";
				} else {
					sql = "UPDATE \"T_User_Configuration\" SET \"value\"=?,\"modification_date\"=?  WHERE \"name\"=? and \"user_id\"=" + userId + ";";
				}
			}

			// Encryption happens after the existence check and before binding, so the stored value
			// is always the encrypted form for names in encryptedConfigurations, matching the
			// decrypt in getConfigurationEx2.
			if (encryptedConfigurations.contains(configName)) {
				value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
			}

			statement = conn.prepareStatement(sql);
			statement.setString(1, value);
			// Parameter order differs between the two statement shapes: INSERT binds (value, name,
			// date) so the name goes to slot 2, while UPDATE binds (value, date, name) so the name
			// goes to slot 3; the timestamp below takes the other slot.
			statement.setString(existingConf == null ? 2 : 3, configName);

			// Timestamp slot mirrors the name slot above; changing either SQL column order means
			// changing both ternaries together.
			statement.setTimestamp(existingConf == null ? 3 : 2, new Timestamp((new Date()).getTime()));

			int res = statement.executeUpdate();

			return res;
		}
	    catch (SQLException sqlException)
	    {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, value=%2$s", configName, value);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        		// Unlock comes first in finally so the lock is released even if closing the
        		// connection throws.
        		configure_lock.unlock();
        		ConnectionProvider.close(conn, statement, null);
        }
	}
	
	public void setConfiguration (int userId, PropertyBean[] datas) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
	    boolean result = false;
	    
	    try
	    {
	    	// Delete and batch insert run in one transaction; finalizeOperation commits only when
	    	// result was set true after executeBatch, so a failure leaves the old values in place.
	    	ConnectionProvider.openTransaction(conn);
	    
	    	// prepare name slot
			String nameSlot = "(";
			for (int i = 0; i < datas.length; i++) {
				if (i > 0) {
					nameSlot += ",";
				}
				nameSlot += "?";
			}
			nameSlot += ")";

			// delete existing configuration
			String sql;
	    	if(userId == 0){
	    		sql = "delete from \"T_Configuration\" where name in " + nameSlot;
			} else {
				sql = "delete from \"T_User_Configuration\" where name in " + nameSlot + " and user_id=" + userId;
			}	    	
			statement = conn.prepareStatement(sql);
			for(int i=0;i<datas.length;i++){
				statement.setString(i+1, datas[i].getName());
			}
			// Old rows are deleted first so the following plain inserts cannot collide with
			// existing names; this replaces values without a per-name existence check.
			statement.executeUpdate();
			
			// The delete statement is closed before reassigning the variable, since the finally
			// block only closes the last statement.
			statement.close();

			// insert new values
			if (userId == 0) {
				sql = "insert into \"T_Configuration\"(\"name\",\"value\",\"modification_date\") values (?,?,?)";
			} else {
				sql = "insert into \"T_User_Configuration\"(\"user_id\",\"name\",\"value\",\"modification_date\") values (" + userId + ",?,?,?)";
			}
			statement = conn.prepareStatement(sql);
			for(PropertyBean data:datas){
		
				int index = 1;
				String name = data.getName();
				String value = data.getValue();
				
				if (encryptedConfigurations.contains(name)) {
					value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
				}
				
				statement.setString(index++, name);
				statement.setString(index++, value);
				// Each batched row gets its own timestamp taken when it is added.
				statement.setTimestamp(index++, new Timestamp((new Date()).getTime()));
				
				statement.addBatch();			
			}
			statement.executeBatch();
			
	    	result = true;
	    } catch (SQLException sqlException)
	    {
            String msg = "Error while trying to update Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        	try{
        		// Nested try ensures the connection is closed even when finalizing the transaction
        		// throws.
        		ConnectionProvider.finalizeOperation(conn, result, "save configurations");
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
	}

	public void removeConfigurations (int userId, PropertyBean[] datas) throws ConsoleDbException
	{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
	    boolean result = false;
	    
	    configure_lock.lock();
	    try
	    {
	    	ConnectionProvider.openTransaction(conn);
	    
	    	// prepare name slot
			String nameSlot = "(";
			for (int i = 0; i < datas.length; i++) {
				if (i > 0) {
					nameSlot += ",";
				}
				nameSlot += "?";
			}
			nameSlot += ")";

			// delete existing configuration
			String sql;
	    	if(userId == 0){
	    		sql = "delete from \"T_Configuration\" where name in " + nameSlot;
			} else if (userId == -1) {
			    sql = "delete from \"T_User_Configuration\" where name in " + nameSlot;
			} else {
				sql = "delete from \"T_User_Configuration\" where name in " + nameSlot + " and user_id=" + userId;
			}	    	
			statement = conn.prepareStatement(sql);
			for(int i=0;i<datas.length;i++){
				statement.setString(i+1, datas[i].getName());
			}
			statement.executeUpdate();
			
	    	result = true;
	    } catch (SQLException sqlException)
	    {
            String msg = "Error while trying to remove Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        	// Lock is released before finalizing, so the commit or rollback happens outside
        	// configure_lock.
        	configure_lock.unlock();
        	try{
        		ConnectionProvider.finalizeOperation(conn, result, "remove configurations");
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
	}
	
/**
 * Data access for power control tasks and their per-entity results. Every method takes
 * power_control_task_lock, so calls on the same instance run one at a time.
 */
    public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        String sql;
        PreparedStatement statement = null;
        // The lock is held past executeUpdate until getLatestGeneratedId returns. No other insert
        // through this instance can land between them, so the id read back belongs to this row.
        power_control_task_lock.lock();
        try {
            // Schedule type 2 adds start_time, days, start_date and end_date. Both statements must
            // keep the same first nine columns, because the setters below fill them in that order.
            if(task.getSchedule_type() == 2)
                sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, option, progress, schedule_type, \"hasResult\", start_time, days, start_date, end_date)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            else
                sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, option, progress, schedule_type, \"hasResult\")  VALUES (?,?,?,?,?,?,?,?,?)";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, task.getGroup_id());
            statement.setString(index++, task.getTask_name());
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
            statement.setInt(index++, task.getTask_type());
            statement.setInt(index++, task.getOption());
            statement.setInt(index++, task.getProgress());
            statement.setInt(index++, task.getSchedule_type());
            // hasResult always starts false. updatePowerControlTaskProgress sets it true when
            // progress reaches 100.
            statement.setBoolean(index++, false);
            // These setters continue from index 10 and must follow the extra column order of the
            // type 2 statement.
            if(task.getSchedule_type() == 2){
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                // Each day number becomes one bit, bit (1 << day). For example, days {1, 3, 5}
                // give 2 | 8 | 32 = 42. A null or empty array stores 0. Duplicate days set the
                // same bit, so they collapse. The readers decode only bits 1 to 7, so only day
                // values 1 to 7 come back out.
                int daysBit = 0;
                if(days != null && days.length > 0) {
                    for (int day : days)
                        daysBit = daysBit | (1 << day);
                }
                statement.setInt(index++, daysBit);
                // A null start or end date is stored as SQL NULL rather than raising an error.
                statement.setTimestamp(index++, task.getStart_date() != null? new Timestamp(task.getStart_date().getTime()): null);
                statement.setTimestamp(index++, task.getEnd_date() != null? new Timestamp(task.getEnd_date().getTime()): null);
            }
            statement.executeUpdate();
            // The generated id is written back into the caller's task object, so it can be used
            // for addPowerControlTaskInfo.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Power_Control_Task", "task_id");
            task.setTask_id(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add power control task");
            // Failures while writing use code -1912078078, and failures while reading use
            // -1912078079. The original SQLException is kept as the cause.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }finally {
            // The unlock runs first, and the nested finally still closes the connection if unlock
            // throws.
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Adds one result row for a single entity under the given task id. The taskId argument is used
     * in place of any id held by the info object.
     */
    public void addPowerControlTaskInfo(int taskId, PowerControlTaskInfo task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        String sql;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
           sql = "insert into \"T_Power_Control_Task_Info\" (task_id, entity_id, ip_addr, result)  VALUES (?,?,?,?)";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, taskId);
            statement.setInt(index++, task.getEntity_id());
            statement.setString(index++, task.getIp());
            statement.setInt(index++, task.getResult());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns every task of one group with all columns, or an empty array when none match.
     */
    public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            // The group id is an int, so the concatenated text can only be a number.
            String sql = "select * from \"T_Power_Control_Task\" where group_id =" + groupId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
                // create_date and scheduled_date are read without a null check, so these columns
                // are expected to hold a value on every row.
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setProgress(res.getInt("progress"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                // The recurrence fields are read only for schedule type 2. Other types leave them
                // at the bean defaults.
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    // A zero mask leaves days, start_date and end_date unset, even when the date
                    // columns hold values.
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<>(7);
                        // This loop decodes the mask written at insert time, checking bits 1 to 7.
                        // For example, a mask of 42 yields days [1, 3, 5] in ascending order.
                        for(int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare)
                                try{
                                    daysList.add(i);
                                }catch (Exception e){}
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i: daysList)
                            days[index++] = i;
                        task.setDays(days);
                        if(res.getTimestamp("start_date") != null)
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null)
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }

                // The group id comes from the argument, because every row matched it in the where
                // clause.
                task.setGroup_id(groupId);
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns only the id and name. It returns null when no row matches, and if more than one row
     * matched, the last one read wins.
     */
    public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select task_id, task_name from \"T_Power_Control_Task\"" +
                    "where task_id =" + task_id;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();

            PowerControlTask task = null;
            while (res.next()) {
                task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
            }
            return task;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Active means progress below 100, or schedule type 2. Recurring tasks therefore stay listed
     * even after a run reaches 100.
     */
    public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\"" +
                    "from \"T_Power_Control_Task\" where progress < 100 or schedule_type = 2";
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setGroup_id(res.getInt("group_id"));
                // Unlike getPowerControlTaskwithDetails, this method sets no task name, create
                // date or progress. Callers see the bean defaults for those fields.
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<>(7);
                        // This is the same bits 1 to 7 decoding used in
                        // getPowerControlTaskwithDetails, and an ascending list results.
                        for(int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare)
                                try{
                                    daysList.add(i);
                                }catch (Exception e){}
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i: daysList)
                            days[index++] = i;
                        task.setDays(days);

                        if(res.getTimestamp("start_date") != null)
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null)
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * The query is the same as in getActivePowerControlTasks, and group_id is not used in it. Each
     * task's group comes from its own row.
     */
    public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res = null;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\"" +
                    "from \"T_Power_Control_Task\" where progress < 100 or schedule_type = 2";
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setGroup_id(res.getInt("group_id"));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<>(7);
                        for(int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare)
                                try{
                                    daysList.add(i);
                                }catch (Exception e){}
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i: daysList)
                            days[index++] = i;
                        task.setDays(days);

                        if(res.getTimestamp("start_date") != null)
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null)
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                // This method also passes its result set to close, while several other methods
                // pass null.
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

    /**
     * Returns one entry per entity result row for the task, or an empty array when none exist.
     */
    public PowerControlTaskInfo[] getPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id, ip_addr, result from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + taskId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();

            ArrayList<PowerControlTaskInfo> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTaskInfo task = new PowerControlTaskInfo();
                task.setEntity_id(res.getInt("entity_id"));
                task.setIp(res.getString("ip_addr"));
                task.setResult(res.getInt("result"));
                results.add(task);
            }
            return results.toArray(new PowerControlTaskInfo[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * Lists the entity ids that already have a result row for the task. A duplicate row for an
     * entity appears twice.
     */
    public LinkedList<Integer> getFinishedPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res = null;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + taskId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();

            LinkedList<Integer> results = new LinkedList<>();
            while (res.next()) {
                results.add(res.getInt("entity_id"));
            }
            return results;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

    /**
     * Deletes only the task row. Its info rows are removed separately through
     * removePowerControlTaskInfo.
     */
    public void removePowerControlTask(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try{
            String sql = "delete from \"T_Power_Control_Task\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        }catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removePowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try{
            String sql = "delete from \"T_Power_Control_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        }catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task result");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * A null or empty array returns before any connection is taken. This also avoids building an
     * "in ()" clause with no placeholders.
     */
    public void removePowerControlTaskByGroup(int[] groups) throws ConsoleDbException {
        if (groups == null || groups.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            // One placeholder per group keeps the bound parameters aligned with the array, so
            // groups {4, 9} bind to positions 1 and 2.
            String idsPlaceHoldes = getIdsPlaceHolders(groups.length);
            String sql = "delete from \"T_Power_Control_Task\" where group_id in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : groups) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void updatePowerControlTaskProgress(int task_id, int progress) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql;
            // Only an exact value of 100 marks the task as having a result. Other values change
            // progress alone and leave hasResult as it was.
            if(progress == 100)
                sql = "update \"T_Power_Control_Task\"" +
                    "set progress = ?, \"hasResult\" = true where task_id = ?";
            else
                sql = "update \"T_Power_Control_Task\"" +
                    "set progress = ? where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, progress);
            statement.setInt(2, task_id);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }  finally {
            try {
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * When isEdit is true, the edited schedule is stored and progress is reset to 0, and hasResult
     * is not touched. When isEdit is false, only the run state is written: progress, hasResult and
     * the next scheduled date.
     */
    public void updatePowerControlTask(PowerControlTask task, boolean isEdit) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            if(isEdit){
                String sql = "update \"T_Power_Control_Task\"" +
                        "set task_name = ?,  scheduled_date= ?, progress = 0, option = ?, schedule_type = ?, start_time=?, days = ?, start_date = ?, end_date = ? where task_id = ?";
                statement = conn.prepareStatement(sql);
                int index = 1;
                statement.setString(index++, task.getTask_name());
                statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(index++, task.getOption());
                statement.setInt(index++, task.getSchedule_type());
                // start_time and days are written whatever the schedule type is. For types other
                // than 2 they hold whatever the bean carries.
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                // The days are encoded with the same per-day bit as in addPowerControlTask, so the
                // readers decode them the same way. A null or empty array writes 0, which the
                // readers treat as no days.
                int daysBit = 0;
                if(days != null && days.length > 0){
                    for(int day: days){
                        daysBit = daysBit | (1 << day);
                    }
                }
                statement.setInt(index++, daysBit);
                // A null start or end date clears the stored column.
                statement.setTimestamp(index++, task.getStart_date() != null? new Timestamp(task.getStart_date().getTime()): null);
                statement.setTimestamp(index++, task.getEnd_date() != null? new Timestamp(task.getEnd_date().getTime()): null);
                statement.setInt(index++, task.getTask_id());
            } else{
                String sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ?,  \"hasResult\" = ?, scheduled_date= ? where task_id = ?";
                statement = conn.prepareStatement(sql);
                statement.setInt(1, task.getProgress());
                statement.setBoolean(2, task.getHasResult());
                statement.setTimestamp(3, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(4, task.getTask_id());
            }

            statement.executeUpdate();
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }  finally {
            try {
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


	/**
	 * Writes the display bounds of a room's background, updating the row if one exists for room_id
	 * and inserting one otherwise. Returns the affected row count from executeUpdate.
	 */
	public int setRoomBackground(int room_id, double minX, double minY, double maxX, double maxY) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String sql = "SELECT count(*) as cnt FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			
			if (res.next()){
				int count = 1;
				int cnt = res.getInt(1);
				// The count decides between UPDATE and INSERT. The UPDATE binds room_id last for
				// its WHERE clause, while the INSERT binds it first to match its column list.
				if (cnt > 0) { //already exists, so update
					statement.close();
					sql = "UPDATE \"T_Room_Background\" SET \"min_x\"=?, \"min_y\"=?, \"max_x\"=?, \"max_y\"=? WHERE \"room_id\"=?;";
					statement = conn.prepareStatement(sql);
					
					statement.setDouble(count++, minX);
					statement.setDouble(count++, minY);
					statement.setDouble(count++, maxX);
					statement.setDouble(count++, maxY);
					statement.setInt(count++, room_id);
				} else { //not exist, so insert
					statement.close();
					sql = "INSERT INTO \"T_Room_Background\" (\"room_id\", \"min_x\", \"min_y\", \"max_x\", \"max_y\")  VALUES (?,?,?,?,?);";
					statement = conn.prepareStatement(sql);
					
					statement.setInt(count++, room_id);
					statement.setDouble(count++, minX);
					statement.setDouble(count++, minY);
					statement.setDouble(count++, maxX);
					statement.setDouble(count++, maxY);
				}
			}
			
			return statement.executeUpdate();
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to update a Configuration: roomId=%s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}
	
	/**
	 * Returns the calibration points, bounds and h values of the first row for room_id, or null
	 * when the room has no background row. Column values read as SQL NULL come back as 0.0 from
	 * getDouble.
	 */
	public RoomBackgroundData getRoomBackground(int room_id) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String query = "SELECT \"x1\",\"y1\",\"a1\",\"b1\",\"x2\",\"y2\",\"a2\",\"b2\",\"x3\",\"y3\",\"a3\",\"b3\",\"min_x\",\"min_y\",\"max_x\",\"max_y\",\"h00\", \"h01\", \"h02\", \"h10\", \"h11\", \"h12\", \"h20\", \"h21\", \"h22\" FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			RoomBackgroundData ret = new RoomBackgroundData();
			while (res.next()){
				ret.setX1(res.getDouble("x1"));
				ret.setY1(res.getDouble("y1"));
				ret.setX2(res.getDouble("x2"));
				ret.setY2(res.getDouble("y2"));
				ret.setX3(res.getDouble("x3"));
				ret.setY3(res.getDouble("y3"));
				
				ret.setA1(res.getDouble("a1"));
				ret.setB1(res.getDouble("b1"));
				ret.setA2(res.getDouble("a2"));
				ret.setB2(res.getDouble("b2"));
				ret.setA3(res.getDouble("a3"));
				ret.setB3(res.getDouble("b3"));
				
				ret.setMinX(res.getDouble("min_x"));
				ret.setMinY(res.getDouble("min_y"));
				ret.setMaxX(res.getDouble("max_x"));
				ret.setMaxY(res.getDouble("max_y"));
				
				ret.setH00(res.getDouble("h00"));
				ret.setH01(res.getDouble("h01"));
				ret.setH02(res.getDouble("h02"));
				ret.setH10(res.getDouble("h10"));
				ret.setH11(res.getDouble("h11"));
				ret.setH12(res.getDouble("h12"));
				ret.setH20(res.getDouble("h20"));
				ret.setH21(res.getDouble("h21"));
				ret.setH22(res.getDouble("h22"));
				
				ret.setRoomId(room_id);
				
				// Only the first row is used. The result set is closed here and again in the
				// finally block.
				res.close();
				return ret;
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackground: roomId=%1$s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return null;
	}
	
	/**
	 * Returns the full bk_file contents of the room's row, or null when there is no row or the
	 * column is null. The stream is copied in 2048-byte chunks until read returns -1.
	 */
	public byte[] getRoomBackgroundImg(int room_id) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		InputStream file = null;
		ByteArrayOutputStream out = null;
		
		try {
			String query = "SELECT \"bk_file\" FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				file = res.getBinaryStream("bk_file");
				if (file != null) {
					out = new ByteArrayOutputStream();
					int num = -1;
					byte[] buf = new byte[2048];
					while((num = file.read(buf)) != -1)	{
						out.write(buf, 0, num);
					}
					
					return out.toByteArray();
				} else {
					return null;
				}
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackground: roomId=%1$s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			// Each close runs in its own try, so a failure closing one resource does not stop the
			// others from being closed or hide the method's result.
			try {
				ConnectionProvider.close(conn, statement, res);
			} catch (Exception e1) {}
			try {
				if (file != null) file.close();
			} catch (Exception e1) {}
			try {
				if (out != null) out.close();
			} catch (Exception e1) {}	
		}
		
		return null;
	}
	
	/**
	 * Returns only the bk_left, bk_right, bk_top and bk_bottom values of the first matching row.
	 * The other fields keep their defaults, and the method returns null when there is no row.
	 */
	public RoomBackgroundData getRoomBackgroundImgPos(int room_id) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String query = "SELECT \"bk_left\",\"bk_right\",\"bk_top\",\"bk_bottom\" FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			RoomBackgroundData ret = new RoomBackgroundData();
			while (res.next()){
				ret.setBkLeft(res.getDouble("bk_left"));
				ret.setBkRight(res.getDouble("bk_right"));
				ret.setBkTop(res.getDouble("bk_top"));
				ret.setBkBottom(res.getDouble("bk_bottom"));
				
				return ret;
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackgroundImgPos: roomId=%1$s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return null;
	}
	
	/**
	 * Returns one entry per requested rack id. Racks with a stored row come first, in result
	 * order, followed by placeholders for the rest in the order of rackIds. For example, ids {3,
	 * 7} with only 7 stored give [7 (stored x, y, dir), 3 (-1, -1, dir 1)].
	 */
	public RoomPositionData getRoomRackPosition(int []rackIds) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		RoomPositionData ret = new RoomPositionData();
		LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
		
		try {
			// An empty id list returns an empty array without touching the database, so the IN
			// clause below always has at least one element.
			if(rackIds.length == 0) {
				ret.setRacks(new RackPositionData[0]);
				return ret;
			}
			// Builds a list like ('3','7') from the ids. Each value is an int, so the list holds
			// only digits, minus signs, quotes and commas.
			String rackIdString = "(";
			for(int i=0; i<rackIds.length; i++) {
				if(i!=0) rackIdString += ",";
				rackIdString += ("'" + rackIds[i] + "'");
			}
			rackIdString += ")";
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" WHERE \"rack_id\" in " + rackIdString;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				positionList.add(data);
			}
			res.close();
			
			//a rack that is not in T_Rack_Position gets a placeholder entry at (-1, -1)
			for(int id : rackIds) {
				boolean found = false;
				for(RackPositionData data : positionList) {
					if(data.getId() == id) {
						found = true;
						break;
					}
				}
				if(!found) {
					// The placeholder has an empty name, x and y of -1.0, and dir 1. Callers can
					// tell an unplaced rack by these coordinates.
					positionList.add(new RackPositionData(id, "", -1.0, -1.0, 1));
				}
			}
			ret.setRacks(positionList.toArray(new RackPositionData[positionList.size()]));
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomRackPosition: roomId=%1$s", rackIds.toString() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return ret;
	}
	
	/**
	 * Returns every stored rack position in result order. The array is empty when the table has no
	 * rows.
	 */
	public RackPositionData[] getAllRackPosition() throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
		
		try {
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\"";
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				positionList.add(data);
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return positionList.toArray(new RackPositionData[positionList.size()]);
	}
	
	/**
	 * Returns the stored position for rackId, or null when no row exists.
	 */
	public RackPositionData getRackPosition(int rackId) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" where rack_id=?";
			statement = conn.prepareStatement(query);
			statement.setInt(1, rackId);
			res = statement.executeQuery();
			
			if (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				return data;
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return null;
	}
	
	/**
	 * Unlike getRoomRackPosition, this returns only racks that have a stored row, with no
	 * placeholders and no guaranteed order.
	 */
	public RackPositionData[] getRackPosition( int []rackIds) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
		
		try {
			String rackIdString = "(";
			for(int i=0; i<rackIds.length; i++) {
				if(i!=0) rackIdString += ",";
				rackIdString += ("'" + rackIds[i] + "'");
			}
			rackIdString += ")";
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" where rack_id in " + rackIdString;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				positionList.add(data);
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return positionList.toArray(new RackPositionData[positionList.size()]);
	}
	
	/**
	 * Deletes, inserts and updates run in one transaction. finalizeOperation receives result,
	 * which is true only when every step finished. Deletes run first, so an id listed in both
	 * deleted and added ends up with the added row.
	 */
	public void saveRoomRackChangeData(RoomRackPositionChangeData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			
			RackPositionData []added   = data.getAdded();
			RackPositionData []deleted = data.getDeleted();
			RackPositionData []updated = data.getUpdated();
			
			// Null or empty arrays skip their step, so any of the three change lists may be
			// absent.
			if(deleted != null && deleted.length > 0) {
				String rackIdString = "(";
				for(int i=0; i<deleted.length; i++) {
					if(i!=0) rackIdString += ",";
					rackIdString += ("'" + deleted[i].getId() + "'");
				}
				rackIdString += ")";
				String sql = "delete from \"T_Rack_Position\" where \"rack_id\" in " + rackIdString;
				statement = conn.prepareStatement(sql);
				statement.executeUpdate();
				statement.close();
			}
			
			if(added != null && added.length > 0) {
				String sql = "insert into \"T_Rack_Position\"(\"rack_id\",\"x\",\"y\",\"dir\") values (?,?,?,?)"; 
				statement = conn.prepareStatement(sql);
				
				// Parameter order matches the column list: rack_id, x, y, dir. All added racks go
				// in as one batch.
				for(RackPositionData rack : added) {
					int index = 1;
					statement.setInt(index++, rack.getId());
					statement.setDouble(index++, rack.getX());
					statement.setDouble(index++, rack.getY());
					statement.setInt(index++, rack.getDir());
					statement.addBatch();
				}
				statement.executeBatch();
				statement.close();
			}
			
			if(updated != null && updated.length > 0) {
				String sql = "update \"T_Rack_Position\" set \"x\" = ?,\"y\" = ?,\"dir\" = ? where \"rack_id\" = ?";
				statement = conn.prepareStatement(sql);
				
				// Here the id is bound last, because it belongs to the WHERE clause after the
				// three SET columns.
				for(RackPositionData rack : updated) {
					int index = 1;
					statement.setDouble(index++, rack.getX());
					statement.setDouble(index++, rack.getY());
					statement.setInt(index++, rack.getDir());
					statement.setInt(index++, rack.getId());
					statement.addBatch();
				}   
				statement.executeBatch();
				statement.close();
			}  
			
			result = true;
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to saveRoomRackChangeData: %1$s", data.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			// The nested finally makes sure the connection and statement are closed even when
			// finalizeOperation throws.
			try {
				ConnectionProvider.finalizeOperation(conn, result, "saveRoomRackChangeData");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * setPoint chooses which calibration point to write. 1, 2 or 3 writes that single point's x,
	 * y, a and b. 0 writes all three points in one statement. Either way, only the row for
	 * getRoomId changes.
	 */
	public void setRoomMappingPos(RoomBackgroundData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			
			int point = data.getSetPoint();
			String sql;
			
			if( point == 1)
				sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ? where \"room_id\" = ?";
			else if( point == 2)
				sql = "update \"T_Room_Background\" set \"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ? where \"room_id\" = ?";
			else if( point == 3)
				sql = "update \"T_Room_Background\" set \"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
			else
				sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ?," +
						"\"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ?," + 
						"\"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
						
			statement = conn.prepareStatement(sql);
			int index = 1;
			// The bind order here follows the SQL chosen above: x, y, a, b for each point in turn,
			// with room_id always bound last.
			if( point == 0 ) {
				statement.setDouble(index++, data.getX1());
				statement.setDouble(index++, data.getY1());
				statement.setDouble(index++, data.getA1());
				statement.setDouble(index++, data.getB1());
				statement.setDouble(index++, data.getX2());
				statement.setDouble(index++, data.getY2());
				statement.setDouble(index++, data.getA2());
				statement.setDouble(index++, data.getB2());
				statement.setDouble(index++, data.getX3());
				statement.setDouble(index++, data.getY3());
				statement.setDouble(index++, data.getA3());
				statement.setDouble(index++, data.getB3());
			} else {
				// For a single point, each nested conditional picks the getter for that point. Any
				// point other than 1 or 2 reads point 3's values.
				statement.setDouble(index++, (point == 1) ? data.getX1(): (point == 2) ? data.getX2(): data.getX3());
				statement.setDouble(index++, (point == 1) ? data.getY1(): (point == 2) ? data.getY2(): data.getY3());
				statement.setDouble(index++, (point == 1) ? data.getA1(): (point == 2) ? data.getA2(): data.getA3());
				statement.setDouble(index++, (point == 1) ? data.getB1(): (point == 2) ? data.getB2(): data.getB3());
			}
			
			statement.setInt(index++, data.getRoomId() );
			
			statement.executeUpdate();
			statement.close();
			
			result = true;
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to update Configuration: %1$s", data.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			try {
				ConnectionProvider.finalizeOperation(conn, result, "save configurations");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Writes the nine h values of the room's row in row-major order (h00..h22), with room_id bound
	 * last as the tenth parameter. Like the other updates, it runs inside a transaction that
	 * commits only when result is true.
	 */
	public void setRoomMappingParam(RoomBackgroundData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);

			String sql = "update \"T_Room_Background\" set \"h00\" = ?,\"h01\" = ?,\"h02\" = ?," + 
						"\"h10\" = ?, \"h11\" = ?,\"h12\" = ?," +
						"\"h20\" = ?, \"h21\" = ?,\"h22\" = ? where \"room_id\" = ?";
						
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setDouble(index++, data.getH00());
			statement.setDouble(index++, data.getH01());
			statement.setDouble(index++, data.getH02());
			
			statement.setDouble(index++, data.getH10());
			statement.setDouble(index++, data.getH11());
			statement.setDouble(index++, data.getH12());
			
			statement.setDouble(index++, data.getH20());
			statement.setDouble(index++, data.getH21());
			statement.setDouble(index++, data.getH22());
			
			statement.setInt(index++, data.getRoomId() );
			
			statement.executeUpdate();
			statement.close();
			
			result = true;
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to setRoomMappingParam: %1$s", data.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			try {
				ConnectionProvider.finalizeOperation(conn, result, "setRoomMappingParam");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
    public void removeRoomBackground(int[] roomIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            // The ids are written into the SQL text as a quoted list, e.g. {3, 7} becomes
            // ('3','7'); an empty array gives "()".
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++) {
                if (i != 0) {
                    roomIdString += ",";
                }
                roomIdString = roomIdString + "'" + roomIds[i] + "'";
            }
            roomIdString += ")";
            String sql = "delete from \"T_Room_Background\""
                    + " where \"room_id\"" + " in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();

            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to removeRoomBackground");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                // finalizeOperation gets result, which is true only when the delete finished, so
                // it can tell success from failure; the inner finally makes sure the connection is
                // closed even if finalizing throws.
                ConnectionProvider.finalizeOperation(conn, result, "removeRoomBackground");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void setRoomBKImg(int roomId, InputStream file, long size) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Room_Background\""
                    + " set \"bk_file\" = ?" + " where "
                    + "\"room_id\" = ?";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // The stream length is cast to int, so a size above Integer.MAX_VALUE does not pass
            // through unchanged.
            statement.setBinaryStream(index++, file, (int)size);
            statement.setInt(index++, roomId);

            statement.executeUpdate();
            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setRoomBKImg: %1$s", roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setRoomBKImg");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void removeRoomBKImg(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            // Removing the image also resets all four position values to 0, so a later image
            // starts with no stored placement.
            String sql = "update \"T_Room_Background\""
                    + " set \"bk_file\" = null"
                    + ", \"bk_left\" = 0,"
                    + "\"bk_right\" = 0, "
                    + "\"bk_top\" = 0, "
                    + "\"bk_bottom\" = 0 where "
                    + "\"room_id\" = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, roomId);

            statement.executeUpdate();
            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to removeRoomBKImg: %1$s", roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "removeRoomBKImg");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void setRoomBKImgPos(RoomBackgroundData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Room_Background\""
                    + " set \"bk_left\" = ?,"
                    + "\"bk_right\" = ?, "
                    + "\"bk_top\" = ?, "
                    + "\"bk_bottom\" = ? where "
                    + "\"room_id\" = ?";

            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setDouble(index++, data.getBkLeft());
            statement.setDouble(index++, data.getBkRight());
            statement.setDouble(index++, data.getBkTop());
            statement.setDouble(index++, data.getBkBottom());
            statement.setInt(index++, data.getRoomId());

            statement.executeUpdate();
            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setRoomSettingParam: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setRoomSettingParam");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns one Shadow per shadow id in the room, each carrying its grid points in the order the
     * rows are read.
     */
    public Shadow[] getRoomShadow(int roomId) throws ConsoleDbException {

        LinkedList<Shadow> ret = new LinkedList<Shadow>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // This is an inner join, so a shadow with no rows in T_Shadow_Grid is not returned at
            // all.
            String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y from "
                    + "\"T_Layout_Shadow\" a, "
                    + "\"T_Shadow_Grid\" b"
                    + " where a.shadow_id = b.shadow_id and "
                    + "a.room_id =" + roomId
                    + " order by shadow_id";
            statement = conn.prepareStatement(query);

            res = statement.executeQuery();
            int lastShadowId = -1;
            Shadow shadow = null;
            LinkedList<GridData> grids = new LinkedList<GridData>();
            // Rows come ordered by shadow id, so one pass groups them: a new id closes the
            // previous shadow and starts a new one, and every row adds one grid point to the
            // current shadow.
            while (res.next()) {
                int shadowId = res.getInt("shadow_id");
                if (shadowId != lastShadowId) {
                    if (shadow != null) {
                        shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                        ret.add(shadow);
                        grids.clear();
                    }
                    shadow = new Shadow();
                    shadow.setShadowId(shadowId);
                    shadow.setName(res.getString("name"));
                    shadow.setDesc(res.getString("desc"));
                    lastShadowId = shadowId;
                }
                grids.add(new GridData(res.getDouble("grid_x"), res.getDouble("grid_y")));
            }

            // The loop only adds a shadow when the next id appears, so the last group has to be
            // added here; with no rows nothing is added and an empty array is returned.
            if (shadow != null) {
                shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                ret.add(shadow);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret.toArray(new Shadow[ret.size()]);
    }

    /**
     * Returns the new shadow id, or -1 if execution never reaches the id lookup.
     */
    public int addRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        int shadowId = -1;
        // shadow_lock serializes the shadow writes of this object, so the latest-id lookup and the
        // grid rewrite do not interleave with each other; it does not cover other instances or
        // other processes.
        shadow_lock.lock();        
        try {
            String sql = " insert into \"T_Layout_Shadow\"" 
                    + " (\"room_id\", \"name\"" 
                    + ", \"desc\")"
                    + "  values (?,?,?) ";

            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setInt(index++, shadow.getRoomId());
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());

            statement.executeUpdate();

            ConnectionProvider.close(statement);

            // The id is read back from the table after the insert rather than from the statement,
            // so the insert and this read have to stay under shadow_lock to keep another insert
            // through this object from coming in between.
            shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");
            GridData[] grids = shadow.getGrids();
            // A null or empty grid array still stores the shadow row, but getRoomShadow will not
            // return that shadow because its join needs at least one grid row.
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\""
                        + ", \"grid_x\", \"grid_y\") values(?,?,?)";
                statement = conn.prepareStatement(sql);
                for (int i = 0; i < grids.length; i++) {
                    index = 1;
                    statement.setInt(index++, shadowId);
                    statement.setDouble(index++, grids[i].getX());
                    statement.setDouble(index++, grids[i].getY());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }

        return shadowId;
    }

    public void delRoomShadow(int shadowId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        shadow_lock.lock();        
        try {
            String sql = " delete from \"T_Layout_Shadow\"" 
                    + " where shadow_id = " + shadowId;

            statement = conn.prepareStatement(sql);

            statement.executeUpdate();
            
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }
    }

    public void delRoomShadow(int[] roomIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        shadow_lock.lock();        
        try {
            // Same list format as in removeRoomBackground, e.g. {3, 7} becomes ('3','7'), and an
            // empty array gives "()".
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++) {
                if (i != 0) {
                    roomIdString += ",";
                }
                roomIdString = roomIdString + "'" + roomIds[i] + "'";
            }
            roomIdString += ")";
            String sql = "delete from \"T_Layout_Shadow\""
                    + " where \"room_id\"" + " in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }
    }

    /**
     * Rewrites the name, description and full grid list of an existing shadow in one transaction.
     */
    public void updateRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        shadow_lock.lock();        
        try {
            ConnectionProvider.openTransaction(conn);
            String sql = " update \"T_Layout_Shadow\""
                    + " set \"name\"=?,"
                    + "\"desc\"=?" + " where shadow_id=?";
            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.setInt(index++, shadow.getShadowId());
            statement.executeUpdate();
            statement.close();

            // Grid points are replaced as a whole: all old rows for the shadow are deleted and the
            // current array is inserted again, all inside the transaction opened above.
            sql = " delete from \"T_Shadow_Grid\"" + " where shadow_id=" + shadow.getShadowId();
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            ConnectionProvider.close(statement);
            // Clearing the reference stops the finally block from closing this statement a second
            // time when no grid insert follows.
            statement = null;

            GridData[] grids = shadow.getGrids();
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\""
                        + ", \"grid_x\", \"grid_y\") values(?,?,?)";
                statement = conn.prepareStatement(sql);
                for (int i = 0; i < grids.length; i++) {
                    index = 1;
                    statement.setInt(index++, shadow.getShadowId());
                    statement.setDouble(index++, grids[i].getX());
                    statement.setDouble(index++, grids[i].getY());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            // The commit is reached only after every step has succeeded; on an SQLException this
            // call is skipped and the transaction is left to the close below.
            ConnectionProvider.finalizeOperation(conn, true, "updateRoomShadow");
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }

    }

    public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String updateSql = "update \"T_Cooling_Anomaly\""
                + " set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, "
                + "dtmax = ?, dtmin = ?, dtavg = ? where \"entityId\" = ?";

        String insertSql = "insert into \"T_Cooling_Anomaly\""
                + " (\"entityId\",timestamp,tmax,tmin,tavg,"
                + "dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";

        // This is an upsert in two steps: update the entity's row first, and insert only when the
        // update changed no row. The two steps are not under a lock or a transaction.
        try {
            int count = 0;
            statement = conn.prepareStatement(updateSql);

            // The update puts the entity id last (parameter 8) to match the WHERE clause, while
            // the insert puts it first; the value parameters in the two statements are shifted by
            // one.
            statement.setInt(8, data.getEntityId());
            statement.setTimestamp(1, new Timestamp(data.getDate().getTime()));

            // Each null measurement is bound as SQL NULL with a matching type, so a missing value
            // is stored as NULL and not as 0.
            if (data.getTmax() != null) {
                statement.setInt(2, data.getTmax());
            } else {
                statement.setNull(2, java.sql.Types.INTEGER);
            }

            if (data.getTmin() != null) {
                statement.setInt(3, data.getTmin());
            } else {
                statement.setNull(3, java.sql.Types.INTEGER);
            }

            if (data.getTavg() != null) {
                statement.setDouble(4, data.getTavg());
            } else {
                statement.setNull(4, java.sql.Types.DOUBLE);
            }

            if (data.getDtmax() != null) {
                statement.setInt(5, data.getDtmax());
            } else {
                statement.setNull(5, java.sql.Types.INTEGER);
            }

            if (data.getDtmin() != null) {
                statement.setInt(6, data.getDtmin());
            } else {
                statement.setNull(6, java.sql.Types.INTEGER);
            }

            if (data.getDtavg() != null) {
                statement.setDouble(7, data.getDtavg());
            } else {
                statement.setNull(7, java.sql.Types.DOUBLE);
            }

            count = statement.executeUpdate();
            statement.close();

            if (count == 0) {
                statement = conn.prepareStatement(insertSql);

                statement.setInt(1, data.getEntityId());
                statement.setTimestamp(2, new Timestamp(data.getDate().getTime()));

                if (data.getTmax() != null) {
                    statement.setInt(3, data.getTmax());
                } else {
                    statement.setNull(3, java.sql.Types.INTEGER);
                }

                if (data.getTmin() != null) {
                    statement.setInt(4, data.getTmin());
                } else {
                    statement.setNull(4, java.sql.Types.INTEGER);
                }

                if (data.getTavg() != null) {
                    statement.setDouble(5, data.getTavg());
                } else {
                    statement.setNull(5, java.sql.Types.DOUBLE);
                }

                if (data.getDtmax() != null) {
                    statement.setInt(6, data.getDtmax());
                } else {
                    statement.setNull(6, java.sql.Types.INTEGER);
                }

                if (data.getDtmin() != null) {
                    statement.setInt(7, data.getDtmin());
                } else {
                    statement.setNull(7, java.sql.Types.INTEGER);
                }

                if (data.getDtavg() != null) {
                    statement.setDouble(8, data.getDtavg());
                } else {
                    statement.setNull(8, java.sql.Types.DOUBLE);
                }

                statement.executeUpdate();
            }

        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\""
                + " where timestamp < ?";
        try {
            statement = conn.prepareStatement(sql);

            Date now = new Date();
            // interval is taken in milliseconds, since it is subtracted from the epoch-millisecond
            // time; e.g. 3600000 removes rows older than one hour.
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: "
                    + e.toString(), ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public ArrayList<CoolingAnomalyStatusData> getCoolingAnomalyData(int interval) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\"" + " where timestamp >= ?";
        ArrayList<CoolingAnomalyStatusData> ret = new ArrayList<CoolingAnomalyStatusData>();
        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);

            Date now = new Date();
            // Same window as the delete: rows with a timestamp within the last interval
            // milliseconds are returned.
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));

            rs = statement.executeQuery();
            while (rs.next()) {
                CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
                // Columns are read by position, so this depends on the column order of
                // T_Cooling_Anomaly matching the insert: entityId, timestamp, tmax, tmin, tavg,
                // dtmax, dtmin, dtavg.
                data.setEntityId(rs.getInt(1));
                data.setDate(rs.getTimestamp(2));
                // getInt and getDouble give 0 for SQL NULL, so wasNull is checked right after each
                // read to turn a stored NULL back into null.
                data.setTmax(rs.getInt(3));
                if (rs.wasNull()) {
                    data.setTmax(null);
                }
                data.setTmin(rs.getInt(4));
                if (rs.wasNull()) {
                    data.setTmin(null);
                }
                data.setTavg(rs.getDouble(5));
                if (rs.wasNull()) {
                    data.setTavg(null);
                }
                data.setDtmax(rs.getInt(6));
                if (rs.wasNull()) {
                    data.setDtmax(null);
                }
                data.setDtmin(rs.getInt(7));
                if (rs.wasNull()) {
                    data.setDtmin(null);
                }
                data.setDtavg(rs.getDouble(8));
                if (rs.wasNull()) {
                    data.setDtavg(null);
                }
                ret.add(data);
            }

        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

    public CoolingAnomalyStatusData getCoolingAnomaly(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\"" + " where " 
                + "\"entityId\"=?";

        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, entityId);
            rs = statement.executeQuery();
            // An entity with no row gives null, not an exception.
            if (!rs.next()) {
                return null;
            }

            CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
            data.setEntityId(rs.getInt(1));
            data.setDate(rs.getTimestamp(2));
            data.setTmax(rs.getInt(3));
            if (rs.wasNull()) {
                data.setTmax(null);
            }
            data.setTmin(rs.getInt(4));
            if (rs.wasNull()) {
                data.setTmin(null);
            }
            data.setTavg(rs.getDouble(5));
            if (rs.wasNull()) {
                data.setTavg(null);
            }
            data.setDtmax(rs.getInt(6));
            if (rs.wasNull()) {
                data.setDtmax(null);
            }
            data.setDtmin(rs.getInt(7));
            if (rs.wasNull()) {
                data.setDtmin(null);
            }
            data.setDtavg(rs.getDouble(8));
            if (rs.wasNull()) {
                data.setDtavg(null);
            }

            return data;

        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    public void delCoolingAnomalyData(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\""
                + " where \"entityId\" = ?";
        try {
            statement = conn.prepareStatement(sql);

            statement.setInt(1, entityId);

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to delete cooling anomaly data; sqlException: "
                    + e.toString(), ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException {
        // A null or empty rack list returns before a connection is taken or the lock is held.
        if (rackIds == null || rackIds.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        // cabinet_lock keeps the read of existing racks and the inserts together for callers using
        // this object.
        cabinet_lock.lock();
        try {
            String sql = "select rack_id from "
                    + "\"T_Cabinet_PDU_Mapping\""
                    + " where pdu_id = " + pduId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            // Racks already mapped to this PDU are skipped, so repeating a call does not insert
            // duplicate pairs. A rack that appears twice in rackIds is still added twice, because
            // this list is not updated inside the loop.
            ArrayList<Integer> existedRacks = new ArrayList<Integer>();
            while (res.next()) {
                existedRacks.add(res.getInt("rack_id"));
            }

            statement.close();
            sql = "insert into "
                    + "\"T_Cabinet_PDU_Mapping\"" + " ("
                    + "pdu_id" + ", " + "rack_id" + ")  VALUES (?,?)";

            statement = conn.prepareStatement(sql);
            for (int rack : rackIds) {
                if (!existedRacks.contains(rack)) {
                    statement.setInt(1, pduId);
                    statement.setInt(2, rack);
                    statement.addBatch();
                }
            }
            
            // When every rack is already mapped, the batch is empty and nothing is inserted.
            statement.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add cabinet pdu mapping");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            // Here the lock is released before the connection is closed, the reverse of the shadow
            // methods; both still happen even if one of them throws.
            try {
                cabinet_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

	public void removeRackfromCabinetPDU(int pduId, int[] rackIds)
            throws ConsoleDbException {

        // Returns before any connection is taken, because an empty id list would produce an empty
        // "in ()" clause.
        if (rackIds == null || rackIds.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // The lock is taken after the connection is obtained, so a failure in getConnection never
        // leaves the lock held.
        cabinet_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(rackIds.length);

            String sql = "delete from \"T_Cabinet_PDU_Mapping\" where pdu_id = ? and rack_id in ("
                    + idsPlaceHoldes + ")";

            statement = conn.prepareStatement(sql);

            int index = 1;
            // Parameter 1 is the PDU and the rack ids follow from 2. For pduId 5 and racks {8,9},
            // the bindings are 5, 8, 9.
            statement.setInt(index++, pduId);

            for (int rack : rackIds) {
                statement.setInt(index, rack);
                index++;
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove cabinet pdu mapping");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
            );
        } finally {
            // Unlock comes first and close sits in the inner finally, so the connection is still
            // returned if unlock throws.
            try {
            	cabinet_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Removes every mapping in which any given id appears, on either the PDU side or the rack
     * side.
     */
    public void deleteCabinetPDU(int[] ids)
            throws ConsoleDbException {

        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        cabinet_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);

            String sql = "delete from \"T_Cabinet_PDU_Mapping\" where \"pdu_id\" in ("
                    + idsPlaceHoldes + ") or \"rack_id\" in (" + idsPlaceHoldes + ")";

            statement = conn.prepareStatement(sql);

            // the id list is bound twice: once for pdu_id, once for rack_id
            int index = 1;

            // For ids {4,7}, parameters 1 to 4 are bound as 4, 7, 4, 7, which matches the two
            // placeholder groups in order.
            for (int cnt = 2; cnt > 0; cnt--) {
                for (int entityId : ids) {
                    statement.setInt(index, entityId);
                    index++;
                }
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying delete cabinet pdus");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
            );
        } finally {
            try {
            	cabinet_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

	/**
	 * Returns an empty list when the PDU has no mapped racks.
	 */
	public ArrayList<Integer> getRacksFromCabinetPDU(int pduId) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		cabinet_lock.lock();
		try{
			String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = " + pduId;
			
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			ArrayList<Integer> racks = new ArrayList<>();
			while(res.next()){
				racks.add(res.getInt("rack_id"));
			}
			return racks;
		}catch (SQLException sqlException) {
            String msg = String.format("Error while trying get racks for cabinet pdu");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
            );
        } finally {
            try {
            	cabinet_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
	}
	
	/**
	 * Builds, for each requested id, the ids it is linked to through the mapping table, looking in
	 * both directions. Every requested id gets an entry even when no row matches, and duplicate
	 * ids collapse to one entry. Result order follows Hashtable iteration, not input order.
	 */
	public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		Hashtable<Integer,LinkedList<Integer>> connectionTable = new Hashtable<Integer,LinkedList<Integer>>();
		try{
			String rackIdString = "(";
			for(int i=0; i < ids.length; i++){
				if(i!=0){
					rackIdString+=",";
				}
				rackIdString +="'"+ids[i]+"'";				
				connectionTable.put(ids[i],new LinkedList<Integer>());
			}
			rackIdString+=")";
			String sql = "select pdu_id, rack_id from \"T_Cabinet_PDU_Mapping\" where "+
					"pdu_id in "+rackIdString+" or rack_id in "+rackIdString;

			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();			
			while(res.next()){
				int pduId = res.getInt("pdu_id");
				int rackId = res.getInt("rack_id");
				
				// A row whose PDU and rack are both in the request is recorded under both, each
				// pointing at the other.
				LinkedList<Integer> connections = connectionTable.get(pduId);
				if(connections != null){
					connections.add(rackId);
				}
				
				connections = connectionTable.get(rackId);
				if(connections != null){
					connections.add(pduId);
				}				
			}			
			RackConnectionsData[] ret = new RackConnectionsData[connectionTable.size()];
			int index = 0;
			for(Map.Entry<Integer, LinkedList<Integer>> entry : connectionTable.entrySet()){
				ret[index++] = new RackConnectionsData(entry.getKey(), entry.getValue().toArray(new Integer[0]));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying getRackConnections");
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
					);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}
	
	/**
	 * Records non-normal component states for one entity, all stamped with the health sample time.
	 * A null or empty input writes nothing.
	 */
	public void addServerComponentFaultHistory(HealthData healthData) throws ConsoleDbException{
		if(healthData == null || healthData.getHealthRawData()==null || healthData.getHealthRawData().length < 1){
			return;
		}
		
		Connection conn = null;
		PreparedStatement st = null;
		HealthRawData[] faults = healthData.getHealthRawData();
		Date timestamp = healthData.getTimeStamp();
		int entityId = healthData.getEntityId();
		
		try{
			conn = ConnectionProvider.getConnection();
			
			// The insert is skipped when the same entity and component already has a row at or
			// after this timestamp. This keeps repeated reports of the same sample from adding
			// duplicates.
			String sql="INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")"
					+ "SELECT ?, ?, ?, ? "
					+ "WHERE NOT EXISTS (SELECT timestamp FROM \"T_Component_Fault_History\" "
					+ "WHERE timestamp >= ? and \"component_name\" = ?"
					+ " and \"entityId\" = ?);";
			st = conn.prepareStatement(sql);
			for(HealthRawData fault : faults){
				// NORMAL and UNKNOWN are compared case-insensitively and never stored. If every
				// entry is skipped, the batch runs empty.
				if(fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString()) || fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.UNKNOWN.toString())){
					continue;
				}
				st.setInt(1, entityId);
				st.setString(2, fault.getComponentname());
				st.setString(3, fault.getDesc().trim());
				st.setObject(4, new Timestamp(timestamp.getTime()));
				// Parameters 5 to 7 repeat the timestamp, component and entity for the NOT EXISTS
				// check.
				st.setObject(5, new Timestamp(timestamp.getTime()));
				st.setString(6, fault.getComponentname());
				st.setInt(7, entityId);
				st.addBatch();
			}
			st.executeBatch();
		} catch (SQLException sqlException) {
			String msg = String.format("Error occured while inserting server component fault history data into to database");
			// Batch failures often report the real cause as the chained next exception. Its
			// message is used when present, while the original exception is kept as the cause.
			SQLException cause = sqlException.getNextException() != null ? sqlException.getNextException() : sqlException;
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, cause.getMessage())),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
					);
		}finally{
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	/**
	 * Rows come back in whatever order the database returns them.
	 */
	public ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultHistoryData(int entityId) throws ConsoleDbException{
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet res = null;
		try{
			conn = ConnectionProvider.getConnection();
			String sql = "select component_name, description, timestamp"
					+ " from \"T_Component_Fault_History\""
					+ " where \"entityId\" = " + entityId;
			st = conn.prepareStatement(sql);
			res = st.executeQuery();
			ArrayList<ServerComponentFaultHistoryData> ret = new ArrayList<>();
			while (res.next()) {
				ServerComponentFaultHistoryData data = new ServerComponentFaultHistoryData();
				data.setComponentName(res.getString("component_name"));
				data.setDesc(res.getString("description"));
				data.setTimestamp(res.getTimestamp("timestamp"));
				ret.add(data);
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = String.format("Error occured while retrieving component fault data from database");
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
					);
		}finally{
			ConnectionProvider.close(conn, st, res);
		}
	}
	
	/**
	 * Writes "back to normal" rows into the same history table as faults, using healthStr as the
	 * description for every component.
	 */
	public void addServerComponentBackToNormalHistory(int entityId, ArrayList<String> components, String healthStr) throws ConsoleDbException{
		if(components == null || components.isEmpty()){
			return;
		}
		Connection conn = null;
		PreparedStatement st = null;
		
		try{
			conn = ConnectionProvider.getConnection();
			String sql = "insert into \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")"
					+ "  VALUES (?, ?, ?, ?)";
			st = conn.prepareStatement(sql);
			
			for(String str:components){
				st.setInt(1, entityId);
				st.setString(2, str);
				st.setString(3, healthStr);
				// Each row gets the time at which it was bound, so rows in one batch can differ
				// slightly.
				st.setObject(4, new Timestamp(new Date().getTime()));
				st.addBatch();
			}
			st.executeBatch();
		} catch (SQLException sqlException) {
			String msg = String.format("Error occured while inserting server component back to normal data into to database");
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
					);
		}finally{
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	/* Sustainability related */
	public List<CompareEntityData> getSelectedEntitySortedByTime(int userId) throws ConsoleDbException {
		// The list is newest first, because of the descending timestamp order.
		List<CompareEntityData> ret = new LinkedList<>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"entity_id\",\"time_range\" from \"T_User_Entity\" where user_id=? order by timestamp desc";
			statement = conn.prepareStatement(query);
			statement.setInt(1, userId);
			res = statement.executeQuery();
			while (res.next()) {
				CompareEntityData data = new CompareEntityData();
				data.setEntityId(res.getInt("entity_id"));
				data.setTimeRange(res.getString("time_range"));
				ret.add(data);
			}
		} catch (SQLException sqlException) {
        	String msg = String.format("Error while trying to getUserEntitySortedByTime");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION
            );
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret;
	}
	
	/**
	 * Delete and insert run in one transaction. Re-adding an existing entity and time range
	 * therefore refreshes its timestamp instead of duplicating it, which moves it to the top of
	 * the time-sorted list.
	 */
	public void addSelectedEntity(int userId, CompareEntityData[] entityData) throws ConsoleDbException{
		if (entityData == null || entityData.length==0) {
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement st = null;
		boolean successful = false;
		int paramIndex = 1;
		try {
			ConnectionProvider.openTransaction(conn);
			//remove first and then insert
			String sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=? and time_range=?;";
			st = conn.prepareStatement(sql);
			for(CompareEntityData one:entityData){
				paramIndex = 1;
				st.setInt(paramIndex++, userId);
				st.setInt(paramIndex++, one.getEntityId());
				st.setString(paramIndex++, one.getTimeRange());
				st.addBatch();
			}
			st.executeBatch();
			// The delete statement is closed here because the finally block only closes the
			// statement the variable holds last.
			st.close();
			sql = "insert into \"T_User_Entity\" (\"user_id\", \"entity_id\", \"timestamp\", \"time_range\")  values (?, ?, ?, ?)";
			st = conn.prepareStatement(sql);
			// All rows in one call share a single timestamp, so their relative order among
			// themselves is not defined by time.
			Timestamp currentTime = new Timestamp(new Date().getTime());
			for(CompareEntityData one:entityData){
				paramIndex = 1;
				st.setInt(paramIndex++, userId);
				st.setInt(paramIndex++, one.getEntityId());
				st.setTimestamp(paramIndex++, currentTime);
				st.setString(paramIndex++, one.getTimeRange());
				st.addBatch();
			}
			st.executeBatch();
			successful = true;
		} catch (SQLException sqlException) {        
        	String msg = String.format("Failed to execute addSelectedEntity");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
            );
        } finally {
        	try {
        		// Commit or rollback is decided by successful, and close is still attempted if
        		// finalizing throws.
        		ConnectionProvider.finalizeOperation(conn, successful, "addSelectedEntity");
            } finally {
            	ConnectionProvider.close(conn, st, null);
            }
        }

	}
	
	public void removeSelectedEntity(int userId,CompareEntityData data) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement st = null;
		try {
			String sql;
			// An entity id of -1 removes every selected entity for the user, and time range is
			// then ignored.
			if (data.getEntityId() == -1) {
				sql = "delete from \"T_User_Entity\" where user_id=?";
			} else {
				sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=? and time_range=?";
			}
			st = conn.prepareStatement(sql);
			int paramIndex = 1;
			st.setInt(paramIndex++, userId);
			if (data.getEntityId() != -1) {
				st.setInt(paramIndex++, data.getEntityId());
				st.setString(paramIndex++, data.getTimeRange());
			}
			st.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String.format("Failed to execute removeSelectedEntity");
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
					);
		} finally {
			ConnectionProvider.close(conn, st, null);
		}

	}
	
	/**
	 * Removes the entities for all users, not one user.
	 */
	public void removeSelectedEntity(int[] entityIds) throws ConsoleDbException{
		if(entityIds.length==0){
			return;
		}
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement st = null;
		try {
			String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "delete from \"T_User_Entity\" where \"entity_id\" in ("+idsPlaceHoldes+")";
			st = conn.prepareStatement(sql);
			int paramIndex = 1;
			for(int entityId : entityIds){
				st.setInt(paramIndex++, entityId);
			}
			st.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String.format("Failed to execute removeSelectedEntity");
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
					);
		} finally {
			ConnectionProvider.close(conn, st, null);
		}
	}
	
	public LinkedList<Integer> getUserDashboardGadgetsList(int userId) throws ConsoleDbException {
		LinkedList<Integer> ret = new LinkedList<>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"component_id\" from \"T_Dashboard_Configuration\" where user_id="+userId;
			statement = conn.prepareStatement(query);			
			res = statement.executeQuery();
			while (res.next()) {
				ret.add(res.getInt("component_id"));
			}
		} catch (SQLException sqlException) {
        	String msg = String.format("Error while trying to getUserDashboardGadgetsList");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION
            );
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret;
	}
	
	public void saveUserDashboardGadgetsConfData(int userId, int[] gadgets)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
        	ConnectionProvider.openTransaction(conn);
            //first remove whatever data stored in DB
            String table = "\"T_Dashboard_Configuration\"";
            // Delete and insert share one transaction, so an empty gadgets array leaves the user
            // with no configuration.
            String sql = "delete from " + table + " where user_id=" + userId;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            statement.close();
            //insert new data
            sql = "insert into " + table + "(\"user_id\",\"order\",\"component_id\") values (?, ?,?)";
            statement = conn.prepareStatement(sql);
            // The order column is 1-based from array position. gadgets {9,3} stores (order 1, 9)
            // and (order 2, 3).
            for(int i=1; i<=gadgets.length; i++){
            	int index = 1;
            	statement.setInt(index++, userId);
            	statement.setInt(index++, i);
            	statement.setInt(index++, gadgets[i-1]);
            	statement.addBatch();
            }
            statement.executeBatch();
            result = true;
        } catch (SQLException sqlException) {
        	result = false;
        	String msg = String.format("Error while trying to saveDashboardConfigurationData");
            throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION
            );
        } finally {
        	// A failed insert rolls back the delete as well, keeping the previous layout.
        	ConnectionProvider.finalizeOperation(conn, result, "save dashboard configuration");
            ConnectionProvider.close(conn, statement, null);
        }
    }
	
	public void storeSnmpEvent(String enterpriseId,
            int genericTrap, int specificTrap, int entityId,
            Date eventTime, String message,
            ArrayList<String> oids, ArrayList<String> octetValue)
    throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet ret = null;
		
		int id = 0;
		try{
			ConnectionProvider.openTransaction(conn);
			// The id is reserved first so the event row and its bindings can all reference it
			// inside one transaction. If no row is returned, id stays 0.
			String sql = "SELECT nextval('\"T_Snmp_Event_id_seq\"');";
			statement = conn.prepareStatement(sql);
			ret = statement.executeQuery();
			if(ret.next()){
				id = ret.getInt(1);
			}
			ret.close();
			statement.close();
			sql = "INSERT INTO \"T_Snmp_Event\"(\"id\", \"genericTrap\", \"specificTrap\", \"entityId\", "
					+ "\"timestamp\", \"message\", \"enterpriseId\") VALUES (?, ?, ?, ?, ?, ?, ?);";
			statement = conn.prepareStatement(sql);
			int fieldIndex = 1;
			statement.setInt(fieldIndex++, id);
			statement.setInt(fieldIndex++, genericTrap);
            statement.setInt(fieldIndex++, specificTrap);
            statement.setInt(fieldIndex++, entityId);
            statement.setTimestamp(fieldIndex++, new Timestamp(eventTime.getTime()));
            statement.setString(fieldIndex++, message);
            statement.setString(fieldIndex++, enterpriseId);
            statement.executeUpdate();
            statement.close();
            
            
            sql = "insert into \"T_Snmp_Binding\"(\"eventId\",\"data\",\"oid\") values (?, ?, ?)";
			statement = conn.prepareStatement(sql);
			// oids and octetValue are parallel lists read by the same index, so octetValue must
			// hold at least oids.size() entries.
			for(int i=0; i<oids.size(); i++){
				statement.setInt(1, id);
				statement.setString(2, octetValue.get(i));
				statement.setString(3, oids.get(i));
				statement.addBatch();
			}
			statement.executeBatch();
			statement.close();
			ConnectionProvider.finalizeOperation(conn, true, "store snmp event finalized");
			
		}catch(Exception sqlException){
			try {
				// An explicit rollback is needed because finalizeOperation is reached only on the
				// success path.
				conn.rollback();
			} catch (SQLException e) {
				AppLogger.error("Fail to rollback:", e);
			}
			String msg = "Error while trying to add a snmp event";
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage())),
                    sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT
            );
		}finally{
            ConnectionProvider.close(conn, statement, ret);
        }
	}
	
	public void maintainSnmpEvents() throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement st = null;
		try {
			ConnectionProvider.openTransaction(conn);
			// The property must parse as an int. For 30, the condition becomes "interval '30
			// day'", which deletes events older than 30 days. A NumberFormatException from
			// parseInt is unchecked and passes through unwrapped.
			String sql = "delete from \"T_Snmp_Event\" where now() - timestamp > interval '" +
					Integer.parseInt(Configuration.getProperty(InternalProperty.SNMP_EVENT_RECYCLING_INTERVAL.toString())) + " day'";
			st = conn.prepareStatement(sql);
			st.executeUpdate();
		} catch (SQLException e) {
			String msg = String.format("Error while trying to clean snmp event table:");
			throw new ConsoleDbException((String.format("%1$s; sqlException: %2$s", msg, e.getMessage())),
					e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE
					);
		}finally{
			try {
				ConnectionProvider.finalizeOperation(conn, true, "clean snmp event table in DB");
			} finally {
				ConnectionProvider.close(conn, st, null);
			}
		}
	}

    /**
     * Groups binding rows by event id into a map of oid to data. Ids with no bindings get no
     * entry. A null or empty array returns an empty map without opening a connection.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<Integer, HashMap<String, String>>();
        if (ids == null || ids.length == 0) {
            return ret;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            // The generated placeholder count must equal ids.length, because each id is bound by
            // position starting at 1.
            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "select \"eventId\", data, oid from \"T_Snmp_Binding\" where \"eventId\" in (" + idsPlaceHolders + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }

            rs = statement.executeQuery();

            while (rs.next()) {
                int eventId = rs.getInt("eventId");
                // Creates the inner map on the first row for each event. A duplicate oid within
                // one event keeps the value from the last row read.
                if (!ret.containsKey(eventId)) {
                    ret.put(eventId, new HashMap<String, String>());
                }
                HashMap<String, String> hm = ret.get(eventId);
                hm.put(rs.getString("oid"), rs.getString("data"));
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp bindings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ret;
    }

    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {

        String sql = "select id, \"genericTrap\", \"specificTrap\", \"enterpriseId\", data, oid from  "
            + "(select * from \"T_Snmp_Event\" where id= ?) as t1 left join \"T_Snmp_Binding\" on id = \"eventId\"";

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            GetSnmpEventDetailResponse resp = new GetSnmpEventDetailResponse();
            SnmpEventConfiguration conf = new SnmpEventConfiguration();
            ArrayList<SnmpBinding> bindings;

            statement = conn.prepareStatement(sql);
            statement.setInt(1, id);

            rs = statement.executeQuery();

            // No row means the id does not exist in T_Snmp_Event, which is reported as an error
            // rather than as an empty response.
            if (rs.next()) {
                bindings = new ArrayList<SnmpBinding>();

                conf.setEnterpriseId(rs.getString("enterpriseId"));
                conf.setGenericTrap(rs.getInt("genericTrap"));
                conf.setSpecificTrap(rs.getInt("specificTrap"));

                String oid = rs.getString("oid");
                // only collect bindings when the event has at least one
                if (oid != null && !"".equalsIgnoreCase(oid)) {
                    String data = rs.getString("data");
                    bindings.add(new SnmpBinding(oid, data));

                    // The cursor is already on the first row, which was consumed above. Every
                    // following row comes from the same event, because the inner select fixes id.
                    while (rs.next()) {
                        bindings.add(new SnmpBinding(rs.getString("oid"), rs.getString("data")));
                    }
                }
            }
            else {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail", ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
            }

            resp.setConf(conf);
            // bindings is always set here, because the else branch throws. An event with no
            // bindings gives an empty array, not null.
            resp.setBindings(bindings.toArray(new SnmpBinding[0]));
            return resp;
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event detail");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Marks the listed events as handled. Unlike getSnmpBindings, there is no early return for an
     * empty array.
     */
    public void handleSnmpEvent(int[] ids) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // Runs inside a transaction, so the update is either committed by finalizeOperation or
            // rolled back in the catch block.
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_Snmp_Event\" set \"handled\" = 1 where \"id\" in (" + idsPlaceHolders + ")";

            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }
            statement.executeUpdate();
            statement.close();
            ConnectionProvider.finalizeOperation(conn, true, "handle snmp event finalized");
        }
        catch (Exception sqlException) {
            try {
                conn.rollback();
            }
            catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }

            String msg = "Error while trying to handle snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_SET_EVENT_ID_VALUE);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes every event row that matches the enterprise id and both trap numbers, not a single
     * row, so all stored occurrences of that trap type are removed.
     */
    public void disableSnmpEvent(SnmpEventConfiguration c) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "delete from \"T_Snmp_Event\" where \"enterpriseId\"=? and \"genericTrap\"=? and \"specificTrap\"=?";

            statement = conn.prepareStatement(sql);
            statement.setString(1, c.getEnterpriseId());
            statement.setInt(2, c.getGenericTrap());
            statement.setInt(3, c.getSpecificTrap());
            statement.executeUpdate();
            statement.close();
            ConnectionProvider.finalizeOperation(conn, true, "disable snmp event finalized");
        }
        catch (Exception sqlException) {
            try {
                conn.rollback();
            }
            catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to disable snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                ConsoleErrorCode.ERR_EVENT_SQL_FAIL_DELETE_EVENT);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Distinct entity ids that have at least one SNMP event row. An empty table gives an empty
     * list.
     */
    public ArrayList<Integer> getAllEntityIdWithSNMPEvent() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            String sql = "select DISTINCT \"entityId\" from \"T_Snmp_Event\"";

            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            rs = statement.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("entityId"));
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get entityId list from snmp event table");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ids;
    }

    public ArrayList<Disk> getAllDisk() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Disk> disks = new ArrayList<Disk>();
        try {
            String sql
                = "select \"serial_number\", \"entity_id\", \"device_model\",\"firmware_version\", \"user_capacity\", \"rotation_rate\", \"capacity_byte\", \"date\", \"sector_size\"" +
                  " from \"T_Disk\"";

            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            rs = statement.executeQuery();
            while (rs.next()) {
                Disk d = new Disk();
                d.setSerialNumber(rs.getString("serial_number"));
                d.setEntityId(rs.getInt("entity_id"));
                d.setDeviceModel(rs.getString("device_model"));
                d.setFirmwareVersion(rs.getString("firmware_version"));
                d.setUserCapacity(rs.getString("user_capacity"));
                d.setRotationRate(rs.getString("rotation_rate"));
                d.setCapacityByte(rs.getLong("capacity_byte"));
                // getTimestamp is dereferenced directly, so the date column is expected to be
                // non-null for every disk row.
                d.setDate(new Date(rs.getTimestamp("date").getTime()));
                d.setSectorSize(rs.getString("sector_size"));
                disks.add(d);
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get disk list from disk table");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_DB_GET_INSTANCES);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return disks;
    }

    /**
     * Sends all updates as one batch over a single statement. Rows are matched on the pair of
     * entity id and serial number, and only date and firmware version change.
     */
    public void updateDisk(Disk[] disks) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "update \"T_Disk\" set \"date\" = ?, \"firmware_version\" = ? where \"entity_id\" = ? and \"serial_number\" = ?";
            st = conn.prepareStatement(sql);
            for (Disk d : disks) {
                // d.getDate() must be non-null for every disk in the array.
                st.setTimestamp(1, new Timestamp(d.getDate().getTime()));
                st.setString(2, d.getFirmwareVersion());
                st.setInt(3, d.getEntityId());
                st.setString(4, d.getSerialNumber());
                st.addBatch();
            }
            st.executeBatch();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error occured while update disk into database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_DB_UPDATE_INSTANCE);
        }
        finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Inserts one disk row. The date and capacity fields are required, since they are converted to
     * primitive or Timestamp values.
     */
    public void storeDisk(Disk d) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Disk\" (\"serial_number\", \"entity_id\",\"device_model\", \"firmware_version\", \"user_capacity\",\"rotation_rate\", \"date\", \"capacity_byte\",\"sector_size\") "
                         + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            st.setString(1, d.getSerialNumber());
            st.setInt(2, d.getEntityId());
            st.setString(3, d.getDeviceModel());
            st.setString(4, d.getFirmwareVersion());
            st.setString(5, d.getUserCapacity());
            st.setString(6, d.getRotationRate());
            st.setTimestamp(7, new Timestamp(d.getDate().getTime()));
            st.setLong(8, d.getCapacityByte());
            st.setString(9, d.getSectorSize());
            st.executeUpdate();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error occured while insert disk into database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                ConsoleErrorCode.ERR_DB_ADD_INSTANCE);
        }
        finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Writes one row per attribute, all sharing the same serial number, entity id and timestamp.
     * That shared timestamp is what lets the latest-sample queries select a complete set by
     * max(date).
     */
    public void storeSmartAttributes(int entityId, RealTimeSmartData data, Date date) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();

            String sql
                = "INSERT INTO \"T_Smart_Attribute\" " + "(\"serial_number\", \"name\", \"raw\", \"value\", \"threshold\", \"date\", \"entity_id\", \"id\")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for (SmartAttribute attr : data.getAttributes()) {
                st.setString(1, data.getSerialNumber());
                st.setString(2, attr.getName());
                st.setLong(3, attr.getRaw());
                st.setLong(4, attr.getValue());
                st.setLong(5, attr.getThreshold());
                st.setObject(6, new Timestamp(date.getTime()));
                st.setInt(7, entityId);
                st.setInt(8, attr.getId());
                st.addBatch();
            }
            st.executeBatch();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component fault history data into to database");
            // In a batch failure, the first exception's message is often generic, so the chained
            // next exception is preferred when there is one.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    (sqlException.getNextException() == null) ? sqlException.getMessage() : sqlException.getNextException().getMessage()),
                sqlException, ConsoleErrorCode.ERR_DB_ADD_INSTANCE);
        }
        finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * return a map of serialNumber -> smartAttributes, the latest smart attributes of the given entityId
     */
    public HashMap<String, ArrayList<SmartAttribute>> getLatestSmartAttributes(int id) throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            // Only rows at the newest date for this entity are returned, so each disk's list is
            // its most recent sample. The date >= ? filter drops even that sample when it falls
            // outside the freshness window.
            String sql
                = "select \"serial_number\", \"entity_id\", \"name\", \"raw\", \"value\", \"threshold\", \"date\", \"id\" from \"T_Smart_Attribute\" where date >= ? and entity_id = ? and date = " +
                  "((select max(date) as date from \"T_Smart_Attribute\" where entity_id=?))";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            // only accept data collected within the last 1.5 monitoring intervals
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            statement.setInt(2, id);
            statement.setInt(3, id);
            rs = statement.executeQuery();
            HashMap<String, ArrayList<SmartAttribute>> ret = new HashMap<String, ArrayList<SmartAttribute>>();
            while (rs.next()) {
                SmartAttribute attr = new SmartAttribute();
                String sn = rs.getString("serial_number");
                if (!ret.containsKey(sn)) {
                    ret.put(sn, new ArrayList<SmartAttribute>());
                }
                attr.setName(rs.getString("name"));
                attr.setRaw(rs.getLong("raw"));
                attr.setValue(rs.getLong("value"));
                attr.setThreshold(rs.getLong("threshold"));
                attr.setId(rs.getInt("id"));
                ret.get(sn).add(attr);
            }
            return ret;
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get data from smart attribute");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_DB_GET_INSTANCES);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Deletes every disk row that belongs to the given entity ids. Null or empty input returns
     * before any connection is opened.
     */
    public void deleteDisks(int[] ids) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        try {
            // prepare sql
            ConnectionProvider.openTransaction(conn);
            String idsPlaceHolder = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_Disk\" where entity_id in (" + idsPlaceHolder + ")";
            st = conn.prepareStatement(sql);
            // set ids into preparedStatement
            for (int i = 0; i < ids.length; i++) {
                st.setInt(i + 1, ids[i]);
            }
            // execute
            st.executeUpdate();
        }
        catch (SQLException e) {
            String msg = String.format("Error while trying to clean disk table:");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
        }
        finally {
            // Nested finally ensures the connection and statement are closed even if
            // finalizeOperation throws.
            try {
                ConnectionProvider.finalizeOperation(conn, true, "clean disk table in DB");
            }
            finally {
                ConnectionProvider.close(conn, st, null);
            }
        }

    }

    public UnhealthySSDData[] getLatestUnhealthySmartAttributesList() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        UnhealthySSDData[] ret = null;
        try {

            String sql
                = "select \"serial_number\", \"entity_id\", \"name\", \"raw\", \"value\", \"threshold\", \"date\" from \"T_Smart_Attribute\" where date >= ? and value < threshold and " +
                  "name in (?,?,?,?,?,?,?,?,?,?,?) and date = ((select max(date) as date from \"T_Smart_Attribute\" ))";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            // The same 1.5 times interval freshness window as getLatestSmartAttributes, with
            // interval read as seconds.
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            // These names are compared by exact string equality with the stored name column, so
            // spelling and case must match what storeSmartAttributes wrote.
            statement.setString(2, "Reported Uncorrect");
            statement.setString(3, "Program Fail Count");
            statement.setString(4, "Erase Fail Count");
            statement.setString(5, "Runtime Bad Block");
            statement.setString(6, "Airflow Temperature");
            statement.setString(7, "Power-On Hours");
            statement.setString(8, "Power Cycle Count");
            statement.setString(9, "Total LBAs Written");
            statement.setString(10, "Total LBAs Read");
            statement.setString(11, "Temperature Case");
            statement.setString(12, "Temperature Internal");
            rs = statement.executeQuery();

            ArrayList<UnhealthySSDData> datas = new ArrayList<UnhealthySSDData>();
            while (rs.next()) {
                UnhealthySSDData unhealthySSDData = new UnhealthySSDData();
                unhealthySSDData.setEntityId(rs.getInt("entity_id"));
                unhealthySSDData.setSerialNumber(rs.getString("serial_number")); //$NON-NLS-1$
                unhealthySSDData.setAttribute(rs.getString("name")); //$NON-NLS-1$
                unhealthySSDData.setRawValue(rs.getLong("raw"));
                unhealthySSDData.setValue(rs.getLong("value"));
                unhealthySSDData.setThreshold(rs.getLong("threshold")); //$NON-NLS-1$
                datas.add(unhealthySSDData);
            }
            ret = datas.toArray(new UnhealthySSDData[0]);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get data from smart attribute");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_DB_GET_INSTANCES);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

    /**
     * Returns null when the table is empty. Callers such as setRecoveryKeyInfo rely on that to
     * choose between insert and update.
     */
    public RecoveryKeyInfo getRecoveryKey() throws ConsoleDbException {
        RecoveryKeyInfo recoveryKeyInfo = null;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            // The ordering by id with limit 1 means that if several rows exist, the one with the
            // lowest id is treated as the current key.
            String query = "select \"id\", \"key\" from \"T_HA_Recovery_Key\" order by id limit 1";

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                recoveryKeyInfo = new RecoveryKeyInfo();
                recoveryKeyInfo.setId(res.getInt("id"));
                recoveryKeyInfo.setKey(res.getString("key"));
            }

        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getRecoveryKey");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return recoveryKeyInfo;
    }

    public void setRecoveryKeyInfo(RecoveryKeyInfo recoveryKeyInfo) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {

            // This lookup uses its own connection, separate from the conn opened above, so the
            // read and the later write are not in one transaction.
            RecoveryKeyInfo currentInfo = getRecoveryKey();
            String sql = null;
            // No existing row means an insert in which id is not supplied by this code. Otherwise
            // the row with the lowest id is overwritten in place.
            if (currentInfo == null) {
                sql = "insert into \"T_HA_Recovery_Key\" (key) VALUES (?)";
                statement = conn.prepareStatement(sql);
                statement.setString(1, recoveryKeyInfo.getKey());
            }
            else {
                sql = "update \"T_HA_Recovery_Key\" set \"key\" = ? where \"id\" = ?";
                statement = conn.prepareStatement(sql);
                statement.setString(1, recoveryKeyInfo.getKey());
                statement.setInt(2, currentInfo.getId());
            }

            statement.executeUpdate();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setRecoveryKeyInfo");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    public Map<String, String> getConnectedPassiveInstances() throws ConsoleDbException {
        Map<String, String> currentConnectedPassiveInstances = new HashMap<String, String>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {

            // One entry per row reported by dcm_stat_replication, keyed by client_addr. Rows with
            // the same address keep the last hostname read.
            String query = "select client_addr, client_hostname from dcm_stat_replication()";

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                currentConnectedPassiveInstances.put(res.getString("client_addr"), res.getString("client_hostname"));
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getConnectedPassiveInstances");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return currentConnectedPassiveInstances;
    }

	/**
	 * Returns each passive instance address mapped to its stored online status. A duplicate
	 * address keeps the status from the last row read.
	 */
	public Map<String, Boolean> getLastConnectedPassiveInstances() throws ConsoleDbException {
		Map<String, Boolean> lastConnectedPassiveInstances = new HashMap<String, Boolean>();

		Connection conn = ConnectionProvider.getConnection();

		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select \"passive_addr\", \"passive_hostname\", \"online_status\" from \"T_HA_Passive_Instance\"";
			statement = conn.prepareStatement(query);				

			res = statement.executeQuery();			
			while (res.next()) {
				lastConnectedPassiveInstances.put(res.getString("passive_addr"), res.getBoolean("online_status"));
			}			

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getLastConnectedPassiveInstances");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}	

		return lastConnectedPassiveInstances;
	}


	/**
	 * Replaces the whole passive instance table in a single transaction, deleting every row and
	 * then batch inserting the map. finalizeOperation receives the success flag, so a failure
	 * partway leaves no half-written table.
	 */
	public void updateConnectedPassiveInstances(Map<String, Boolean> connectedPassiveInstances) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();

		PreparedStatement statement = null;
		ResultSet res = null;
		boolean result = false;

		try {
			ConnectionProvider.openTransaction(conn);			   
			String sql = "delete from \"T_HA_Passive_Instance\"";			
			statement = conn.prepareStatement(sql);    	  		
			statement.executeUpdate();				
			statement.close();

			sql = "insert into \"T_HA_Passive_Instance\"(\"passive_addr\", \"passive_hostname\", \"online_status\" ) values(?,?,?)";
			statement = conn.prepareStatement(sql);				
			for (String addr : connectedPassiveInstances.keySet()) {
				// Null keys are skipped because an address is needed for each row.
				if (addr != null) {
					int index = 1;
					statement.setString(index++, addr);
					// The hostname column is always written as an empty string.
					statement.setString(index++, "");
					// A null status value for an address fails when it is unboxed.
					statement.setBoolean(index++, connectedPassiveInstances.get(addr));
					statement.addBatch();
				}				
			}						
			statement.executeBatch();
			result = true;    	  	

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to updateConnectedPassiveInstances");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.finalizeOperation(conn, result, "update Connected Passive Instances");
			ConnectionProvider.close(conn, statement, res);
		}	
	}

	/**
	 * Builds a chart of event counts under the optional id and date filters. A type of 1 groups by
	 * severity and 2 by event category, each giving one dataset with one count per label. A type
	 * of 3 gives one single-value dataset for every EventSeverity, labelled with the begin date.
	 * Any other type returns an empty result. The ids list must not be null.
	 */
	public EventStatisticOne getEventStatisticData(int type, ArrayList<String> ids, Date begin, Date end) throws ConsoleDbException, ConsoleIllegalArgumentException {
		EventStatisticOne ret = new EventStatisticOne();

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet res = null;
		boolean successful = false;
		int total = 0;
		ArrayList<Integer> countList=new ArrayList<>();
		ArrayList<String> labelList=new ArrayList<>();
		ArrayList<EventStatistic> eslList=new ArrayList<>();

		// Calls are serialized on this instance's lock, which the innermost finally below releases
		// even when finalizing or closing fails.
		event_data_lock.lock();
		try{
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);

			if(type == 1) {
				ArrayList<Integer> list = new ArrayList<>();
				// First collect the distinct values, then count each one separately, so the filter
				// is rebuilt and rebound for every query.
				String sql = "select distinct(\"severity\") as value from \"T_Event\" "+getESConditionEntity(begin, end, ids, true) ;
				st = conn.prepareStatement(sql);
				int index = 1;
				index = setESConditionIds(index, st, ids);
				getESConditionEntity2(index, st, begin, end);

				res = st.executeQuery();
				while (res.next()) {
					int severity = res.getInt("value");
					list.add(severity);
				}
				res.close();
				st.close();

				for (int one : list) {
					// The extra clause is built with withWhere false because this query already
					// has its own where on severity; the severity takes parameter 1 and the
					// filters follow it.
					sql = "select count(*) as value from \"T_Event\" where \"severity\" = ? "+getESConditionEntity(begin, end, ids, false) ;
					st = conn.prepareStatement(sql);
					index = 1;
					st.setInt(index++, one);
					index = setESConditionIds(index, st, ids);
					getESConditionEntity2(index, st, begin, end);
					
					res = st.executeQuery();
					total = 0;
					if (res.next()) {
						total = res.getInt("value");
					}
					EventSeverity ss = EventSeverity.valueOf(one);
					labelList.add(ss.name());
					countList.add(total);
				}					
				ret.setLabels(labelList.toArray(new String[0]));

				EventStatistic es = new EventStatistic();
				es.setData(countList.toArray(new Integer[0]));
				eslList.add(es);
				ret.setDatasets(eslList.toArray(new EventStatistic[0]));					
			}
			else if(type == 2) {
				ArrayList<String> list = new ArrayList<>();
				String sql = "select distinct(\"eventCategory\") as value from \"T_Event\" "+getESConditionEntity(begin, end, ids, true) ;
				st = conn.prepareStatement(sql);
				int index = 1;
				index = setESConditionIds(index, st, ids);
				getESConditionEntity2(index, st, begin, end);

				res = st.executeQuery();
				while (res.next()) {
					String eventCategory = res.getString("value");
					list.add(eventCategory);
				}
				res.close();
				st.close();

				for (String one : list) {
					sql = "select count(*) as value from \"T_Event\" where \"eventCategory\" = ? "+getESConditionEntity(begin, end, ids, false) ;
					st = conn.prepareStatement(sql);
					index = 1;
					st.setString(index++, one);
					index = setESConditionIds(index, st, ids);
					getESConditionEntity2(index, st, begin, end);
					
					res = st.executeQuery();
					total = 0;
					if (res.next()) {
						total = res.getInt("value");
					}
					labelList.add(one);
					countList.add(total);
				}					
				ret.setLabels(labelList.toArray(new String[0]));

				EventStatistic es = new EventStatistic();
				es.setData(countList.toArray(new Integer[0]));
				eslList.add(es);
				ret.setDatasets(eslList.toArray(new EventStatistic[0]));					
			}
			else if(type == 3) {
				SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd");
				for (EventSeverity es : EventSeverity.values()) {
					int one = es.getValue();
					String sql = "select count(*) as value from \"T_Event\" where \"severity\" = ? "+getESConditionEntity(begin, end, ids, false) ;
					st = conn.prepareStatement(sql);
					int index = 1;
					st.setInt(index++, one);
					index = setESConditionIds(index, st, ids);
					getESConditionEntity2(index, st, begin, end);
					
					res = st.executeQuery();
					total = 0;
					if (res.next()) {
						total = res.getInt("value");
					}
					String labelSeverity = es.name();
					// The label uses begin, so type 3 fails when begin is null.
					String labelTime = ff.format(begin);
					EventStatistic est = new EventStatistic();
					est.setLabelTime(labelTime);
					est.setLabel(labelSeverity);
					est.setData(new Integer[]{total});
					eslList.add(est);
				}
				ret.setDatasets(eslList.toArray(new EventStatistic[0]));
			}				
			successful = true;

		} catch (SQLException e) {
			String msg = String.format("Error while trying to getEventStatisticData:");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e,
					ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
		}  finally {
			try {
				ConnectionProvider.finalizeOperation(conn, successful, "clean event table in DB");
			} finally {
				try {
					ConnectionProvider.close(conn, st, res);
				} finally {
					event_data_lock.unlock();
				}
			}
		}					

		return ret;

	}

	/**
	 * Binds begin and then end starting at index; each is bound only when it is non-null, which
	 * matches the placeholders getESConditionEntity adds for the same arguments.
	 */
	private void getESConditionEntity2(int index, PreparedStatement st, Date begin, Date end) throws SQLException {
		if (begin != null) {
			st.setTimestamp(index++, new java.sql.Timestamp(begin.getTime()));
		}
		if (end != null) {
			st.setTimestamp(index++, new java.sql.Timestamp(end.getTime()));
		}		
	}	

	/**
	 * Binds each id as a long in list order and returns the next free parameter index. An id that
	 * does not parse is rethrown as SQLException, so callers report it as a ConsoleDbException.
	 */
	private int setESConditionIds(int index, PreparedStatement st, ArrayList<String> ids) throws SQLException {
		for (String id : ids) {
			try {
				st.setLong(index++, Long.parseLong(id.trim()));
			} catch (NumberFormatException e) {
				throw new SQLException("Invalid entity id: " + id, e);
			}
		}
		return index;
	}
	
	private String getESConditionEntity(Date begin, Date end, ArrayList<String> ids, boolean withWhere) {
		// Returns the filter fragment for the shared event queries; the caller must bind the same
		// ids, then begin, then end, in that order, which is exactly what setESConditionIds
		// followed by getESConditionEntity2 does. Example: two ids plus both dates with withWhere
		// true gives " where entityId in ( ?,? ) and timestamp >= ? and timestamp < ? ".
		if(ids.size() == 0 && begin == null && end == null) {
			// With no ids and no dates there is nothing to filter, so no clause and no
			// placeholders are produced.
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean isAppend = false;
		if(ids.size() > 0) {
			isAppend = true;
			// withWhere is false when the caller's SQL already has its own where clause, so the id
			// list must be joined with "and" instead.
			if (withWhere) {
				sb.append(" where \"entityId\" in ( ");
			} else {
				sb.append(" and \"entityId\" in ( ");
			}

			for(int i = 0 ; i < ids.size(); i++) {
				if(i == 0) {
					sb.append("?");
				}
				else {
					sb.append(",?");
				}
			}
			sb.append(" ) ");
		}		
		if (begin != null) {
			// "where" is used only for the first condition of a clause the caller has not started;
			// later conditions are joined with "and".
			if (!isAppend && withWhere) {
				sb.append(" where \"timestamp\" >= ? ");
			} else {
				sb.append(" and \"timestamp\" >= ? ");
			}
			isAppend = true;
		}
		if (end != null) {
			if (!isAppend && withWhere) {
				// The range is half-open: begin is included and end is excluded.
				sb.append(" where \"timestamp\" < ? ");
			} else {
				sb.append(" and \"timestamp\" < ? ");
			}
		}		
		return sb.toString();
	}		    

	/**
	 * Reserves an id from the sequence before the insert, so the id is known without reading it
	 * back. It is then set on the passed object, which is also returned.
	 */
	public ConsoleCustomEventData storeCustomEvent(ConsoleCustomEventData customEventData) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		boolean result = false;
		int id = -1;

		try {
			ConnectionProvider.openTransaction(conn);			   
			// get an id for the new customEventData
			String sql = "SELECT nextval('\"T_Custom_Event_event_id_seq\"');";    	  
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			// If the sequence returns no row, the id stays -1 and is inserted as it is.
			if (res.next()) {
				id = res.getInt(1);
			}
			res.close();
			statement.close();


			sql = "INSERT INTO \"T_Custom_Event\" ( \"event_id\", \"client_id\", \"entity_id\", \"event_type\", \"condition\", \"threshold\", \"grace_period\", \"enable\", \"description\", \"is_notification\", \"subtarget_id\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			statement = conn.prepareStatement(sql);
			int i = 1;
			statement.setInt(i++, id);
			statement.setInt(i++, customEventData.getClient_id());
			statement.setInt(i++, customEventData.getEntityId());
			statement.setString(i++, customEventData.getEventType());
			// The condition operator and booleans are stored as integers, with 1 meaning true and
			// 0 false; the readers below decode them the same way.
			statement.setInt(i++, customEventData.getConditionOperator().getValue());
			statement.setInt(i++, customEventData.getThreshold());
			statement.setInt(i++, customEventData.getEvalPeriod());
			statement.setInt(i++, customEventData.isEnable() ? 1:0);
			statement.setString(i++, customEventData.getEventDescription());
			statement.setInt(i++, customEventData.isNotification() ? 1:0);
			statement.setString(i++, customEventData.getSubtargetId());
			statement.executeUpdate();

			customEventData.setId(id);
			result = true;  
			return customEventData;
		} catch (SQLException sqlException) {
			String msg = String.format("Error while store new customEventData");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.finalizeOperation(conn, result, "Error while store new customEventData");
			ConnectionProvider.close(conn, statement, res);
		}
	}

	/**
	 * Overwrites every column of the row whose event_id equals getId(). When no row matches,
	 * nothing happens and no error is raised.
	 */
	public void updateCustomEvent(ConsoleCustomEventData customEventData) throws ConsoleDbException {

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		boolean result = false;

		try {
      		ConnectionProvider.openTransaction(conn);			   

      		String query = "UPDATE \"T_Custom_Event\" SET \"client_id\" = ?, \"entity_id\" = ?, \"event_type\" = ?, \"condition\" = ?, \"threshold\" = ?, \"grace_period\" = ?, \"enable\" = ?, \"description\" = ?, \"is_notification\" = ?, \"subtarget_id\" = ? WHERE \"event_id\"=? ";			
      		statement = conn.prepareStatement(query);   	 

      		statement.setInt(1, customEventData.getClient_id());
      		statement.setInt(2, customEventData.getEntityId());
      		statement.setString(3, customEventData.getEventType());
      		statement.setInt(4, customEventData.getConditionOperator().getValue());
      		statement.setInt(5, customEventData.getThreshold());
      		statement.setInt(6, customEventData.getEvalPeriod());
      		statement.setInt(7, customEventData.isEnable()?1:0);                    
      		statement.setString(8, customEventData.getEventDescription());  
      		statement.setInt(9, customEventData.isNotification() ?1:0);                    
      		statement.setString(10, customEventData.getSubtargetId());      		
      		statement.setInt(11, customEventData.getId());   	  		
			statement.executeUpdate();
			result = true;    	  	

		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to updateCustomEvent");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.finalizeOperation(conn, result, "Error while trying to updateCustomEvent");
			ConnectionProvider.close(conn, statement, res);
		}	
	}


public void deleteCustomEvent(int id) throws ConsoleDbException {

	Connection conn = ConnectionProvider.getConnection();
	PreparedStatement statement = null;
	ResultSet res = null;
	boolean result = false;

	try {
  		ConnectionProvider.openTransaction(conn);			   

  		String query = "delete from \"T_Custom_Event\" WHERE \"event_id\"=? ";			
  		statement = conn.prepareStatement(query);   	 

  		statement.setInt(1, id);   	  		
		statement.executeUpdate();
		result = true;    	  	

	} catch (SQLException sqlException) {
		String msg = String.format("Error while trying to deleteCustomEvent");
		throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
				sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
	} finally {
		ConnectionProvider.finalizeOperation(conn, result, "Error while trying to deleteCustomEvent");
		ConnectionProvider.close(conn, statement, res);
	}	
}

/**
 * Returns null when no row has this id. Any exception, not only SQLException, is wrapped in a
 * ConsoleDbException.
 */
public ConsoleCustomEventData getCustomEventById(int event_id) throws ConsoleDbException {

	Connection conn = ConnectionProvider.getConnection();
	PreparedStatement statement = null;
	ResultSet res = null;
	boolean result = false;
	
	ConsoleCustomEventData customEvent = null;
	try {
  		ConnectionProvider.openTransaction(conn);			   

  		String query = "SELECT \"event_id\", \"client_id\", \"entity_id\",  \"event_type\", \"condition\", \"threshold\",  \"grace_period\", \"enable\", \"description\",  \"is_notification\", \"subtarget_id\"  FROM \"T_Custom_Event\"  WHERE \"event_id\"=?";			
  		statement = conn.prepareStatement(query);   	 
  		statement.setInt(1, event_id);   	  		
		res = statement.executeQuery();
		if(res.next()) {
			// Constructor arguments follow the select column order remapped: client_id first, then
			// event_id, enable, and so on. Any change to the select list has to keep these indexes
			// in step.
			customEvent = new ConsoleCustomEventData( res.getInt(2), res.getInt(1), res.getInt(8) == 1, res.getInt(3), res.getString(4),
					ConditionOperator.getType(res.getInt(5)), res.getInt(6), res.getInt(7), res.getString(9), res.getInt(10) == 1,res.getString(11));
		}
		statement.close();
		res.close();

		result = true;    	  	
  		return customEvent;
	} catch (Exception  sqlException) {
		String msg = String.format("Error while trying to getCustomEventById");
		throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
				sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
	} finally {
		ConnectionProvider.finalizeOperation(conn, result, "Error while trying to getCustomEvents");
		ConnectionProvider.close(conn, statement, res);
	}	
}

/**
 * Returns every custom event keyed by event_id; an empty table yields an empty map, never null.
 */
public Hashtable<Integer,ConsoleCustomEventData> getCustomEvents() throws ConsoleDbException {

	Connection conn = ConnectionProvider.getConnection();
	PreparedStatement statement = null;
	ResultSet res = null;
	boolean result = false;
	try {
  		ConnectionProvider.openTransaction(conn);			   

		Hashtable<Integer, ConsoleCustomEventData> customEventTable = null;
  		String query = "SELECT \"event_id\", \"client_id\", \"entity_id\",  \"event_type\", \"condition\", \"threshold\",  \"grace_period\", \"enable\", \"description\",  \"is_notification\", \"subtarget_id\"  FROM \"T_Custom_Event\" ";			
  		statement = conn.prepareStatement(query);   	 
  		
		res = statement.executeQuery();
		customEventTable = new Hashtable<Integer,ConsoleCustomEventData>();
		while(res.next()) {
			ConsoleCustomEventData customEvent = new ConsoleCustomEventData( res.getInt(2), res.getInt(1), res.getInt(8) == 1, res.getInt(3), res.getString(4),
					ConditionOperator.getType(res.getInt(5)), res.getInt(6), res.getInt(7), res.getString(9), res.getInt(10) == 1,res.getString(11));
			customEventTable.put(res.getInt(1), customEvent);
		}
		statement.close();
		res.close();

		result = true;    	  	
  		return customEventTable;
	} catch (Exception  sqlException) {
		String msg = String.format("Error while trying to getCustomEvents");
		throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
				sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
	} finally {
		ConnectionProvider.finalizeOperation(conn, result, "Error while trying to getCustomEvents");
		ConnectionProvider.close(conn, statement, res);
	}	
}


/**
 * Upserts by the (model_hash, type) pair. On conflict only the etag, last_modified and photo are
 * replaced, so the stored model name stays as first written. A null image is stored as SQL NULL;
 * lastModified must not be null.
 */
public void setServerPhoto(String model, String modelHash, GetServerPhotoRequest.Type type, String etag, Date lastModified, byte[] imgBytes) throws ConsoleDbException {
	String upsertSql = "INSERT INTO \"T_Server_Photo\"(model, type, model_hash, etag, last_modified, photo) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(model_hash, type) DO UPDATE SET etag=EXCLUDED.etag, last_modified=EXCLUDED.last_modified, photo=EXCLUDED.photo";
	Connection conn = ConnectionProvider.getConnection();

	try(PreparedStatement stat = conn.prepareStatement(upsertSql);) {
		int index = 1;
    	stat.setString(index++, model);
    	stat.setString(index++, String.valueOf(type.dbType));
    	stat.setString(index++, modelHash);
    	stat.setString(index++, etag);
    	stat.setTimestamp(index++, new Timestamp(lastModified.getTime()));
    	if (imgBytes == null) {
    		stat.setNull(index++, Types.BINARY);
    	} else {
        	stat.setBytes(index++, imgBytes);    		
    	}
        stat.executeUpdate();
	} catch (SQLException sqlException) {
		String msg = String.format("Error while trying to setServerPhoto: %1$s" ,model);
		throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
				sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
	} finally {
		// The statement is closed by try-with-resources, so only the connection is passed for
		// closing.
		ConnectionProvider.close(conn, null, null);
	}
}

/**
 * Returns the stored photo, last-modified time and etag for the hash and type, or null when no row
 * matches.
 */
public ServerPhotoHandler.ServerPhotoData getServerPhoto(String modelHash, GetServerPhotoRequest.Type type) throws ConsoleDbException {
	String upsertSql = "SELECT photo, last_modified, etag FROM \"T_Server_Photo\" WHERE model_hash = ? and type = ?;";
	Connection conn = ConnectionProvider.getConnection();

	try(PreparedStatement stat = conn.prepareStatement(upsertSql);) {
		int index = 1;
		stat.setString(index++, modelHash);
    	stat.setString(index++, String.valueOf(type.dbType));
    	try(ResultSet rs = stat.executeQuery();) {
    		if (rs.next()) {
        		ServerPhotoHandler.ServerPhotoData spd = new ServerPhotoHandler.ServerPhotoData();
        		spd.photoBytes = rs.getBytes("photo");
        		spd.lastModified = rs.getTimestamp("last_modified");
        		spd.etag = rs.getString("etag");
        		return spd;
    		}
    	}
	} catch (SQLException sqlException) {
		String msg = String.format("Error while trying to getServerPhoto: %1$s" ,modelHash);
		throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
				sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
	} finally {
		ConnectionProvider.close(conn, null, null);
	}
	return null;
}
    
/**
 * Provide DB access method for different service module.
 */
    public void purgeServerPhoto(int maxServerPhotos) throws ConsoleDbException {
        // Keeps only the newest maxServerPhotos rows that have a photo, ordered by last_modified;
        // every other row is deleted, including rows whose photo is null. A limit of 0 deletes all
        // rows.
        final String sql = "delete from \"T_Server_Photo\" where id not in (select id from \"T_Server_Photo\" where photo is not null order by last_modified desc limit ?);";

        String msg;
        Connection conn = ConnectionProvider.getConnection();
        try (
                PreparedStatement stat = conn.prepareStatement(sql);
        ) {
            stat.setInt(1, maxServerPhotos);
            stat.executeUpdate();
        } catch (SQLException sqlException) {
            msg = "Error while trying to purgeServerPhoto";
            // The negative number passed with each exception is the error code handed to
            // ConsoleDbException.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    public static List<CefRegion> loadCefRefRegion() throws ConsoleDbException {
        final String sql = "SELECT id, continent, country, area FROM \"T_Emission_Factor_Reference\";";
        // The initial capacity is only a sizing hint; the list grows for any number of rows.
        List<CefRegion> retList = new ArrayList<CefRegion>(80);
        String msg;
        Connection conn = ConnectionProvider.getConnection();
        try (
                Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery(sql);
        ) {
            while (rs.next()) {
                CefRegion reg = new CefRegion();
                reg.setId(rs.getInt("id"));
                reg.setContinent(rs.getString("continent"));
                reg.setCountry(rs.getString("country"));
                reg.setArea(rs.getString("area"));
                retList.add(reg);
            }
            return retList;
        } catch (SQLException sqlException) {
            msg = "Error while trying to loadCefRefRegion";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    public static double[][] loadCefRef(int id) throws ConsoleDbException {
        final String sql = "SELECT cef FROM \"T_Emission_Factor_Reference\" WHERE id=?;";
        String msg;
        Connection conn = ConnectionProvider.getConnection();
        try (
                PreparedStatement stat = conn.prepareStatement(sql);) {
            stat.setInt(1, id);
            try (
                    ResultSet rs = stat.executeQuery();) {
                // No row for this id gives null, not an exception.
                if (!rs.next()) {
                    return null;
                }
                String jsonStr = rs.getString("cef");
                try {
                    // The cef column holds a JSON array of arrays of numbers, for example
                    // [[0.4,0.5],[0.3,0.2]].
                    return mapper.readValue(jsonStr, double[][].class);
                } catch (JsonProcessingException e) {
                    // A column that is not valid JSON is logged and treated like a missing id, so
                    // callers see null in both cases.
                    DataLogic.logger.warn("JSON processing exeption in loading cef reference: " + e.getMessage());
                    return null;
                }
            }
        } catch (SQLException sqlException) {
            msg = "Error while trying to loadCefRef";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    /**
     * Returns an empty list when the task has no devices.
     */
    public ArrayList<SSDPDiscoverInfo> getSSDPDiscoveyDeviceList(int taskId)
            throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {

        ArrayList<SSDPDiscoverInfo> ret = new ArrayList<>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // Rows are ordered by address so repeated reads of a task list devices in the same
            // order.
            String query = "select \"task_id\", \"address\", \"serial_number\",\"manufacturer\" ,\"model\",\"model_desc\", \"udn\", \"device_type\", \"name\" from \"T_SSDP_Discovery_Device_Info\" where task_id=? order by address";
            statement = conn.prepareStatement(query);

            statement.setInt(1, taskId);

            res = statement.executeQuery();

            while (res.next()) {
                SSDPDiscoverInfo device = new SSDPDiscoverInfo();
                device.setFriendlyName(res.getString("name"));
                device.setAddress(res.getString("address"));
                device.setSerialNumber(res.getString("serial_number"));
                device.setDeviceType(res.getString("device_type"));
                device.setModel(res.getString("model"));
                device.setModelDesc(res.getString("model_desc"));
                device.setManufacturer(res.getString("manufacturer"));
                device.setUdn(res.getString("udn"));

                ret.add(device);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getSSDPDiscoveyDeviceList");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            // This reader passes its result set to close; the other task readers pass null for it.
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;

    }

    /**
     * Deletes the task row and all its device rows in one call.
     */
    public void deleteSSDPDiscoveryTask(int taskId) throws com.intel.console.server.exception.ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        // The lock is taken after the connection is obtained, and the finally block releases the
        // lock before closing the connection.
        ssdp_discovery_task_lock.lock();

        try {
            // Two statements in one prepared string: the parameters are numbered across both, so 1
            // binds the task row and 2 binds the device rows.
            String sql = "delete from \"T_SSDP_Discovery_Task_Info\" where task_id = ?;"
                    + "delete from \"T_SSDP_Discovery_Device_Info\" where task_id = ?";

            statement = conn.prepareStatement(sql);

            statement.setInt(1, taskId);
            statement.setInt(2, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSSDPDiscoveryTask");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            // The nested finally closes the connection even if unlock throws.
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * Returns the task with this id, or null if it does not exist.
     */
    public SSDPDiscoveryTaskInfo getSSDPDiscoveryTaskInfo(int taskId) throws com.intel.console.server.exception.ConsoleDbException {

        SSDPDiscoveryTaskInfo ret = null;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        ssdp_discovery_task_lock.lock();
        try {
            String query = "select \"task_id\", \"create_date\", \"completion_date\" from \"T_SSDP_Discovery_Task_Info\" where task_id=?";

            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);
            res = statement.executeQuery();
            // Returns null when no row exists for the id.
            while (res.next()) {
                SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                // Create and completion dates are copied only for a finished task, so an
                // unfinished task comes back with its id alone.
                if (res.getTimestamp("completion_date") != null) {
                    task.setCreateDate(res.getTimestamp("create_date"));
                    task.setCompletionDate(res.getTimestamp("completion_date"));
                }
                ret = task;
            }
        } catch (SQLException e) {
            // its ok, return what was read so far
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        return ret;
    }

    /**
     * Returns the newest task, finished or not, with its status.
     */
    public SSDPDiscoveryTaskInfo getLatestSSDPDiscoveryTaskInfo() throws com.intel.console.server.exception.ConsoleDbException {

        SSDPDiscoveryTaskInfo ret = null;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        ssdp_discovery_task_lock.lock();
        try {

            // Reads the newest id under the same lock that addSSDPDiscoveryTask holds, so an
            // insert and its id lookup are never interleaved with this read.
            int taskId = getLatestGeneratedId(conn, "T_SSDP_Discovery_Task_Info", "task_id");

            String query = "select \"task_id\", \"create_date\", \"completion_date\",\"status\" from \"T_SSDP_Discovery_Task_Info\" where task_id=?";

            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);
            res = statement.executeQuery();
            // The query matches at most one task id, so this loop keeps the last row read, if any.
            while (res.next()) {
                SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
                task.setTaskId(res.getInt("task_id"));

                task.setCreateDate(res.getTimestamp("create_date"));
                if (res.getTimestamp("completion_date") != null) {

                    task.setCompletionDate(res.getTimestamp("completion_date"));
                }
                // Status is read only here; the other readers leave it unset.
                task.setStatus(res.getInt("status"));
                ret = task;

            }
        } catch (SQLException e) {
            // its ok, return what was read so far
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        return ret;
    }

    public SSDPDiscoveryTaskInfo getLatestCompletedSSDPDiscoveryTaskInfo() throws com.intel.console.server.exception.ConsoleDbException {

        SSDPDiscoveryTaskInfo ret = null;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        ssdp_discovery_task_lock.lock();
        try {

            int taskId = getLatestGeneratedId(conn, "T_SSDP_Discovery_Task_Info", "task_id");

            // Walks task ids downward from the newest one until a row with a completion date is
            // found; ids with no row, or rows still running, are skipped, so after ids 7, 6, 5
            // where only 5 is complete, task 5 is returned.
            while (taskId > 0) {
                String query = "select \"task_id\", \"create_date\", \"completion_date\" from \"T_SSDP_Discovery_Task_Info\" where task_id=?";

                statement = conn.prepareStatement(query);
                statement.setInt(1, taskId);
                res = statement.executeQuery();
                while (res.next()) {
                    SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
                    task.setTaskId(res.getInt("task_id"));
                    if (res.getTimestamp("completion_date") != null) {
                        task.setCreateDate(res.getTimestamp("create_date"));
                        task.setCompletionDate(res.getTimestamp("completion_date"));
                        ret = task;
                        break;
                    }

                }

                // The inner break only leaves the row loop, so this check is what stops the id
                // walk once a completed task is set.
                if (ret != null) {
                    break;
                }
                //try the previous generated task Id
                taskId--;
            }

        } catch (SQLException e) {
            // its ok, return what was read so far
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        return ret;
    }

    public void addSSDPDiscoveryTask(SSDPDiscoveryTaskInfo task) throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ssdp_discovery_task_lock.lock();

        try {
            String sql = "insert into \"T_SSDP_Discovery_Task_Info\"(create_date)  values (?);";

            statement = conn.prepareStatement(sql);

            int index = 1;

            // The create date must be set on the task, because it is dereferenced here.
            statement.setTimestamp(index++, new Timestamp(task.getCreateDate().getTime()));

            statement.executeUpdate();

            // The new id is read back as the newest generated id, not from the insert itself; the
            // lock held here keeps other task methods of this instance from inserting in between.
            int generatedTaskId = getLatestGeneratedId(conn, "T_SSDP_Discovery_Task_Info", "task_id");
            // The caller's task object is updated in place with the generated id.
            task.setTaskId(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSSDPDiscoveryTask");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void updateSSDPDiscoveryTask(SSDPDiscoveryTaskInfo task) throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ssdp_discovery_task_lock.lock();

        try {
            // There is no space between the table name and "set"; the quoted identifier ends the
            // table name, so the statement still parses.
            String sql = "update \"T_SSDP_Discovery_Task_Info\"" + "set create_date = ?, " + "completion_date = ? , " + "status=?" +
                    " where task_id=" + task.getTaskId();

            statement = conn.prepareStatement(sql);

            int index = 1;

            // Both dates are converted to SQL timestamps, and the create date must not be null.
            statement.setTimestamp(index++, new Timestamp(task.getCreateDate().getTime()));
            // A null completion date is written as SQL NULL, which marks the task as not finished
            // for the readers in this class.
            if (task.getCompletionDate() != null) {
                statement.setTimestamp(index++, new Timestamp(task.getCompletionDate().getTime()));
            } else {
                statement.setTimestamp(index++, null);
            }
            statement.setInt(index++, task.getStatus());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to updateSSDPDiscoveryTask");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void deleteSSDPDiscoveryDeviceInfo(int taskId) throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ssdp_discovery_task_lock.lock();
        try {
            // Removes only the device rows of the task; the task row itself stays.
            String sql = "delete from \"T_SSDP_Discovery_Device_Info\" where task_id=?";

            statement = conn.prepareStatement(sql);

            statement.setInt(1, taskId);

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSSDPDiscoveryDeviceInfo");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void saveSSDPDiscoveryDeviceInfo(int taskId, LinkedList<SSDPDiscoverInfo> deviceList) throws com.intel.console.server.exception.ConsoleDbException,
            ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ssdp_discovery_task_lock.lock();
        try {
            String sql = "insert into \"T_SSDP_Discovery_Device_Info\"(\"task_id\",\"address\",\"serial_number\",\"manufacturer\",\"model\",\"model_desc\",\"udn\",\"device_type\",\"name\")" +
                    " values(?, ?, ?, ?, ?, ?, ?, ?, ?)";

            statement = conn.prepareStatement(sql);

            // All devices go in one batch; an empty list sends an empty batch and inserts nothing.
            for (SSDPDiscoverInfo device : deviceList) {
                // The parameter index restarts at 1 for each device because each addBatch takes a
                // full set of nine values.
                int index = 1;
                statement.setInt(index++, taskId);
                statement.setString(index++, device.getAddress());
                statement.setString(index++, device.getSerialNumber());
                statement.setString(index++, device.getManufacturer());
                statement.setString(index++, device.getModel());
                statement.setString(index++, device.getModelDesc());
                statement.setString(index++, device.getUdn());
                statement.setString(index++, device.getDeviceType());
                statement.setString(index++, device.getFriendlyName());

                statement.addBatch();

            }

            // A failure in any batched row is reported as a ConsoleDbException for the whole call.
            statement.executeBatch();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to saveSSDPDiscoveryDeviceInfo");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

}
