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
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);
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
                        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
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
                        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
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
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
                        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
                    throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
                    throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
                }
                catch(Exception e){
                    AppLogger.error(e);
                    String msg = String.format("Error while trying to getImportTaskDevices");
                    throw new ConsoleInternalException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912078079);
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
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
}
