package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.event.EventParser;
import java.util.HashMap;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import java.io.IOException;
import java.io.InputStream;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.bean.dcModel.Shadow;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.util.List;

/**
 * Instance global database access layer.
 * Mostly uses for synchronized database accesses, i.e. configurations
 */
public class TenantDatabaseAccess
{
    /**
     * volatile so a published instance is seen fully constructed by other threads.
     */
    private static volatile TenantDatabaseAccess instance = null;
    /**
     * clean() deletes every row of each table named here. Each name is spliced into the SQL inside
     * double quotes, so it must match the table name exactly, including case.
     */
    private static final String tablesNeedToClean[] = {"T_Available_Device"};

    /**
     * Held by addDiscoveryTask, editDiscoveryTask and deleteDiscoveryTask. In addDiscoveryTask it
     * spans both the insert and the max(task_id) read that yields the new id, so two adds through
     * this instance cannot swap ids. getDiscoveyTaskInfo reads without it.
     */
    private Lock discovery_task_lock;
    /**
     * Plays the same role for T_Import_Task_Info. It is held by addImportTask, editImportTask,
     * updateImportTask, updateImportTaskBatch and deleteImportTask; getImportTaskInfo reads
     * without it.
     */
    private Lock import_task_lock;
    private Lock discovery_device_lock;

    /**
     * Guards the T_EPR_Record methods: addEPRTaskInfo, editEPRTaskInfo, deleteEPRTaskInfo,
     * getRoomLevelEPRTaskInfo and getEPRTaskInfo.
     */
    private Lock epr_task_lock;
    /**
     * Held by addEvent and removeEvent, so the sequence read, delete and insert of one addEvent
     * call do not interleave with another call on this instance.
     */
    private Lock event_data_lock;
    /**
     * Held by saveLowUtilServers, delLowUtilServers and getLowUtilServers, so a reader on this
     * instance does not run while a save or delete is in progress.
     */
    private Lock lowUtilServerLock;
    /**
     * Guards every T_EPR_Action method, readers included.
     */
    private Lock epr_action_lock;
    
    /**
     * One lock covers both T_Power_Control_Task and T_Power_Control_Task_Info. addPowerControlTask
     * holds it across the insert and the max(task_id) read.
     */
    private Lock power_control_task_lock;
    
    //Configurations
    private Lock configure_lock;
    
    //monitor lock for shadowConfig
    private Lock shadow_lock;
    
    //monitor lock for cabinet level storage 
    private Lock cabinet_lock;
    
    /**
     * Configuration names whose values are encrypted before either setConfiguration overload
     * writes them. The getConfigurationEx2 overloads decrypt these values when isReturnPwd is true
     * and return an empty string otherwise. The static initializer fills the set once; afterwards
     * it is only read.
     */
    private static HashSet<String> encryptedConfigurations;

    private static final String ServerComponentFaultAckSettingHeader = "ACFS";
    private static final String ServerComponentFaultAckValidTag = "1";
    private static final int ServerComponentFaultAckConfigID = 0;
    

    static{
    	encryptedConfigurations = new HashSet<String>();
    	// config keys whose values are stored encrypted
    	encryptedConfigurations.add("kvm_psw");
    	encryptedConfigurations.add("ldap_bind_psw");
    }
   

    /**
     * Only getInstance calls this constructor. Each group of tables gets its own ReentrantLock, so
     * a long power-control write does not hold up an event insert. Because the locks are
     * reentrant, a thread that already holds one can take it again.
     */
    private TenantDatabaseAccess()
    {
    	discovery_task_lock = new ReentrantLock();
        import_task_lock = new ReentrantLock();
        discovery_device_lock = new ReentrantLock();
        epr_task_lock = new ReentrantLock();
    	event_data_lock = new ReentrantLock();
    	lowUtilServerLock = new ReentrantLock();
        epr_action_lock = new ReentrantLock();
    	power_control_task_lock = new ReentrantLock();
    	configure_lock = new ReentrantLock();
    	shadow_lock = new ReentrantLock();
        cabinet_lock = new ReentrantLock();
    }

    
    /**
     * Empties every table in tablesNeedToClean inside one transaction and commits through
     * finalizeOperation. On SQLException the commit is skipped, the connection is still closed,
     * and the error is rethrown with ERR_DB_FAIL_CLEAN_TABLE.
     */
    public void clean() throws ConsoleDbException
    {
    	Connection conn = null;
    	PreparedStatement st = null;
    	try
	    {
	        conn = ConnectionProvider.getConnection();
	        // The transaction is opened before the loop so all the deletes commit together at
	        // finalizeOperation.
	        ConnectionProvider.openTransaction(conn);
	        
	        for (String table : tablesNeedToClean) {
				// A table name cannot be bound as a parameter, so it is concatenated inside double
				// quotes, which also keeps its mixed case.
				String sql = "delete from \"" + table + "\"";
				
			    st = conn.prepareStatement(sql);
			    st.executeUpdate();
			    // Each statement is closed inside the loop because st is reassigned on the next
			    // pass; the finally block only ever sees the last one.
			    st.close();
			}
	        
	        ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
	    } catch (SQLException e)
	    {
	    	String msg = String.format("Error while trying to clean table: ");
	        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
	    } finally {
	    	ConnectionProvider.close(conn, st, null);
	    }
    }
    /***********************************************************************************************
     * Discovery 
     **********************************************************************************************/
    public LinkedList<DiscoveryTaskInfo> getDiscoveyTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    // Returns every discovery task in task_id order, or an empty list when the table has none.
    LinkedList<DiscoveryTaskInfo> ret = new LinkedList<DiscoveryTaskInfo>();

      Connection conn = ConnectionProvider.getConnection();
      ResultSet res = null;
      PreparedStatement statement = null;
      try
      {
          // These column names must match the ones addDiscoveryTask and editDiscoveryTask write.
          // protocol_info holds an encrypted string.
          String query = "select \"task_id\", \"create_date\", \"protocol\", \"start_ip\", \"end_ip\" , \"mask\", \"protocol_info\",\"discovered_count\",\"elapsed\", \"begin_date\", \"note\", \"schedule_type\", \"specific_time\", \"interval_type\", \"interval_days\", \"start_date\", \"end_date\", \"has_cpu_telemetry\", \"new_added_count\" from \"T_Discovery_Task_Info\" order by task_id";
          statement = conn.prepareStatement(query);
          res = statement.executeQuery();

          while( res.next() )
          {
              DiscoveryTaskInfo task = new DiscoveryTaskInfo();
              task.setTaskId(res.getInt("task_id"));
              // create_date and begin_date are read without a null check, so a row with either
              // column null ends in a NullPointerException rather than a ConsoleDbException.
              task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
              task.setProtocolType(res.getString("protocol"));
              task.setStartIp(res.getString("start_ip"));
              task.setEndIp(res.getString("end_ip"));
              task.setNetMask(res.getString("mask"));
              // protocol_info is decrypted and parsed back into name/value beans. It uses the
              // semicolon-joined name=value text that addDiscoveryTask builds; for example, two
              // entries read as a=1;b=2.
              String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
              String[] protocolInfoArray = protocolInfoString.split(";");
              // The array is sized to the number of segments. A segment that splits into more than
              // two parts, such as k=v=w, is skipped, which leaves a null slot at the end of the
              // array.
              PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
              int i = 0;
              for (String protocol : protocolInfoArray) {
                String[] propertyArray = protocol.split("=");
                if (propertyArray.length == 2) {
                  protocolInfo[i] = new PropertyBean();
                  protocolInfo[i].setName(propertyArray[0]);
                  protocolInfo[i].setValue(propertyArray[1]);
                  i++;
                } else if (propertyArray.length == 1) {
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
              // A null specific_time or start_date is replaced with the current time, while a null
              // end_date stays null.
              task.setSpecificTime(res.getTimestamp("specific_time") == null ? new Date() : new Date(res.getTimestamp("specific_time").getTime()));
              task.setIntervalType(res.getInt("interval_type"));
              task.setIntervalDays(res.getInt("interval_days"));
              task.setStartDate(res.getTimestamp("start_date") == null ? new Date() : new Date(res.getTimestamp("start_date").getTime()));
              task.setEndDate(res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()));
              task.setCpuTelemetryCap(res.getBoolean("has_cpu_telemetry"));
              task.setNewAddedCount(res.getInt("new_added_count"));
              ret.add(task);
          }
      }
      catch( SQLException sqlException )
      {
          String msg = String.format("Error while trying to getDiscoveyTaskInfo");
          throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
      }
      finally
      {
          ConnectionProvider.close(conn, statement, res);
      }
      return ret;
    }

    public LinkedList<ImportTaskInfo> getImportTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
      // Returns every import task in task_id order, or an empty list when there are none.
      LinkedList<ImportTaskInfo> ret = new LinkedList<ImportTaskInfo>();

      Connection conn = ConnectionProvider.getConnection();
      ResultSet res = null;
      PreparedStatement statement = null;
      try
      {
          String query = "select \"task_id\", \"create_date\", \"file_name\", \"original_file_name\", \"end_date\", \"imported_count\", \"failed_count\", \"elapsed\", \"cancelled\", \"owner\"  , \"note\" , \"has_cpu_telemetry\" from \"T_Import_Task_Info\" order by task_id";

          statement = conn.prepareStatement(query);
          res = statement.executeQuery();

          while( res.next() )
          {
              ImportTaskInfo task = new ImportTaskInfo();
              task.setTaskId(res.getInt("task_id"));
              task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
              task.setSuccessCount(res.getInt("imported_count"));
              task.setFailCount(res.getInt("failed_count"));
              // end_date may be SQL NULL and is passed through as null.
              task.setEnd_date( res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()) );
              task.setFileName( res.getString("file_name") );
              task.setOriginalName( res.getString("original_file_name") );
              task.setElapsed( res.getLong("elapsed"));
              task.setCancelled(res.getBoolean("cancelled"));
              // getObject is checked first because getInt returns 0 for SQL NULL. A missing owner
              // becomes -1, the value addImportTask treats as no owner, so a read-then-insert
              // round trip keeps the row without an owner.
              if (res.getObject("owner") != null)
              {
                  task.setOwnerId(res.getInt("owner"));
              }
              else
              {
                  task.setOwnerId(-1); 	
             }            
             task.setNote(res.getString("note"));
             task.setCpuTelemetryCap(res.getBoolean("has_cpu_telemetry"));

              ret.add(task);
          }
      }
      catch( SQLException sqlException )
      {
          String msg = String.format("Error while trying to getImportTaskInfo");
          throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
      }
      finally
      {
          ConnectionProvider.close(conn, statement, res);
      }
      return ret;
    }

    /**
     * Inserts a new discovery task, then looks up its id and stores it back through setTaskId, so
     * the caller's object carries the new key when this returns.
     */
    public void addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
      Connection conn = ConnectionProvider.getConnection();
      PreparedStatement statement = null;
      // The lock is taken after the connection is obtained and released in the nested finally.
      // That nesting still closes the connection even if unlock throws.
      discovery_task_lock.lock();
      try
      {
          String sql = "insert into \"T_Discovery_Task_Info\"(create_date,protocol,start_ip,end_ip,mask,protocol_info,discovered_count,elapsed, begin_date, note, schedule_type, specific_time, interval_type, interval_days, start_date, end_date, has_cpu_telemetry, new_added_count)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
          statement = conn.prepareStatement(sql);
          int index = 1;
          statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
          statement.setString(index++, task.getProtocolType());
          statement.setString(index++, task.getStartIp());
          statement.setString(index++, task.getEndIp());
          statement.setString(index++, task.getNetMask());

          // Joins the protocol info as name=value pairs separated by ';', the format
          // getDiscoveyTaskInfo splits apart. A name or value that contains ';' or '=' will not
          // split back into the same pair. With an empty protocol info array the string stays
          // null, and null is passed to the encrypter.
          String protoclInfoString = null;
          for (com.intel.console.server.bean.PropertyBean prop : task.getProtocolInfo()) {
            if (protoclInfoString == null ) {
              protoclInfoString = prop.getName() + "=" + prop.getValue();
            } else {
              protoclInfoString = protoclInfoString + ";" + prop.getName()+ "=" + prop.getValue();
            }
          }
          String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
          statement.setString(index++, protocol);
          statement.setInt(index++, task.getDiscoveredCount());
          // getElapsed is cast to int here, while the import-task methods bind their elapsed value
          // with setLong.
          statement.setInt(index++, (int)task.getElapsed());
          statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
          statement.setString(index++, task.getNote());
          statement.setInt(index++, task.getScheduleType());
          // The value from getSpecificTime is bound to the specific_time column, which
          // getDiscoveyTaskInfo reads.
          statement.setTimestamp(index++, new Timestamp(task.getSpecificTime().getTime()));
          statement.setInt(index++, task.getIntervalType());
          statement.setInt(index++, task.getIntervalDays());
          statement.setTimestamp(index++, new Timestamp(task.getStartDate().getTime()));
          // A null end date is bound as SQL NULL; getDiscoveyTaskInfo maps NULL back to null.
          statement.setTimestamp(index++, task.getEndDate() == null ? null : new Timestamp(task.getEndDate().getTime()));
          statement.setBoolean(index++, task.isCpuTelemetryCap());
          statement.setInt(index++, task.getNewAddedCount());
          statement.executeUpdate();
          // The new id is read as the largest task_id in the table, on the same connection. It
          // names this row as long as no other insert lands between the two statements;
          // discovery_task_lock rules that out for other addDiscoveryTask calls on this instance.
          int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
          task.setTaskId(generatedTaskId);
      } catch( SQLException sqlException )
        {
            String msg = String.format("Error while trying to addDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try
            {
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Inserts an import task and writes the new task_id back into task, the same way
     * addDiscoveryTask does.
     */
    public void addImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
      Connection conn = ConnectionProvider.getConnection();
      PreparedStatement statement = null;
      import_task_lock.lock();

      try
      {
          String sql = "";
          // An owner id of -1 means no owner. That branch leaves the owner column out of the
          // insert entirely, and getImportTaskInfo turns a NULL owner back into -1.
          if (task.getOwnerId() == -1)
          {
              sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, note, has_cpu_telemetry)  values (?,?,?,?,?,?,?,?,?);";
          } else {
              sql = "insert into \"T_Import_Task_Info\"(file_name, original_file_name, create_date, imported_count, failed_count, elapsed, cancelled, owner, note, has_cpu_telemetry)  values (?,?,?,?,?,?,?,?,?,?);";
          }
          statement = conn.prepareStatement(sql);

          int index = 1;
          statement.setString(index++, task.getFileName());
          statement.setString(index++, task.getOriginalName());
          statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
          statement.setInt(index++, task.getSuccessCount());
          statement.setInt(index++, task.getFailCount());
          statement.setLong(index++, task.getElapsed());
          statement.setBoolean(index++, task.getCancelled());
          // Binding the owner only in the owned branch keeps the indexes in line with the chosen
          // SQL. With owner -1 there are nine parameters and note lands at 8; otherwise there are
          // ten and note lands at 9.
          if (task.getOwnerId() != -1)
          {
              statement.setInt(index++, task.getOwnerId());
          }
          statement.setString(index++, task.getNote());
          statement.setBoolean(index++, task.isCpuTelemetryCap());

          statement.executeUpdate();
          // Uses the same max-id lookup as addDiscoveryTask, here under import_task_lock.
          int generatedTaskId = getLatestGeneratedId(conn, "T_Import_Task_Info", "task_id");
          task.setTaskId(generatedTaskId);
          statement.close();
      } catch( SQLException sqlException )
        {
            String msg = String.format("Error while trying to add Import Task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try
            {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * Adds one action row for info's entity, under the lock every other T_EPR_Action method also
     * takes.
     */
    public void addEPRActionInfo(EPRActionInfo info) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	String sql = "insert into \"T_EPR_Action\" (\"entity_id\", \"user_action\", \"epr_action\", \"epr_room\")  VALUES (?,?,?,?)";
        	statement = conn.prepareStatement(sql);
        	statement.setInt(1, info.getEntity_id());
        	statement.setInt(2, info.getUser_action());
        	statement.setInt(3, info.getEpr_action());
        	statement.setInt(4, info.getEpr_room());
        	statement.executeUpdate();
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to add ERP action for entity " + info.getEntity_id());
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }

    /**
     * Sets user_action to action for every listed entity in one statement. A null or empty array
     * returns before any connection is taken.
     */
    public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
        if (ids == null || ids.length == 0)
        {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
        	String sql = "update \"T_EPR_Action\" set \"user_action\" = ? where \"entity_id\" in (" + idsPlaceHoldes + ")";
        	statement = conn.prepareStatement(sql);
        	int index = 1;
        	// Parameter 1 is the new action and the entity ids follow from 2. With ids {4, 7} the
        	// SQL ends in in (?,?), and it binds action at 1, 4 at 2 and 7 at 3.
        	statement.setInt(index, action);
        	index++;
        	for (int entityId : ids)
        	{
        		statement.setInt(index, entityId);
        		index++;
        	}
        	statement.executeUpdate();
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to update ERP action");
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }
  
    /**
     * Moves the EPR records of the listed entities to roomId. Null or empty input is a no-op, and
     * binding follows editEPRActionInfo with roomId first.
     */
    public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0)
        {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try
        {
        	String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
        	String sql = "update \"T_EPR_Record\" set \"room_id\" = ? where \"entity_id\" in (" + idsPlaceHoldes + ")";
        	statement = conn.prepareStatement(sql);
        	int index = 1;
        	statement.setInt(index, roomId);
        	index++;
        	for (int entityId : entityIds)
        	{
        		statement.setInt(index, entityId);
        		index++;
        	}
        	statement.executeUpdate();
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to update ERP action");
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
        	try
        	{
        		epr_task_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }

    /**
     * Returns the set of entity ids whose user_action equals type; an empty set means no row
     * matched. type is concatenated into the SQL text rather than bound.
     */
    public HashSet<Integer> getEntitiesByEPRAction(int type) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	String sql = "select \"entity_id\" from \"T_EPR_Action\" where user_action = " + type;
        	statement = conn.prepareStatement(sql);
        	// This ResultSet is not handed to ConnectionProvider.close; JDBC closes a ResultSet
        	// when its statement is closed.
        	ResultSet res = statement.executeQuery();
        	HashSet<Integer> ret = new HashSet<Integer>();
        	while (res.next())
        	{
        		ret.add(res.getInt("entity_id"));
        	}
        	return ret;
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to query ERP action");
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }

    /**
     * Returns the action row for entityId, or null when none exists. If several rows match, only
     * the first is used.
     */
    public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	String sql = "select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = " + entityId;
        	statement = conn.prepareStatement(sql);
        	ResultSet res = statement.executeQuery();
        	if (res.next())
        	{
        		// Columns are read by position in select order: user_action, epr_action, epr_room.
        		EPRActionInfo info = new EPRActionInfo(entityId, res.getInt(1), res.getInt(2), res.getInt(3));
        		return info;
        	}
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to query ERP action");
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
        // Reached only when the query returned no row, since failures throw instead.
        return null;
    }

    /**
     * Writes epr_action and epr_room for action's entity and leaves user_action untouched; a null
     * action is ignored. An entity with no row changes nothing and raises no error.
     */
    public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
        if (action == null)
        {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;      
        String sql = "update \"T_EPR_Action\" set \"epr_action\" = ?, \"epr_room\" = ? where \"entity_id\" = ?";
        epr_action_lock.lock();
        try{          
            statement = conn.prepareStatement(sql);
            statement.setInt(1, action.getEpr_action());
            statement.setInt(2, action.getEpr_room());
            statement.setInt(3, action.getEntity_id());
            statement.executeUpdate();         
        } catch(SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally { 
            try {
            	epr_action_lock.unlock();
            } finally {
            	ConnectionProvider.close(conn, statement, null);
            }
        }       
        
        
    }

    /**
     * Returns all action rows whose epr_room equals roomId, as an array that is empty when none
     * match.
     */
    public  EPRActionInfo[] getRoomLevelEPRActionInfo(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        
        try
        {
        	String sql = "select \"entity_id\", \"user_action\", \"epr_action\" from \"T_EPR_Action\"" + 
    				"where \"epr_room\" =" + roomId;
        	statement = conn.prepareStatement(sql);
        	ResultSet res = statement.executeQuery();
        	ArrayList<EPRActionInfo> results = new ArrayList<EPRActionInfo>();
        	
        	while (res.next())
        	{
        		EPRActionInfo info = new EPRActionInfo();
        		info.setEntity_id(res.getInt(1));
        		info.setUser_action(res.getInt(2));
        		info.setEpr_action(res.getInt(3));
        		// epr_room is not selected. It is filled from roomId, which every returned row
        		// matches because of the WHERE clause.
        		info.setEpr_room(roomId);
        		results.add(info);
        	}
        	return results.toArray(new EPRActionInfo[0]);
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to query ERP action");
        	throw new ConsoleDbException(String. format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }
    
/**
 * Database access for tenant discovery, import, event, and EPR task records,
 * plus low utilization server saving.
 */
    public void editDiscoveryTask(DiscoveryTaskInfo task)
        throws ConsoleDbException, ConsoleInternalException,
        ConsoleSecurityException
    {
        // Rewrites every stored field of the task with task.getTaskId() except note, which only
        // addDiscoveryTask writes. Protocol info is re-encoded and re-encrypted the same way as on
        // insert.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        discovery_task_lock.lock();
        try {
            String sql = "update \"T_Discovery_Task_Info\"set create_date = ?, protocol = ?, " +
                "start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, " +
                "discovered_count = ?, elapsed = ?," +
                "begin_date = ?, schedule_type = ?, specific_time = ?, interval_type = ?, " +
                "interval_days = ?, start_date = ?, end_date = ?, " +
                "has_cpu_telemetry = ?, new_added_count = ? where task_id = " + task.getTaskId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setString(index++, task.getProtocolType());
            statement.setString(index++, task.getStartIp());
            statement.setString(index++, task.getEndIp());
            statement.setString(index++, task.getNetMask());
            String protoclInfoString = null;
            // Uses the same name=value;... encoding as addDiscoveryTask, so getDiscoveyTaskInfo
            // can parse rows written by either method.
            for (PropertyBean prop : task.getProtocolInfo()) {
                if (protoclInfoString == null) {
                    protoclInfoString = prop.getName() + "=" + prop.getValue();
                } else {
                    protoclInfoString =
                        protoclInfoString + ";" + prop.getName() + "=" + prop.getValue();
                }
            }
            String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(
                protoclInfoString);
            statement.setString(index++, protocol);
            statement.setInt(index++, task.getDiscoveredCount());
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
            statement.setInt(index++, task.getScheduleType());
            statement.setTimestamp(index++, new Timestamp(task.getSpecificTime().getTime()));
            statement.setInt(index++, task.getIntervalType());
            statement.setInt(index++, task.getIntervalDays());
            statement.setTimestamp(index++, new Timestamp(task.getStartDate().getTime()));
            statement.setTimestamp(index++, task.getEndDate() == null ? null : new Timestamp(task.getEndDate().getTime()));
            statement.setBoolean(index++, task.isCpuTelemetryCap());
            statement.setInt(index++, task.getNewAddedCount());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editDiscoveryTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Records the final counts and the end date of a task. getEnd_date must be non-null because it
     * is converted without a check.
     */
    public void editImportTask(ImportTaskInfo task)
        throws ConsoleDbException, ConsoleInternalException,
        ConsoleSecurityException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?," +
                "end_date = ? where task_id = " + task.getTaskId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, task.getSuccessCount());
            statement.setInt(index++, task.getFailCount());
            statement.setTimestamp(index++, new Timestamp(task.getEnd_date().getTime()));

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editImportTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Updates counts, elapsed time and the cancelled flag while a task runs. Unlike
     * editImportTask, it leaves end_date unchanged, and it binds the task id as a parameter.
     */
    public void updateImportTask(ImportTaskInfo task)
        throws ConsoleDbException, ConsoleInternalException,
        ConsoleSecurityException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?," +
                "elapsed = ?,cancelled = ? where task_id = ?";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, task.getSuccessCount());
            statement.setInt(index++, task.getFailCount());
            statement.setLong(index++, task.getElapsed());
            statement.setBoolean(index++, task.getCancelled());
            statement.setInt(index++, task.getTaskId());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editImportTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Updates the counts and elapsed time of many import tasks with one reused statement, sent as
     * a single JDBC batch. An empty list sends an empty batch.
     */
    public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks)
        throws ConsoleDbException, ConsoleInternalException,
        ConsoleSecurityException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?," +
                "elapsed = ? where task_id = ?";
            statement = conn.prepareStatement(sql);
            for (GeneralTaskInfo task : tasks) {
                // index restarts at 1 for each task, so every batch entry binds the same four
                // slots.
                int index = 1;
                statement.setInt(index++, task.getSuccessCount());
                statement.setInt(index++, task.getFailCount());
                statement.setLong(index++, task.getElapsed());
                // This is the last slot, so index is not advanced.
                statement.setInt(index, task.getTaskId());

                statement.addBatch();
            }
            // The batch runs without an explicit transaction here.
            statement.executeBatch();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editImportTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the largest value of field in table; callers use it after an insert to learn the key
     * just generated. An aggregate without GROUP BY returns one row, so on an empty table max is
     * NULL and getInt yields 0. The caller's connection is left open.
     */
    public int getLatestGeneratedId(Connection connect, String table, String field)
        throws ConsoleDbException
    {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // Both names are spliced in double quotes, so they must be exact, case-sensitive
            // identifiers.
            String sql = "select max(\"" + field + "\") from \"" + table + "\"";
            statement = connect.prepareStatement(sql);
            result = statement.executeQuery();
            if (result.next()) {
                int generatedId = result.getInt(1);
                return generatedId;
            } else {
                throw new ConsoleDbException("failed to get latest generated value for " + field,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
            }
        } catch (SQLException sqlException) {
            final String msg = String.format("failed to get latest generated value for " + field);
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            // Passing null for the connection closes only this statement and result, because the
            // connection belongs to the caller.
            ConnectionProvider.close(null, statement, result);
        }
    }

    /**
     * Deletes one discovery task by id; an unknown id deletes nothing and raises no error.
     */
    public void deleteDiscoveryTask(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        discovery_task_lock.lock();
        try {
            String sql = "delete from \"T_Discovery_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to deleteDiscoveryTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Deletes one import task by id; an unknown id deletes nothing.
     */
    public void deleteImportTask(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            String sql = "delete from \"T_Import_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to delete import task");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Stores an event under a fresh id from T_Event_id_seq and returns that id. The sequence read,
     * the delete and the insert run in one transaction under event_data_lock. On failure the
     * transaction is rolled back and a ConsoleDbException with ERR_EVENT_SQL_FAIL_ADD_EVENT is
     * thrown.
     */
    public int addEvent(EventData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        event_data_lock.lock();
        try {
            ConnectionProvider.openTransaction(conn);
            // Reserving the id first lets the same value be bound into both statements below and
            // returned to the caller.
            String sql = "SELECT nextval('\"T_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();
            // If the sequence query returns no row, id stays 0 and that value is used.
            if (ret.next()) {
                id = ret.getInt(1);
            }
            ret.close();
            statement.close();

            // Any row already holding this id is removed before the insert, so the insert cannot
            // collide on it. Both statements are sent as one prepared string.
            sql = "delete from \"T_Event\" where id = ?;";
            sql += "INSERT INTO \"T_Event\""
                + "(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", "
                + "\"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\")"
                + " VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            String eventType = data.getEventType();
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            // The id is bound twice: parameter 1 belongs to the delete, and parameter 2 is the
            // insert's id column.
            statement.setInt(fieldIndex++, id);
            statement.setInt(fieldIndex++, id);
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

            statement.executeUpdate();
            // Commits the transaction; the label passed here is the same text clean() uses.
            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException sqlException) {
            try {
                // Undoes the partial transaction. A rollback failure is only logged, so the
                // original SQL error is the one thrown.
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            // The message uses data.getId(), not the id reserved above.
            final String msg = String.format(
                "Error while trying to add a event: id=%1$s, description=%2$s",
                data.getId(),
                data.getDescription());
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, ret);
            }
        }
        return id;
    }

    /**
     * Deletes the events with the given ids in one statement. With null or empty input no SQL
     * runs, though a connection is still taken and the lock is still held.
     */
    public void removeEvent(int[] eventIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        event_data_lock.lock();
        try {
            if (eventIds != null && eventIds.length > 0) {
                String idsPlaceHoldes = getIdsPlaceHolders(eventIds.length);
                String sql = "delete from \"T_Event\" where id in (" + idsPlaceHoldes + ") ";
                statement = conn.prepareStatement(sql);
                int index = 1;
                for (int entityId : eventIds) {
                    statement.setInt(index, entityId);
                    index++;
                }
                statement.executeUpdate();
            }
        } catch (SQLException sqlException) {
            final String msg = "Error while trying to delete event";
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_DELETE_EVENT);
        } finally {
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Adds one EPR record linking an entity to a policy, a start date and a room.
     */
    public void addEPRTaskInfo(EPRInfo record) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
            String sql = "insert into \"T_EPR_Record\" " +
                "(\"entity_id\", \"policy_id\", \"start_date\", \"room_id\") " +
                " VALUES (?,?,?,?)";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, record.getEntityId());
            statement.setInt(2, record.getPolicyId());
            statement.setTimestamp(
                3,
                new Timestamp(record.getStartDate().getTime() / 1000 * 1000));
            statement.setInt(4, record.getRoomId());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Builds the comma-separated placeholder list for an IN clause: length 3 gives ?,?,?, and
     * dropping the last character yields ?,?,?. length must be at least 1; for 0 the delete range
     * starts at -1 and StringBuilder throws StringIndexOutOfBoundsException.
     */
    private String getIdsPlaceHolders(int length) {
        StringBuilder idsPlaceholders = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            idsPlaceholders.append("?,");
        }
        // remove the last ','
        idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());
        return idsPlaceholders.toString();
    }

    /**
     * Deletes the action rows of the listed entities. Null or empty input returns before any
     * connection is taken.
     */
    public void deleteEPRActionInfo(int[] ids) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_EPR_Action\" where \"entity_id\" in (" +
                idsPlaceHoldes + ")";

            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Deletes EPR records either by room (byRoom true, matching room_id) or by entity (matching
     * entity_id). Null or empty ids is a no-op.
     */
    public void deleteEPRTaskInfo(int[] ids, boolean byRoom) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = null;
            if (byRoom) {
                sql = "delete from \"T_EPR_Record\" where \"room_id\" in (" + idsPlaceHoldes + ")";
            } else {
                sql = "delete from \"T_EPR_Record\" where \"entity_id\" in (" + idsPlaceHoldes +
                    ")";
            }

            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to remove EPR records");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns room-level EPR records, meaning the rows whose room_id equals their own entity_id.
     * With ids, the result is limited to those rooms and comes in database order. With null or
     * empty ids, every room-level row is returned, oldest start_date first.
     */
    public EPRInfo[] getRoomLevelEPRTaskInfo(int[] roomIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();
        epr_task_lock.lock();
        try {
            String query = null;
            if (roomIds != null && roomIds.length > 0) {
                String idsPlaceHoldes = getIdsPlaceHolders(roomIds.length);
                query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" +
                    " from \"T_EPR_Record\" where \"room_id\" = \"entity_id\" and \"room_id\" in (" +
                    idsPlaceHoldes + ")";
                statement = conn.prepareStatement(query);
                int index = 1;
                for (int entityId : roomIds) {
                    statement.setInt(index, entityId);
                    index++;
                }

            } else {
                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" +
                        " from \"T_EPR_Record\" where  \"room_id\" = \"entity_id\" " +
                        "order by start_date asc";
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
            final String msg = String.format("Error while trying to get EPR records");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                // Only the statement is passed here; res is closed along with it.
                ConnectionProvider.close(conn, statement, null);
            }
        }
        return ret.toArray(new EPRInfo[0]);
    }

    /**
     * Counterpart of getRoomLevelEPRTaskInfo: it returns the rows whose room_id differs from
     * entity_id. These are filtered by room when getByRoom is true and by entity otherwise; null
     * or empty ids returns all such rows, unordered.
     */
    public EPRInfo[] getEPRTaskInfo(int[] ids, boolean getByRoom) throws ConsoleDbException {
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
                    query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" +
                        " from \"T_EPR_Record\" where \"room_id\" <> \"entity_id\" and \"room_id\" in ("
                        +
                        idsPlaceHoldes + ")";
                } else {
                    query = "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" +
                        " from \"T_EPR_Record\" where \"room_id\" <> \"entity_id\" and \"entity_id\" in ("
                        +
                        idsPlaceHoldes + ")";
                }
                statement = conn.prepareStatement(query);
                int index = 1;
                for (int entityId : ids) {
                    statement.setInt(index, entityId);
                    index++;
                }

            } else {
                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\"" +
                        " from \"T_EPR_Record\" where  \"room_id\" <> \"entity_id\" ";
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
            final String msg = String.format("Error while trying to get EPR records");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
        return ret.toArray(new EPRInfo[0]);
    }

    /**
     * Creates the shared instance the first time the field is found null and returns that same
     * instance afterwards.
     */
    public static TenantDatabaseAccess getInstance() {
        if (instance == null) {
            instance = new TenantDatabaseAccess();
        }

        return instance;
    }

    /**
     * Saves one low-utilization analysis in a single transaction: a new T_Low_Util_Task row plus
     * one detail row per server and per pattern. isSuccess turns true only after both helpers
     * finish, so finalizeOperation receives false when a helper threw.
     */
    public void saveLowUtilServers(ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns)
        throws ConsoleDbException
    {
        Connection conn = null;
        boolean isSuccess = false;
        lowUtilServerLock.lock();
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            // trySaveTask runs first because the id it returns is the task_id written into every
            // server and pattern row.
            trySaveTaskInfo(trySaveTask(conn), conn, servers, patterns);
            isSuccess = true;
        } finally {
            lowUtilServerLock.unlock();
            // conn is null only when getConnection itself threw, and then there is nothing to
            // finalize or close.
            if (conn != null) {
                try {
                    ConnectionProvider.finalizeOperation(
                        conn,
                        isSuccess,
                        "Add low utilization server");
                } finally {
                    ConnectionProvider.close(conn, null, null);
                }
            }
        }
    }

    /**
     * Inserts the task header with the current time and returns its id straight from the RETURNING
     * clause, so no max-id lookup is needed. It runs on the caller's connection and leaves it
     * open.
     */
    private int trySaveTask(Connection conn) throws ConsoleDbException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "insert into \"T_Low_Util_Task\"(timestamp) values (?) returning id;";
            st =
                conn.prepareStatement(
                    sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
            Date now = new Date();
            st.setTimestamp(1, new Timestamp(now.getTime()));
            // executeQuery is used rather than executeUpdate because RETURNING makes the insert
            // produce a result row.
            rs = st.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new ConsoleDbException(
                    "Error while trying to add analyzing task for low utilization servers",
                    null,
                    ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK);
            }
        } catch (SQLException e) {
            final String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK);
        } finally {
            ConnectionProvider.close(null, st, rs);
        }
    }

    /**
     * Batches one T_Low_Util_Task_Info row per server and one T_Pattern_Task_Info row per pattern,
     * all under taskId, on the caller's connection and transaction.
     */
    private void trySaveTaskInfo(int taskId, Connection conn,
            ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns) throws ConsoleDbException {
        String sql = "insert into \"T_Low_Util_Task_Info\"(task_id, entity_id, idle_power, avg_util, dist_util, score, energy_save) values (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            for (LowUtilizationServer server : servers) {
                st.setInt(1, taskId);
                st.setInt(2, server.getEntityId());
                st.setInt(3, server.getEstimatedActiveIdlePower());
                // The double estimates and the score are narrowed to float for these columns.
                st.setFloat(4, (float) server.getEstimatedAverageUtilization());
                st.setFloat(5, (float) server.getEstimatedDistributionUtilization());
                st.setFloat(6, (float) server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }
            int[] res = st.executeBatch();
            st.close();
            // A batch must report one count per queued row, and any other length is treated as a
            // failure. Empty input passes, since 0 equals 0.
            if (res.length != servers.size()) {
                throw new ConsoleDbException("fail to add low util server", null, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK_INFO);
            }
            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for (PowerPattern pattern : patterns) {
                st.setInt(1, taskId);
                st.setInt(2, pattern.getEntityId());
                st.setInt(3, pattern.getPatternInt());
                st.setFloat(4, (float) pattern.getScore());
                st.addBatch();
            }
            res = st.executeBatch();
            st.close();
            if (res.length != patterns.size()) {
                throw new ConsoleDbException("fail to add server pattern", null, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK_INFO);
            }
        } catch (SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, ConsoleErrorCode.ERR_LUS_FAIL_ADD_TASK_INFO);
        } finally {
            ConnectionProvider.close(null, st, null);
        }
    }


    /**
     * Deletes every row in T_Low_Util_Task; this statement does not touch the detail rows in the
     * two info tables.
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
     * Returns the newest analysis, meaning the task with the highest id, together with its servers
     * and patterns; returns null when no task exists. Missing details give empty arrays rather
     * than null.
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
            // With no task rows this returns null, and the finally block still releases the lock
            // and closes everything.
            if (!rs.next()) {
                return null;
            }
            UtilAnalysisResponse res = new UtilAnalysisResponse();
            int taskId = rs.getInt(1);
            res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
            st.close();
            rs.close();

            st = conn.prepareStatement(sqlInfo);
            st.setInt(1, taskId);
            rs = st.executeQuery();
            // next() has already moved to the first row, so a do-while reads that row before
            // advancing. No rows leaves an empty array.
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
            if (rs.next()) {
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
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, st, rs);
        }
    }

    /**
     * Get snmp trap recievers from tenant database.
     *
     * @return hash map for owner id to reciever list
     * @throws ConsoleDbException
     */
    public HashMap<Integer, LinkedList<SnmpTrapRecieverData>> getSnmpTrapRecievers() throws ConsoleDbException {
        // Groups every trap receiver by owner id. Rows come ordered by owner_id, then reciever_id,
        // so each owner's list is in ascending receiver id order; owners with no receivers are
        // absent from the map.
        HashMap<Integer, LinkedList<SnmpTrapRecieverData>> ownerIdReceiversMap =
                new HashMap<Integer, LinkedList<SnmpTrapRecieverData>>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query =
                    "select \"reciever_id\", \"owner_id\", \"destination\", \"port\", \"community\"" +
                    "from \"T_Tenant_Snmp_Trap_Reciever\" order by owner_id, reciever_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                SnmpTrapRecieverData data = new SnmpTrapRecieverData();

                data.setId(res.getInt("reciever_id"));
                data.setOwnerId(res.getInt("owner_id"));
                data.setDestination(res.getString("destination"));
                data.setPort(res.getInt("port"));
                data.setCommunity(res.getString("community"));

                // put in hash map
                LinkedList<SnmpTrapRecieverData> destination = ownerIdReceiversMap.get(data.getOwnerId());
                // The first receiver seen for an owner creates that owner's list.
                if (destination == null) {
                    destination = new LinkedList<SnmpTrapRecieverData>();
                    ownerIdReceiversMap.put(data.getOwnerId(), destination);
                }
                destination.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getSnmpTrapRecievers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ownerIdReceiversMap;
    }

    /**
     * Add snmp trap reciever setting to tenant database.
     *
     * @throws ConsoleDbException
     */
    public void addSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        // Inserts a receiver and writes its id back through setId. The id is max(reciever_id),
        // read on the same connection right after the insert.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // add reciever
            String sql = "insert into \"T_Tenant_Snmp_Trap_Reciever\"" +
                    "(owner_id,destination,port,community) " +
                    " values (?,?,?,?);";
            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setInt(index++, data.getOwnerId());
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());
            statement.executeUpdate();

            int generatedTaskId = getLatestGeneratedId(conn, "T_Tenant_Snmp_Trap_Reciever", "reciever_id");
            data.setId(generatedTaskId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Edit snmp trap reciever setting in tenant database.
     *
     * @throws ConsoleDbException
     */
    public void editSnmpTrapReciever(SnmpTrapRecieverData data) throws ConsoleDbException {
        // Updates destination, port and community of the receiver with data.getId(). The owner is
        // not changed, and an unknown id updates nothing.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql =
                "update \"T_Tenant_Snmp_Trap_Reciever\"" +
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }


    /**
     * Delete snmp trap reciever setting from tenant database.
     *
     * @throws ConsoleDbException
     */
    public void deleteSnmpTrapReciever(int recieverId) throws ConsoleDbException {
        // Deletes one trap receiver by id; an unknown id deletes nothing.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "delete from \"T_Tenant_Snmp_Trap_Reciever\" where reciever_id = ?";
            statement = conn.prepareStatement(sql);

            statement.setInt(1, recieverId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Get predefined event settings from local database.
     *
     * @throws ConsoleDbException
     */
    public LinkedList<PredefinedEventSettingData> getPredefinedEventSettings()
            throws ConsoleDbException {
        // Returns every predefined event setting with its text fields trimmed. event_type,
        // category and severity must be non-null because trim is called directly on them.
        LinkedList<PredefinedEventSettingData> ret = new LinkedList<PredefinedEventSettingData>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query =
                    "select \"event_type\", \"category\", \"severity\", \"register\" " +
                    "from \"T_Predefined_Event_Settings\"";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                PredefinedEventSettingData data = new PredefinedEventSettingData();

                data.setEventType(res.getString("event_type").trim());
                data.setCategory(res.getString("category").trim());
                data.setSeverity(res.getString("severity").trim());
                data.setRegister(res.getBoolean("register"));
                // Set last because EventParser derives the flag from the bean, which by this point
                // holds type, category, severity and register.
                data.setSupportEmail(EventParser.supportEmailForPredefinedEvent(data));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getPredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * Save predefined event settings to local database.
     *
     * @throws ConsoleDbException
     */
    public void savePredefinedEventSettings(LinkedList<PredefinedEventSettingData> settings)
            throws ConsoleDbException {
        // Stores only the register flag of each given setting, matched by event_type, as one batch
        // inside a transaction. A setting with an unknown event_type updates nothing.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean transaction_result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Predefined_Event_Settings\" set \"register\" = ? where \"event_type\" = ?";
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            // Runs on success and on failure. transaction_result tells finalizeOperation whether
            // the batch completed, and the close follows either way.
            ConnectionProvider.finalizeOperation(conn, transaction_result,
                    "save Predefined Event Settings");
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Get eamil reciever list from tenant database.
     *
     * @return hash map for owner id to reciever list
     * @throws ConsoleDbException
     */
    public HashMap<Integer, LinkedList<EmailReceiverData>> getEmailReceivers() throws ConsoleDbException,
            ConsoleInternalException, ConsoleSecurityException {
        // Groups every email receiver by owner id, decrypting each stored password; each owner's
        // list follows receiver_id order.
        HashMap<Integer, LinkedList<EmailReceiverData>> ownerIdReceiversMap =
                new HashMap<Integer, LinkedList<EmailReceiverData>>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String query =
                    "select \"receiver_id\", \"owner_id\", \"smtp\", \"port\", \"connection\"," +
                    "\"account\", \"password\", \"sender\", \"receiver\", \"customeventonly\", \"email_event\"" +
                    " from \"T_Tenant_Email_Receiver\" order by owner_id, receiver_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                EmailReceiverData data = new EmailReceiverData();

                data.setId(res.getInt("receiver_id"));
                data.setOwnerId(res.getInt("owner_id"));
                data.setSmtp(res.getString("smtp"));
                data.setPort(res.getInt("port"));
                data.setConnection(res.getString("connection"));
                data.setAccount(res.getString("account"));
                // The stored password is decrypted, so the returned beans carry the plain
                // password.
                String password = SecurityHandler.getInstance().getDatabasePasswordDecrypter()
                        .decrypt(res.getString("password"));
                data.setPassword(password);
                data.setSender(res.getString("sender"));
                data.setEventReceiver(res.getString("receiver"));
                data.setCustomEventOnly(res.getBoolean("customeventonly"));
                data.setEmailEvent(res.getBoolean("email_event"));

                // put in hash map
                LinkedList<EmailReceiverData> destination = ownerIdReceiversMap.get(data.getOwnerId());
                if (destination == null) {
                    destination = new LinkedList<EmailReceiverData>();
                    ownerIdReceiversMap.put(data.getOwnerId(), destination);
                }
                destination.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getEmailReceivers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ownerIdReceiversMap;
    }

    /**
     * Add email receiver setting to tenant database.
     *
     * @throws ConsoleDbException
     */
    public void addEmailReceiver(EmailReceiverData data) throws ConsoleDbException,
            ConsoleInternalException, ConsoleSecurityException {
        // Inserts an email receiver with its password encrypted, then writes the new id back from
        // max(receiver_id).
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql =
                    "insert into \"T_Tenant_Email_Receiver\"" +
                    "(owner_id,smtp,port,connection,account,password,sender,receiver,customeventonly," +
                    "email_event) " +
                    " values (?,?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setInt(index++, data.getOwnerId());
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter()
                    .encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getEventReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());
            statement.setBoolean(index++, data.isEmailEvent());
            statement.executeUpdate();

            int generatedId = getLatestGeneratedId(conn, "T_Tenant_Email_Receiver", "receiver_id");
            data.setId(generatedId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Edit email receiver setting in tenant database.
     *
     * @throws ConsoleDbException
     */
    public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException,
            ConsoleInternalException, ConsoleSecurityException {
        // Overwrites every field except owner for the receiver with data.getId(). The password is
        // always re-encrypted from data.getPassword(), so whatever that returns replaces the
        // stored password.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql =
                    "update \"T_Tenant_Email_Receiver\"" +
                    "set smtp = ?, port = ?, connection = ?, account = ?, password = ?," +
                    "sender = ?, receiver = ?, customeventonly = ?, email_event = ? " +
                    "where receiver_id = "+ data.getId();

            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setString(index++, data.getSmtp());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getConnection());
            statement.setString(index++, data.getAccount());
            String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter()
                    .encrypt(data.getPassword());
            statement.setString(index++, password);
            statement.setString(index++, data.getSender());
            statement.setString(index++, data.getEventReceiver());
            statement.setBoolean(index++, data.isCustomEventOnly());
            statement.setBoolean(index++, data.isEmailEvent());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to editEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }


    /**
     * Delete email receiver setting from tenant database.
     *
     * @throws ConsoleDbException
     */
    public void deleteEmailReceiver(int ReceiverId) throws ConsoleDbException {
        // Deletes one email receiver by id.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "delete from \"T_Tenant_Email_Receiver\" where receiver_id = ?";
            statement = conn.prepareStatement(sql);

            statement.setInt(1, ReceiverId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteEmailReceiver");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }


    /**
     * Returns true only when the global (user 0) display_fahrenheit value equals 1, ignoring case.
     * A missing setting makes getConfiguration return null; equalsIgnoreCase on null then throws
     * inside the try, so the method logs a warning and returns false.
     */
    public boolean getDisplayFahrenheitConfiguration() {
        try {
            return getInstance().getConfiguration(0, "display_fahrenheit").
                equalsIgnoreCase("1");
        } catch (Exception ex) {
            AppLogger.warn("Error: " + ex.getMessage() + " while trying to get "
                + "display_fahrenheit" + " configuration");
            return false;
        }
    }

    /**
     * Parses the global electricity_rate as a double; for example, 0.12 gives 0.12. A missing
     * value, where parseDouble(null) throws, or a non-numeric one yields null.
     */
    public Double getElectricityRateConfiguration() {
        try {
            return Double.parseDouble(
                getInstance().getConfiguration(0, "electricity_rate"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the global electricity_rate_currency as stored. A missing setting gives null from
     * getConfiguration; only a thrown exception maps to an empty string.
     */
    public String getElectricityRateCurrencyConfiguration() {
        try {
            return getInstance().getConfiguration(0, "electricity_rate_currency");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Parses the global enable_snmp_alerts as an int. A missing value, where
     * Integer.parseInt(null) throws NumberFormatException, or a non-numeric one gives 0.
     */
    public int getReceiveSnmpAlertConfiguration() {
        try {
            return Integer.parseInt(
                getInstance().getConfiguration(0, "enable_snmp_alerts"));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reads dashboard_entity from userId's own configuration; a missing or non-numeric value logs
     * a warning and gives -1.
     */
    public int getDashboardEntityConfiguration(int userId) {
        try {
            return Integer.parseInt(getInstance().getConfiguration(userId,
                "dashboard_entity"));
        } catch (Exception ex) {
            AppLogger.warn("Error: " + ex.getMessage() + " while trying to get "
                + "dashboard_entity" + " configuration");
            return -1;
        }
    }

    /**
     * Stores entity as decimal text, so 42 becomes "42", through the single-value setConfiguration
     * upsert.
     */
    public void setDashboardEntityConfiguration(int userId, int entity)
        throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        getInstance().setConfiguration(userId, "dashboard_entity", "" + entity);
    }

    /**
     * acknowledge to ignore the component fault warning for entity of the component
     *
     * @return true if acknowledge the component fault flag successfully
     */
    public boolean ackComponentFault(int entityId, String componentName) {
        // Stores the global key ACFS:<entityId>:<componentName> with the value 1; entity 12 and
        // component FAN1 give ACFS:12:FAN1. A null component or an entityId of 0 or below writes
        // nothing and still returns true; false comes only from a failed write.
        if ((componentName != null) && (entityId > 0)) {
            String confname = "ACFS:" + entityId
                    + ":" + componentName;
            try {
                getInstance().setConfiguration(0, confname, "1");
            } catch (Exception e) {
                AppLogger.error("fail to set ackComponentFault " + entityId + "," + componentName
                        + "," + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * check if the component fault has been ignored for the entity
     *
     * @return true if the component fault has been ignored, else false
     */
    public boolean ifComponentFaultAcked(int entityId, String compName) {
        // Reads the key that ackComponentFault writes. It returns true only for a value of 1,
        // ignoring case, and false when the key is missing or on any error. A null compName is
        // concatenated as the text null.
        try {
            String confname = "ACFS:" + entityId
                    + ":" + compName;
            String conf = getInstance().getConfiguration(0, confname);
            if (conf == null) {
                return false;
            } else if (!conf.equalsIgnoreCase("1")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            AppLogger.error("fail to check acknowledge conf "
                    + entityId + "," + compName + "," + e.getMessage());
            return false;
        }
    }

    /**
     * Get configuration without returning passwords.
     *
     * @throws ConsoleDbException
     */
    public String getConfiguration(int userId, String configName)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // Passes isReturnPwd as false, so names in encryptedConfigurations come back as an empty
        // string instead of their value; a missing name gives null.
        return getConfigurationEx2(userId, configName, false);
    }


    //Configuration related methods

    public String getConfigurationEx2(int userId, String configName, boolean isReturnPwd)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // Returns the value of configName, or null when no row exists. userId 0 selects the global
        // T_Configuration table; any other value selects T_User_Configuration filtered by that
        // user id.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            // userId is an int concatenated into the filter, while the name itself is bound as a
            // parameter.
            String userFilter = userId == 0 ? "" : " and \"user_id\"=" + userId;

            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?" + userFilter + ";";

            statement = conn.prepareStatement(query);
            statement.setString(1, configName);

            res = statement.executeQuery();

            if (!res.next()) {
                return null;
            }

            // Only the first matching row is read.
            String valueString = res.getString(2);

            // Encrypted values are decrypted only when isReturnPwd is true; otherwise the caller
            // gets an empty string instead.
            if (encryptedConfigurations.contains(configName)) {
                if (isReturnPwd) {
                    valueString = SecurityHandler.getInstance().getDatabasePasswordDecrypter()
                        .decrypt(valueString);
                }
                else {
                    valueString = "";
                }
            }

            return valueString;

        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a Configuration: name=%1$s", configName);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        return getConfigurationEx2(userId, configName, false);
    }

    /**
     * Looks up several names in one query and returns one bean per requested name, in request
     * order. Each bean holds the value from the database, or null when the name is absent.
     * Decryption works as in the single-name overload.
     */
    public PropertyBean[] getConfigurationEx2(int userId, PropertyBean[] configName, boolean isReturnPwd)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        // Prefilling with null values means a name with no row keeps a null value: requesting [a,
        // b] when only b exists returns a=null and b with its value.
        PropertyBean[] ret = new PropertyBean[configName.length];
        for (int i = 0; i < configName.length; i++) {
            ret[i] = new PropertyBean(configName[i].getName(), null);
        }

        try {
            // Builds one placeholder per name, so three names give (?,?,?).
            String nameSlot = "(";
            for (int i = 0; i < configName.length; i++) {
                if (i > 0) {
                    nameSlot = nameSlot + ",";
                }
                nameSlot += ("?");
            }
            nameSlot += (")");

            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            String userFilter = userId == 0 ? "" : " and \"user_id\"=" + userId;

            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\" in " + nameSlot
                + userFilter;
            statement = conn.prepareStatement(query);
            for (int i = 0; i < configName.length; i++) {
                statement.setString(i + 1, configName[i].getName());
            }

            res = statement.executeQuery();

            while (res.next()) {
                String name = res.getString("name");
                String value = res.getString("value");

                for (int i = 0; i < configName.length; i++) {
                    // Rows are matched back to the request by name. break stops at the first
                    // match, so a name requested twice only fills its first slot.
                    if (name.equals(ret[i].getName())) {
                        if (encryptedConfigurations.contains(name)) {
                            if (isReturnPwd) {
                                value = SecurityHandler.getInstance()
                                    .getDatabasePasswordDecrypter().decrypt(value);
                            }
                            else {
                                value = "";
                            }
                        }
                        ret[i].setValue(value);
                        break;
                    }
                }
            }
        }
        catch (SQLException sqlException) {
            String msg = "Error while trying to get a Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    //update or insert a configuration in DB and return update_count
    public int setConfiguration(int userId, String configName, String value)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // Inserts or updates one configuration value and returns the count from executeUpdate. It
        // reads first to choose between INSERT and UPDATE; configure_lock covers both steps, so
        // two calls through this instance cannot both see no row and both insert.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        configure_lock.lock();

        try {
            // getConfiguration uses its own connection. For an encrypted name that exists it
            // returns an empty string, not null, so the UPDATE branch is still chosen.
            String existingConf = getConfiguration(userId, configName);

            String sql;
            if (userId == 0) {
                if (existingConf == null) {
                    sql = "INSERT INTO \"T_Configuration\" (value,name,modification_date)  "
                        + "VALUES (?,?,?);";
                }
                else {
                    sql = "UPDATE \"T_Configuration\" SET \"value\"=?, \"modification_date\"=?  "
                        + "WHERE \"name\"=?;";
                }
            }
            else {
                if (existingConf == null) {
                    // userId is concatenated into the VALUES list, so this insert also has three
                    // parameters, like the global branch.
                    sql = "INSERT INTO \"T_User_Configuration\" (user_id,value,name,modification_date)  "
                        + "VALUES (" + userId + ",?,?,?);";
                }
                else {
                    sql = "UPDATE \"T_User_Configuration\" SET \"value\"=?,\"modification_date\"=?  "
                        + "WHERE \"name\"=? and \"user_id\"=" + userId + ";";
                }
            }

            //check if the configuration has been general configurations which are saved in encryption
            if (encryptedConfigurations.contains(configName)) {
                value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
            }

            statement = conn.prepareStatement(sql);
            statement.setString(1, value);
            // Parameter order differs by branch. The INSERT lists value, name, modification_date,
            // so name is 2 and the timestamp is 3. The UPDATE sets value and modification_date
            // before WHERE name, so the timestamp is 2 and name is 3.
            statement.setString(existingConf == null ? 2 : 3, configName);
            statement.setTimestamp(existingConf == null ? 3 : 2, new Timestamp(new java.util.Date().getTime()));

            int res = statement.executeUpdate();
            return res;

        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, value=%2$s",
                configName, value);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            configure_lock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    //replace some configurations in DB (delete, then insert) in one transaction
    public void setConfiguration(int userId, PropertyBean[] datas)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // Replaces the given settings in one transaction: it deletes every listed name, then
        // inserts each name and value with the current time. Names not listed are untouched, and
        // encrypted names are encrypted before the insert.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql;

            // One placeholder per entry, built as in the multi-name getter; the deleted names and
            // the inserted rows both come from datas.
            String nameSlot = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    nameSlot = nameSlot + ",";
                }
                nameSlot += ("?");
            }
            nameSlot += (")");
            if (userId == 0) {
                sql = "delete from \"T_Configuration\" where name in " + nameSlot;
            }
            else {
                sql = "delete from \"T_User_Configuration\" where name in " + nameSlot + " and user_id=" + userId;
            }

            statement = conn.prepareStatement(sql);

            for (int i = 0; i < datas.length; i++) {
                statement.setString(i + 1, datas[i].getName());
            }

            // Deleting first means the insert batch does not meet rows that already hold these
            // names for this user.
            statement.executeUpdate();

            statement.close();

            if (userId == 0) {
                sql = "insert into \"T_Configuration\"(\"name\",\"value\",\"modification_date\") values (?,?,?)";
            }
            else {
                sql = "insert into \"T_User_Configuration\"(\"user_id\",\"name\",\"value\",\"modification_date\") "
                    + "values (" + userId + ",?,?,?)";
            }

            statement = conn.prepareStatement(sql);

            for (PropertyBean data : datas) {
                int index = 1;
                String name = data.getName();
                String value = data.getValue();

                if (encryptedConfigurations.contains(name)) {
                    value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
                }

                statement.setString(index++, name);
                statement.setString(index++, value);
                // Each row gets its own timestamp, taken while the batch is built.
                statement.setTimestamp(index++, new Timestamp(new java.util.Date().getTime()));
                statement.addBatch();
            }

            statement.executeBatch();
            result = true;

        }
        catch (SQLException sqlException) {
            String msg = "Error while trying to update Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try {
                // result is true only after both the delete and the insert batch ran, and
                // finalizeOperation receives it.
                ConnectionProvider.finalizeOperation(conn, result, "save configurations");
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * Deletes the named settings in a transaction. userId 0 targets the global table, -1 removes
     * the names for every user in T_User_Configuration, and any other value removes them only for
     * that user.
     */
    public void removeConfigurations(int userId, PropertyBean[] datas)
        throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        configure_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);

            String nameSlot = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    nameSlot = nameSlot + ",";
                }
                nameSlot += ("?");
            }
            nameSlot += (")");

            String sql;
            if (userId == 0) {
                sql = "delete from \"T_Configuration\" where name in " + nameSlot;
            }
            else if (userId == -1) {
                sql = "delete from \"T_User_Configuration\" where name in " + nameSlot;
            }
            else {
                sql = "delete from \"T_User_Configuration\" where name in " + nameSlot + " and user_id=" + userId;
            }

            statement = conn.prepareStatement(sql);
            for (int i = 0; i < datas.length; i++) {
                statement.setString(i + 1, datas[i].getName());
            }

            statement.executeUpdate();

            result = true;

        }
        catch (SQLException sqlException) {
            String msg = "Error while trying to remove Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            configure_lock.unlock();
            try {
                ConnectionProvider.finalizeOperation(conn, result, "remove configurations");
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Inserts a power-control task and writes its generated task_id back. Schedule type 2 uses the
     * longer insert with start_time, a day bitmask and start and end dates; other types store only
     * the common columns.
     */
    public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {

            String sql;
            if (task.getSchedule_type() == 2) {
                sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, "
                        + "task_type, option, progress, schedule_type, \"hasResult\", start_time, days, "
                        + "start_date, end_date)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
            else {
                sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, "
                        + "task_type, option, progress, schedule_type, \"hasResult\")  VALUES (?,?,?,?,?,?,?,?,?)";
            }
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
            // hasResult is bound false for every new task; updatePowerControlTaskProgress sets it
            // to true when progress reaches 100.
            statement.setBoolean(index++, false);
            if (task.getSchedule_type() == 2) {
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                int daysBit = 0;
                if ((days != null) && (days.length > 0)) {
                    for (int day : days) {
                        // Each day number sets bit 1 << day, so days {1, 3, 5} give 2 + 8 + 32 =
                        // 42. The readers decode only bits 1 to 7, so day numbers outside 1..7 are
                        // stored but not read back.
                        daysBit |= (1 << day);
                    }
                }
                statement.setInt(index++, daysBit);
                // A null start or end date is stored as SQL NULL, and the readers set these fields
                // only when the column is non-null.
                statement.setTimestamp(index++, task.getStart_date() != null
                    ? new Timestamp(task.getStart_date().getTime()) : null);
                statement.setTimestamp(index++, task.getEnd_date() != null
                    ? new Timestamp(task.getEnd_date().getTime()) : null);
            }
            statement.executeUpdate();

            //Get generated task_id
            int generatedTaskId = getLatestGeneratedId(conn, "T_Power_Control_Task", "task_id");
            task.setTask_id(generatedTaskId);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try {
                power_control_task_lock.unlock();
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Stores the result for one entity under taskId; each call adds one row.
     */
    public void addPowerControlTaskInfo(int taskId, PowerControlTaskInfo task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {

            String sql;
            sql = "insert into \"T_Power_Control_Task_Info\" (task_id, entity_id, ip_addr, result)  "
                    + "VALUES (?,?,?,?)";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, taskId);
            statement.setInt(index++, task.getEntity_id());
            statement.setString(index++, task.getIp());
            statement.setInt(index++, task.getResult());
            statement.executeUpdate();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try {
                power_control_task_lock.unlock();
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns every task of groupId with all its columns and decodes the schedule of type 2 tasks.
     * groupId is spliced into the SQL.
     */
    public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            String sql = "select * from \"T_Power_Control_Task\" where group_id =" + groupId;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setProgress(res.getInt("progress"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                if (task.getSchedule_type() == 2) {
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    // A zero bitmask leaves days unset. The start and end dates are read inside
                    // this block, so they are also left unset then.
                    if (daysBit != 0) {
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        // Tests bits 1 to 7, so bitmask 42 yields days 1, 3 and 5; bit 0 is never
                        // read.
                        for (int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare) {
                                try {
                                    daysList.add(i);
                                }
                                catch (Exception ex) {
                                }
                            }
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i : daysList) {
                            days[index++] = i;
                        }
                        task.setDays(days);
                        if (res.getTimestamp("start_date") != null) {
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        }
                        if (res.getTimestamp("end_date") != null) {
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                        }
                    }
                }
                // group_id comes from the argument, which every row matches because of the WHERE
                // clause.
                task.setGroup_id(groupId);
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            try {
                power_control_task_lock.unlock();
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns only the id and name of the task, or null when no row matches.
     */
    public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            String sql = "select task_id, task_name from \"T_Power_Control_Task\"" 
                    + "where task_id =" + task_id;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();
            PowerControlTask task = null;
            while (res.next()) {
                task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
            }
            return task;
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            try {
                power_control_task_lock.unlock();
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns tasks still in progress (progress below 100) plus every type 2 task whatever its
     * progress. task_name, progress and create_date are not read, so those fields keep their
     * defaults.
     */
    public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, "
                    + "start_time, days, start_date, end_date, \"hasResult\""
                    + "from \"T_Power_Control_Task\" "
                    + "where progress < 100 "
                    + "or schedule_type = 2";
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setGroup_id(res.getInt("group_id"));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                if (task.getSchedule_type() == 2) {
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if (daysBit != 0) {
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        for (int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare) {
                                try {
                                    daysList.add(i);
                                }
                                catch (Exception ex) {
                                }
                            }
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i : daysList) {
                            days[index++] = i;
                        }
                        task.setDays(days);
                        if (res.getTimestamp("start_date") != null) {
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        }
                        if (res.getTimestamp("end_date") != null) {
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                        }
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            try {
                power_control_task_lock.unlock();
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            // The filter matches getActivePowerControlTasks, with progress below 100 or schedule
            // type 2, narrowed to the tasks of group_id.
            String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, "
                    + "start_time, days, start_date, end_date, \"hasResult\""
                    + "from \"T_Power_Control_Task\" "
                    + "where (progress < 100 "
                    + "or schedule_type = 2) and group_id = ?";
            statement = conn.prepareStatement(sql);
            // group_id is bound as a parameter here, whereas getPowerControlTaskwithDetails
            // splices it into the SQL.
            statement.setInt(1, group_id);
            ResultSet res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setGroup_id(res.getInt("group_id"));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                // Schedule decoding is the same as in getActivePowerControlTasks.
                if (task.getSchedule_type() == 2) {
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if (daysBit != 0) {
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        for (int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare) {
                                try {
                                    daysList.add(i);
                                }
                                catch (Exception ex) {
                                }
                            }
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i : daysList) {
                            days[index++] = i;
                        }
                        task.setDays(days);
                        if (res.getTimestamp("start_date") != null) {
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        }
                        if (res.getTimestamp("end_date") != null) {
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                        }
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally {
            try {
                power_control_task_lock.unlock();
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    //power_control

    public PowerControlTaskInfo[] getPowerControlTaskInfo(int task_id) throws ConsoleDbException {
        // Returns the per-entity result rows for task_id; an unknown id gives an empty array.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id, ip_addr, result from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + task_id;

            statement = conn.prepareStatement(sql);

            ResultSet res = statement.executeQuery();

            ArrayList<PowerControlTaskInfo> results = new ArrayList<PowerControlTaskInfo>();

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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    public LinkedList<Integer> getFinishedPowerControlTaskInfo(int task_id) throws ConsoleDbException {
        // Returns the entity id of every result row stored for task_id, in database order.
        // Entities without a row are not included.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + task_id;

            statement = conn.prepareStatement(sql);

            ResultSet res = statement.executeQuery();

            LinkedList<Integer> results = new LinkedList<Integer>();

            while (res.next()) {
                results.add(res.getInt("entity_id"));
            }

            return results;

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }



    public void removePowerControlTask (int task_id) throws ConsoleDbException {
        // Deletes the task header only. Its T_Power_Control_Task_Info rows are removed by
        // removePowerControlTaskInfo, not by this statement.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "delete from \"T_Power_Control_Task\" where task_id = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1,task_id);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removePowerControlTaskInfo (int task_id) throws ConsoleDbException {
        // Deletes every result row of task_id.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "delete from \"T_Power_Control_Task_Info\" where task_id = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1,task_id);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task result");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    public void removePowerControlTaskByGroup(int[] groups) throws ConsoleDbException {

        // Null or empty groups returns before any connection or lock is taken.
        if ((groups == null) || (groups.length == 0))
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(groups.length);
            // Deletes every task header in the listed groups; this statement does not touch result
            // rows in T_Power_Control_Task_Info.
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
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
            // Progress of exactly 100 also sets hasResult to true. Any other value, including one
            // above 100, writes only progress.
            if (progress == 100) {
                sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ?, \"hasResult\" = true where task_id = ?";
            } else {
                sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ? where task_id = ?";
            }

            statement = conn.prepareStatement(sql);

            statement.setInt(1, progress);
            statement.setInt(2, task_id);
            statement.executeUpdate();
            statement.close();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * With isEdit true, rewrites the name, schedule and dates and resets progress to 0. With
     * isEdit false, writes only progress, hasResult and scheduled_date. Group and task type are
     * never changed here.
     */
    public void updatePowerControlTask(PowerControlTask task, boolean isEdit) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {

            if (isEdit) {
                String sql = "update \"T_Power_Control_Task\"" +
                        "set task_name = ?,  scheduled_date= ?, progress = 0, option = ?, schedule_type = ?, start_time=?, days = ?, start_date = ?, end_date = ? where task_id = ?";

                statement = conn.prepareStatement(sql);

                int index = 1;
                statement.setString(index++, task.getTask_name());
                statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(index++, task.getOption());
                statement.setInt(index++, task.getSchedule_type());
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                // Uses the same day bitmask as addPowerControlTask, so days {2, 4} give 4 + 16 =
                // 20. An empty or null days array stores 0, which the readers treat as no days.
                int daysBit = 0;
                if (days != null && days.length > 0) {
                    for (int day : days) {
                        // one bit per day index
                        daysBit = daysBit | (0x01 << day);
                    }
                }
                statement.setInt(index++, daysBit);
                statement.setTimestamp(index++, (task.getStart_date() != null) ? new Timestamp(task.getStart_date().getTime()) : null);
                statement.setTimestamp(index++, (task.getEnd_date() != null) ? new Timestamp(task.getEnd_date().getTime()) : null);

                statement.setInt(index++, task.getTask_id());

            } else {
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Stores or replaces a room's background image and its coordinate bounds, returning the row
     * count of the write. It counts the existing rows for roomId, then runs an UPDATE when there
     * is at least one and an INSERT otherwise.
     */
    public int setRoomBackground(int roomId, InputStream file, String file_name, long len, double min_x, double min_y, double max_x, double max_y) throws ConsoleDbException, IOException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String sql = "SELECT " +
                    "count(*) as cnt " +
                    "FROM \"T_Room_Background\" " +
                    "WHERE \"room_id\"= " + roomId;

            statement = conn.prepareStatement(sql);

            res = statement.executeQuery();

            if (res.next()) {
                int index = 1;
                // The update and the insert order their parameters differently: the update binds
                // file first and room last, while the insert binds room, then file_name, then
                // file.
                if (res.getInt(1) > 0) {
                    statement.close();
                    sql = "UPDATE \"T_Room_Background\" SET " +
                            "\"file\"=?, " +
                            "\"file_name\"=?, " +
                            "\"min_x\"=?, " +
                            "\"min_y\"=?, " +
                            "\"max_x\"=?, " +
                            "\"max_y\"=? " +
                            "WHERE \"room_id\"=?;";
                    statement = conn.prepareStatement(sql);

                    // len is narrowed to int because this setBinaryStream overload takes an int
                    // length.
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setString(index++, file_name);
                    statement.setDouble(index++, min_x);
                    statement.setDouble(index++, min_y);
                    statement.setDouble(index++, max_x);
                    statement.setDouble(index++, max_y);
                    statement.setInt(index++, roomId);
                } else {
                    statement.close();
                    sql = "INSERT INTO \"T_Room_Background\" " +
                            "(\"room_id\",\"file_name\",\"file\",\"min_x\", \"min_y\", \"max_x\", \"max_y\") " +
                            " VALUES (?,?,?,?,?,?,?);";
                    statement = conn.prepareStatement(sql);

                    statement.setInt(index++, roomId);
                    statement.setString(index++, file_name);
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setDouble(index++, min_x);
                    statement.setDouble(index++, min_y);
                    statement.setDouble(index++, max_x);
                    statement.setDouble(index++, max_y);
                }
            }
            // statement is the UPDATE or INSERT prepared above. COUNT(*) without GROUP BY returns
            // one row, so one of the two branches has run.
            return statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, roomId=%2$s", file_name, roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns a position for every requested rack: stored rows first, then defaults for racks with
     * no row. An empty array returns an empty result without querying.
     */
    public RoomPositionData getRoomRackPosition(int[] rackIds) throws ConsoleDbException, IOException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        RoomPositionData ret = new RoomPositionData();
        LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
        try {
            if (0 == rackIds.length) {
                ret.setRacks(new RackPositionData[0]);
                return ret;
            }
            String rackIdString = "(";
            for (int i = 0; i < rackIds.length; i++) {
                if (0 != i) {
                    rackIdString += ",";
                }
                // Ids are written as quoted literals, so {3, 8} becomes ('3','8').
                rackIdString += "'" + rackIds[i] + "'";
            }
            rackIdString += ")";

            String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" WHERE \"rack_id\" in " + rackIdString;

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                RackPositionData data = new RackPositionData();
                data.setId(res.getInt("rack_id"));
                data.setX(res.getDouble("x"));
                data.setY(res.getDouble("y"));
                data.setDir(res.getInt("dir"));
                positionList.add(data);
            }
            res.close();
            //add default positions for racks that have none stored
            for (int id : rackIds) {
                // A linear scan runs for each requested id, so the cost grows with the number of
                // requested ids times the number of stored rows found.
                boolean found = false;
                for (RackPositionData data : positionList) {
                    if (data.getId() == id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // A rack without a stored row gets x and y of -1.0, an empty string for the
                    // second constructor argument, and dir 1.
                    positionList.add(new RackPositionData(id, "", -1.0, -1.0, 1));
                }
            }

            ret.setRacks(positionList.toArray(new RackPositionData[positionList.size()]));
        } catch (SQLException sqlException) {
            String msg = "Error while trying to get a getRoomRackPosition";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Returns every stored rack position. Unlike getRoomRackPosition, it adds no defaults for
     * racks without rows.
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

            while (res.next()) {
                RackPositionData data = new RackPositionData();
                data.setId(res.getInt("rack_id"));
                data.setX(res.getDouble("x"));
                data.setY(res.getDouble("y"));
                data.setDir(res.getInt("dir"));
                positionList.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return positionList.toArray(new RackPositionData[positionList.size()]);
    }

    /**
     * Applies a layout change in one transaction, in a fixed order: deletes, then inserts, then
     * updates. Because deletes run first, a rack listed both as deleted and as added ends with the
     * added position.
     */
    public void saveRoomRackChangeData(RoomRackPositionChangeData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);
            RackPositionData[] added = data.getAdded();
            RackPositionData[] deleted = data.getDeleted();
            RackPositionData[] updated = data.getUpdated();

            //deleted

            if ((deleted != null) && (deleted.length > 0)) {
                // Deleted ids are written as quoted literals, as in getRoomRackPosition.
                String rackIdString = "(";
                for (int i = 0; i < deleted.length; i++) {
                    if (0 != i) {
                        rackIdString += ",";
                    }
                    rackIdString += "'" + deleted[i].getId() + "'";
                }
                rackIdString += ")";
                String sql = "delete from \"T_Rack_Position\" where \"rack_id\" in " + rackIdString;
                statement = conn.prepareStatement(sql);
                statement.executeUpdate();
                statement.close();
            }
            if ((added != null) && (added.length > 0)) {
                String sql = "insert into \"T_Rack_Position\"(\"rack_id\",\"x\",\"y\",\"dir\") values (?,?,?,?)";
                statement = conn.prepareStatement(sql);
                for (RackPositionData rack : added) {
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

            if ((updated != null) && (updated.length > 0)) {
                String sql = "update \"T_Rack_Position\" set \"x\" = ?,\"y\" = ?,\"dir\" = ? where \"rack_id\" = ?";
                statement = conn.prepareStatement(sql);
                for (RackPositionData rack : updated) {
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

            // Set only when every step ran, so finalizeOperation receives false after any SQL
            // failure.
            result = true;
        } catch (SQLException sqlException) {

            String msg = String.format("Error while trying to saveRoomRackChangeData: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "saveRoomRackChangeData");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * Writes one reference point, or all three, for a room's background mapping, inside a
     * transaction. setPoint 1, 2 or 3 updates that point's x, y, a and b columns.
     */
    public void setRoomMappingPos(RoomBackgroundData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            int point = data.getSetPoint();
            String sql;

            if (point == 1)
                sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ? where \"room_id\" = ?";
            else if (point == 2)
                sql = "update \"T_Room_Background\" set \"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ? where \"room_id\" = ?";
            else if (point == 3)
                sql = "update \"T_Room_Background\" set \"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
            else
                sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ?,\"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ?,\"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";

            statement = conn.prepareStatement(sql);

            int index = 1;

            // Point 0 binds all twelve values in point order, while points 1 to 3 bind the four
            // values of that point. The room id always takes the last slot, 5 or 13.
            if (point == 0) {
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
                // The nested conditionals choose the point: 1 takes the first getters, 2 the
                // second, and any other value the third.
                statement.setDouble(index++, point == 1 ? data.getX1() : (point == 2 ? data.getX2() : data.getX3()));
                statement.setDouble(index++, point == 1 ? data.getY1() : (point == 2 ? data.getY2() : data.getY3()));
                statement.setDouble(index++, point == 1 ? data.getA1() : (point == 2 ? data.getA2() : data.getA3()));
                statement.setDouble(index++, point == 1 ? data.getB1() : (point == 2 ? data.getB2() : data.getB3()));
            }

            statement.setInt(index++, data.getRoomId());

            statement.executeUpdate();

            statement.close();

            result = true;
        } catch (SQLException sqlException) {

            String msg = String.format("Error while trying to update Configuration: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "save configurations");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Stores the nine h-values of a room inside a transaction, bound in order from h00 to h22,
     * with the room id as parameter 10.
     */
    public void setRoomMappingParam(RoomBackgroundData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Room_Background\" set \"h00\" = ?,\"h01\" = ?,\"h02\" = ?,\"h10\" = ?, \"h11\" = ?,\"h12\" = ?,\"h20\" = ?, \"h21\" = ?,\"h22\" = ? where \"room_id\" = ?";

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

            statement.setInt(index++, data.getRoomId());

            statement.executeUpdate();

            statement.close();

            result = true;
        } catch (SQLException sqlException) {

            String msg = String.format("Error while trying to setRoomMappingParam: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setRoomMappingParam");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * Deletes the background rows of the listed rooms in one transaction; the ids are written as
     * quoted literals, as in ('3','8').
     */
    public void removeRoomBackground(int[] roomIds) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        boolean result = false;
        try
        {
            ConnectionProvider.openTransaction(conn);

            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++)
            {
                if (i != 0)
                    roomIdString += ",";
                roomIdString += "'" + roomIds[i] + "'";
            }
            roomIdString += ")";

            String sql = "delete from \"T_Room_Background\" where \"room_id\" in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            statement.close();

            result = true;
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to removeRoomBackground");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }

        finally
        {
            try
            {
                ConnectionProvider.finalizeOperation(conn, result, "removeRoomBackground");

            }
            finally
            {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns each shadow of roomId with its grid points. The inner join drops shadows that have
     * no grid rows. Ordering by shadow_id keeps one shadow's rows together, so they can be grouped
     * in a single pass.
     */
    public Shadow[] getRoomShadow(int roomId) throws ConsoleDbException
    {
        LinkedList<Shadow> ret = new LinkedList<Shadow>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try
        {
            String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y " +
                    "from \"T_Layout_Shadow\" a, \"T_Shadow_Grid\" b where a.shadow_id = b.shadow_id and a.room_id =" +
                    roomId + " order by shadow_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            int lastShadowId = -1;
            Shadow shadow = null;
            LinkedList<GridData> grids = new LinkedList<GridData>();

            while (res.next())
            {
                // because grids has to be part of shadow, do a nest loop for reading data
                int shadowId = res.getInt("shadow_id");
                // A new shadow_id closes the previous shadow: its grids are copied into an array,
                // the shadow is added, and the shared list is cleared for reuse. Rows (5,g1),
                // (5,g2), (9,g3) give shadow 5 with two grids and shadow 9 with one.
                if (shadowId != lastShadowId)
                {
                    if (shadow != null)
                    {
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

            // The last shadow has no following id change, so it is flushed here. shadow is still
            // null when no rows were read.
            if (shadow != null)
            {
                shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                ret.add(shadow);
            }
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to getRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret.toArray(new Shadow[ret.size()]);
    }

    /**
     * Inserts a shadow and its grid points and returns the new shadow_id, read as max(shadow_id)
     * after the insert while shadow_lock is held.
     */
    public int addRoomShadow(Shadow shadow) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        int shadowId = -1;

        shadow_lock.lock();

        try {
            String sql = " insert into \"T_Layout_Shadow\" (\"room_id\", \"name\", \"desc\") " +
                    " values (?,?,?) ";
            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setInt(index++, shadow.getRoomId());
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.executeUpdate();
            // The header statement is closed before statement is reassigned to the grid insert.
            ConnectionProvider.close(statement);

            shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");

            GridData[] grids = shadow.getGrids();
            // A shadow with no grids stores only its header row, which getRoomShadow's join will
            // not return.
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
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
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally
        {
            try
            {
                // Unlike most methods here, the connection is closed before the lock is released.
                ConnectionProvider.close(conn, statement, null);
            }
            finally
            {
                shadow_lock.unlock();
            }
        }

        return shadowId;
    }

    /**
     * Deletes the shadow headers of the listed rooms; this statement does not delete grid rows in
     * T_Shadow_Grid.
     */
    public void delRoomShadow(int[] roomIds) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        shadow_lock.lock();
        try
        {
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++)
            {
                if (i != 0)
                    roomIdString += ",";
                roomIdString += "'" + roomIds[i] + "'";
            }
            roomIdString += ")";

            String sql = "delete from \"T_Layout_Shadow\" where \"room_id\" in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally {
                shadow_lock.unlock();
            }
        }

    }

    /**
     * Replaces a shadow's name, description and grids in one transaction: it updates the header,
     * deletes all its grid rows, then inserts the new ones.
     */
    public void updateRoomShadow(Shadow shadow) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        shadow_lock.lock();

        try
        {
            ConnectionProvider.openTransaction(conn);

            String sql = " update \"T_Layout_Shadow\" set \"name\"=?,\"desc\"=? where shadow_id=?";
            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.setInt(index++, shadow.getShadowId());
            statement.executeUpdate();
            statement.close();

            sql = " delete from \"T_Shadow_Grid\" where shadow_id=" + shadow.getShadowId();
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            ConnectionProvider.close(statement);
            // Set to null after closing, so the finally block does not close it again when no grid
            // insert follows.
            statement = null;

            GridData[] grids = shadow.getGrids();
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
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

            // Reached only when every step succeeded. On an SQLException it is skipped and the
            // connection is closed without it.
            ConnectionProvider.finalizeOperation(conn, true, "updateRoomShadow");
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally
        {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally
            {
                shadow_lock.unlock();
            }
        }
    }

    /**
     * Stores the latest cooling anomaly values for one entity. An UPDATE by entityId runs first,
     * and an INSERT runs only when the update changed no row. Null fields are written as SQL NULL
     * of the matching type.
     */
    public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        String updateSql = "update \"T_Cooling_Anomaly\" set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, dtmax = ?, dtmin = ?, dtavg = ? where \"entityId\" = ?";
        String insertSql = "insert into \"T_Cooling_Anomaly\" (\"entityId\",timestamp,tmax,tmin,tavg,dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";

        try
        {
            int count = 0;
            statement = conn.prepareStatement(updateSql);
            // In the update the entity id is the last parameter, 8; in the insert it comes first,
            // so every value there shifts up by one.
            statement.setInt(8, data.getEntityId());
            statement.setTimestamp(1, new Timestamp(data.getDate().getTime()));
            if(data.getTmax() != null) statement.setInt(2, data.getTmax());
            else statement.setNull(2, Types.INTEGER);

            if(data.getTmin() != null) statement.setInt(3, data.getTmin());
            else statement.setNull(3, Types.INTEGER);

            if(data.getTavg() != null) statement.setDouble(4, data.getTavg());
            else statement.setNull(4, Types.DOUBLE);

            if(data.getDtmax() != null) statement.setInt(5, data.getDtmax());
            else statement.setNull(5, Types.INTEGER);

            if(data.getDtmin() != null) statement.setInt(6, data.getDtmin());
            else statement.setNull(6, Types.INTEGER);

            if(data.getDtavg() != null) statement.setDouble(7, data.getDtavg());
            else statement.setNull(7, Types.DOUBLE);

            count = statement.executeUpdate();
            statement.close();
            // Zero updated rows means this entity has no stored row yet.
            if (count == 0)
            {
                statement = conn.prepareStatement(insertSql);
                statement.setInt(1, data.getEntityId());
                statement.setTimestamp(2, new Timestamp(data.getDate().getTime()));
                if(data.getTmax() != null) statement.setInt(3, data.getTmax());
                else statement.setNull(3, Types.INTEGER);

                if(data.getTmin() != null) statement.setInt(4, data.getTmin());
                else statement.setNull(4, Types.INTEGER);

                if(data.getTavg() != null) statement.setDouble(5, data.getTavg());
                else statement.setNull(5, Types.DOUBLE);

                if(data.getDtmax() != null) statement.setInt(6, data.getDtmax());
                else statement.setNull(6, Types.INTEGER);

                if(data.getDtmin() != null) statement.setInt(7, data.getDtmin());
                else statement.setNull(7, Types.INTEGER);

                if(data.getDtavg() != null) statement.setDouble(8, data.getDtavg());
                else statement.setNull(8, Types.DOUBLE);

                statement.executeUpdate();
            }
        }
        catch (SQLException e)
            {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                        ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes anomaly rows whose timestamp is older than now minus interval milliseconds; an
     * interval of 3600000 removes rows more than one hour old. As an int, interval tops out near
     * 24.8 days.
     */
    public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        String sql = "delete from \"T_Cooling_Anomaly\" where timestamp < ?";

        try
        {
            statement = conn.prepareStatement(sql);
            Date now = new Date();
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: " + e.toString(),
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns anomaly rows newer than now minus interval milliseconds. select * is read by column
     * position, so the table's columns must be in the order entityId, timestamp, tmax, tmin, tavg,
     * dtmax, dtmin, dtavg, the order of the insert in addCoolingAnomalyData.
     */
    public ArrayList<CoolingAnomalyStatusData> getCoolingAnomalyData(int interval) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\" where timestamp >= ?";

        ArrayList<CoolingAnomalyStatusData> ret = new ArrayList<>();
        ResultSet rs = null;

        try
        {
            statement = conn.prepareStatement(sql);
            Date now = new Date();
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));

            rs = statement.executeQuery();
            while(rs.next())
            {
                CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
                data.setEntityId(rs.getInt(1));
                data.setDate(rs.getTimestamp(2));
                data.setTmax(rs.getInt(3));
                // getInt and getDouble return 0 for SQL NULL, so wasNull restores null after each
                // read.
                if(rs.wasNull()) data.setTmax(null);

                data.setTmin(rs.getInt(4));
                if(rs.wasNull()) data.setTmin(null);

                data.setTavg(rs.getDouble(5));
                if(rs.wasNull()) data.setTavg(null);

                data.setDtmax(rs.getInt(6));
                if(rs.wasNull()) data.setDtmax(null);

                data.setDtmin(rs.getInt(7));
                if(rs.wasNull()) data.setDtmin(null);

                data.setDtavg(rs.getDouble(8));
                if(rs.wasNull()) data.setDtavg(null);

                ret.add(data);
            }
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ret;
    }

    /**
     * Deletes the anomaly row of one entity.
     */
    public void delCoolingAnomalyData(int entityId) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\" where \"entityId\" = ?";

        try
        {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, entityId);
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Fail to delete cooling anomaly data; sqlException: " + e.toString(),
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Adds rack mappings to a PDU, skipping racks the PDU is already mapped to. Null or empty
     * rackIds returns at once.
     */
    public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException
    {
        if(rackIds == null || rackIds.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            // get current racks
            String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = " + pduId;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();

            ArrayList<Integer> existedRacks = new ArrayList<>();
            while(res.next())
            {
                existedRacks.add(res.getInt("rack_id"));
            }
            statement.close();

            sql = "insert into \"T_Cabinet_PDU_Mapping\" (pdu_id, rack_id)  VALUES (?,?)";

            statement = conn.prepareStatement(sql);

            for (int rack : rackIds) {
                // contains compares the boxed rack id with the stored Integer values using equals.
                if(existedRacks.contains(rack)) continue;

                statement.setInt(1, pduId);
                statement.setInt(2, rack);
                statement.addBatch();
            }

            // If every rack was already mapped, an empty batch is executed.
            statement.executeBatch();
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add cabinet pdu mapping");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Deletes the listed racks from one PDU's mappings. pduId is parameter 1 and the rack ids
     * follow from 2.
     */
    public void removeRackfromCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException
    {
        if(rackIds == null || rackIds.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(rackIds.length);
            String sql = "delete from \"T_Cabinet_PDU_Mapping\" where pdu_id = ? and rack_id in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setInt(index++, pduId);
            for (int rack : rackIds) {
                statement.setInt(index, rack);
                index++;
            }

            statement.executeUpdate();
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove cabinet pdu mapping");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Removes every mapping in which a listed id appears on either side, as a PDU or as a rack.
     */
    public void deleteCabinetPDU(int[] ids) throws ConsoleDbException
    {
        if(ids == null || ids.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_Cabinet_PDU_Mapping\" where \"pdu_id\" in (" + idsPlaceHoldes + ") or \"rack_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);

            // With ids {4, 9}, indexes 1 and 2 fill the pdu_id list and indexes 3 and 4 fill the
            // rack_id list.
            int index = 1;

            // the ids are bound twice: once for pdu_id, once for rack_id
            for(int cnt = 2; cnt > 0; cnt--)
            {
                for (int entityId : ids)
                {
                    statement.setInt(index, entityId);
                    index++;
                }
            }

            statement.executeUpdate();
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying delete cabinet pdus");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the rack ids mapped to pduId in database order, or an empty list when there are
     * none; the ResultSet closes with its statement.
     */
    public ArrayList<Integer> getRacksFromCabinetPDU(int pduId) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            // get current racks
            String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = " + pduId;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();

            ArrayList<Integer> racks = new ArrayList<>();
            while(res.next())
            {
                racks.add(res.getInt("rack_id"));
            }

            return racks;
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying get racks for cabinet pdu");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns, for each requested id, the ids connected to it through T_Cabinet_PDU_Mapping,
     * whichever side of the mapping it sits on. Every requested id is seeded with an empty list,
     * so ids without mappings still appear.
     */
    public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        Hashtable<Integer, LinkedList<Integer>> connectionTable = new Hashtable<Integer, LinkedList<Integer>>();

        try {
            String rackIdString = "(";
            for (int i = 0; i < ids.length; i++)
            {
                if (i != 0)
                    rackIdString += ",";
                rackIdString += "'" + ids[i] + "'";
                // Duplicate requested ids share one entry, because put replaces the earlier empty
                // list.
                connectionTable.put(ids[i], new LinkedList<Integer>());
            }
            rackIdString += ")";

            // get racks that connected to PDU or PDU's that connected to rack
            String sql = "select pdu_id, rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id in " + rackIdString + " or rack_id in " + rackIdString;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();

            while(res.next())
            {
                int pduId = res.getInt("pdu_id");
                int rackId = res.getInt("rack_id");

                // A row adds each side to the other's list whenever that side was requested: with
                // ids {1, 2} and row (1, 2), 1 gets 2 and 2 gets 1.
                LinkedList<Integer> connections = connectionTable.get(pduId);
                if(connections != null) connections.add(rackId);

                connections = connectionTable.get(rackId);
                if(connections != null) connections.add(pduId);
            }

            // Entries come out in Hashtable iteration order, not in request order.
            RackConnectionsData[] ret = new RackConnectionsData[connectionTable.size()];
            int index = 0;
            for(Map.Entry<Integer, LinkedList<Integer>> entry : connectionTable.entrySet()) {
                ret[index++] = new RackConnectionsData(entry.getKey(), entry.getValue().toArray(new Integer[0]));
            }
            return ret;
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying getRackConnections");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Records every component in healthData whose status is not NORMAL, for its entity. Null data
     * or no raw data returns at once.
     */
    public void addServerComponentFaultHistory(HealthData healthData) throws ConsoleDbException {
        if (healthData == null || healthData.getHealthRawData() == null || healthData.getHealthRawData().length < 1)
            return;

        Connection conn = null;
        PreparedStatement st = null;
        HealthRawData[] faults = healthData.getHealthRawData();
        Date timestamp = healthData.getTimeStamp();
        int entityId = healthData.getEntityId();

        try {
            conn = ConnectionProvider.getConnection();
            // Inserts the fault only if no entry for the same component and entity exists at or after this time
            String sql = "INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")" +
                        "SELECT ?, ?, ?, ? " +
                        "WHERE NOT EXISTS (SELECT timestamp FROM \"T_Component_Fault_History\" WHERE timestamp >= ? and \"component_name\" = ? and \"entityId\" = ?);";
            st = conn.prepareStatement(sql);

            for (HealthRawData fault : faults) {
                // Status is compared with the name of the NORMAL status, ignoring case; NORMAL
                // components are skipped.
                if (!fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())) {
                    st.setInt(1, entityId);
                    st.setString(2, fault.getComponentname());
                    // desc is trimmed, so every reported non-NORMAL component must carry a
                    // non-null description.
                    st.setString(3, fault.getDesc().trim());
                    st.setObject(4, new Timestamp(timestamp.getTime()));
                    // The timestamp is bound twice: once as the value to insert and once for the
                    // NOT EXISTS check.
                    st.setObject(5, new Timestamp(timestamp.getTime()));
                    st.setString(6, fault.getComponentname());
                    st.setInt(7, entityId);
                    st.addBatch();
                }
            }
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component fault history data into to database");
            // When the driver chains a next exception, as it may for a failed batch, its message
            // is used in the text while the outer exception stays the cause.
            SQLException cause = sqlException.getNextException() != null ? sqlException.getNextException() : sqlException;
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, cause.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Returns every fault history row of the entity in database order; entityId is spliced into
     * the SQL.
     */
    public ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultHistoryData(int entityId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet res = null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "select component_name, description, timestamp from \"T_Component_Fault_History\" where \"entityId\" = " + entityId;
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, st, res);
        }
    }

    /**
     * Writes one history row per component, with healthStr as the description and the current
     * time. Unlike the fault insert, there is no duplicate check.
     */
    public void addServerComponentBackToNormalHistory(int entityId, ArrayList<String> components, String healthStr) throws ConsoleDbException {
        if (components == null || components.isEmpty())
            return;

        Connection conn = null;
        PreparedStatement st = null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")  VALUES (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);

            for (String str : components) {
                st.setInt(1, entityId);
                st.setString(2, str);
                st.setString(3, healthStr);
                // A fresh time is taken for each component, so the rows of one call may differ
                // slightly.
                st.setObject(4, new Timestamp(new Date().getTime()));
                st.addBatch();
            }
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component back to normal data into to database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Returns the entities selected by userId, newest timestamp first; only the entity id is
     * filled.
     */
    public List<SelectedEntity> getSelectedEntitySortedByTime(int userId) throws ConsoleDbException {
        List<SelectedEntity> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {

            String query = "select \"entity_id\" from \"T_User_Entity\" where user_id=? order by timestamp desc";
            statement = conn.prepareStatement(query);
            statement.setInt(1, userId);
            res = statement.executeQuery();

            while (res.next()) {
                SelectedEntity data = new SelectedEntity();
                data.setEntityId(res.getInt("entity_id"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getUserEntitySortedByTime");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Marks entities as selected by userId now, inside one transaction. Existing rows for them are
     * deleted and reinserted with one shared current time, which moves them to the top of
     * getSelectedEntitySortedByTime.
     */
    public void addSelectedEntity(int userId, int[] entityIds) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0)
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        boolean successful = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "delete from \"T_User_Entity\" where user_id=? and entity_id in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);

            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }

            st.executeUpdate();
            st.close();

            sql = "insert into \"T_User_Entity\" (\"user_id\", \"entity_id\", \"timestamp\")  values (?, ?, ?)";
            st = conn.prepareStatement(sql);

            // One timestamp serves the whole call, so entities added together tie on time.
            Timestamp currentTime = new Timestamp(new Date().getTime());
            for (int entityId : entityIds) {
                paramIndex = 1;
                st.setInt(paramIndex++, userId);
                st.setInt(paramIndex++, entityId);
                st.setTimestamp(paramIndex++, currentTime);
                st.addBatch();
            }
            st.executeBatch();

            successful = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to execute addSelectedEntity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, successful, "addSelectedEntity");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }

    /**
     * Removes one selected entity of userId, or, with entityId -1, every selection of that user.
     */
    public void removeSelectedEntity(int userId, int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            String sql;
            if (entityId == -1) {
                sql = "delete from \"T_User_Entity\" where user_id=?";
            } else {
                sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=?";
            }
            st = conn.prepareStatement(sql);

            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            if (entityId != -1) {
                st.setInt(paramIndex++, entityId);
            }

            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to execute removeSelectedEntity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Removes the listed entities from every user's selection. entityIds must be non-null because
     * its length is read directly.
     */
    public void removeSelectedEntity(int[] entityIds) throws ConsoleDbException {
        if (entityIds.length == 0)
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "delete from \"T_User_Entity\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);

            int paramIndex = 1;
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }
            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to execute removeSelectedEntity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Stores an SNMP trap with its variable bindings in one transaction. It reserves an id from
     * T_Snmp_Event_id_seq, inserts the event, then batches one binding row per oid. Any exception
     * rolls back and is rethrown as ConsoleDbException.
     */
    public void storeSnmpEvent(String enterpriseId, int genericTrap, int specificTrap, int entityId, Date eventTime,
            String message, ArrayList<String> oids, ArrayList<String> octetValue) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;

        try {
            ConnectionProvider.openTransaction(conn);

            // Reserving the id first lets the binding rows below reference their event inside the
            // same transaction.
            String sql = "SELECT nextval('\"T_Snmp_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();
            if (ret.next()) {
                id = ret.getInt(1);
            }
            ret.close();
            statement.close();

            sql = "INSERT INTO \"T_Snmp_Event\"(\"id\", \"genericTrap\", \"specificTrap\", \"entityId\", \"timestamp\", \"message\", \"enterpriseId\") VALUES (?, ?, ?, ?, ?, ?, ?);";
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
            // oids and octetValue are paired by index, so octetValue must hold at least as many
            // entries as oids. A shorter list throws, and the catch of Exception turns that into a
            // rollback.
            for (int i = 0; i < oids.size(); i++) {
                statement.setInt(1, id);
                statement.setString(2, octetValue.get(i));
                statement.setString(3, oids.get(i));
                statement.addBatch();
            }
            statement.executeBatch();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "store snmp event finalized");
        } catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to add a snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_ADD_EVENT);
        } finally {
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * Deletes, in a transaction, the SNMP events older than the configured number of days. The
     * property is parsed as an int before splicing, so 30 gives interval '30 day'. A non-numeric
     * value throws NumberFormatException, which is not caught here.
     */
    public void maintainSnmpEvents() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "delete from \"T_Snmp_Event\" where now() - timestamp > interval '" + Integer.parseInt(Configuration.getProperty(InternalProperty.SNMP_EVENT_RECYCLING_INTERVAL.toString())) + " day'";
            st = conn.prepareStatement(sql);
            st.executeUpdate();
        } catch (SQLException e) {
            String msg = String.format("Error while trying to clean snmp event table:");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, true, "clean snmp event table in DB");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }

    /**
     * Maps each event id to its bindings, keyed oid to data; events with no bindings are absent.
     * Null or empty ids return an empty map without a query. A repeated oid for one event keeps
     * the last data read.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<>();
        if (ids == null || ids.length == 0)
            return ret;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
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
                if (!ret.containsKey(eventId)) {
                    ret.put(eventId, new HashMap<>());
                }
                HashMap<String, String> hm = ret.get(eventId);
                hm.put(rs.getString("oid"), rs.getString("data"));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp bindings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

    /**
     * Returns the trap configuration and bindings of event id. The subquery picks the event and
     * the left join adds one row per binding, so an event without bindings still yields one row,
     * with a null oid. An unknown id throws ConsoleDbException.
     */
    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {
        String sql = "select id, \"genericTrap\", \"specificTrap\", \"enterpriseId\", data, oid from  (select * from \"T_Snmp_Event\" where id= ?) as t1 left join \"T_Snmp_Binding\" on id = \"eventId\"";
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            GetSnmpEventDetailResponse resp = new GetSnmpEventDetailResponse();
            SnmpEventConfiguration conf = new SnmpEventConfiguration();
            statement = conn.prepareStatement(sql);
            statement.setInt(1, id);
            rs = statement.executeQuery();

            if (!rs.next()) {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail", ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
            }

            ArrayList<SnmpBinding> bindings = new ArrayList<>();
            conf.setEnterpriseId(rs.getString("enterpriseId"));
            conf.setGenericTrap(rs.getInt("genericTrap"));
            conf.setSpecificTrap(rs.getInt("specificTrap"));

            // The left join yields a null oid when the event has no bindings
            String oid = rs.getString("oid");
            // An empty oid is treated like null: no bindings are collected and the remaining rows
            // are not read.
            if (oid != null && !"".equalsIgnoreCase(oid)) {
                String data = rs.getString("data");
                bindings.add(new SnmpBinding(oid, data));
                while (rs.next()) {
                    bindings.add(new SnmpBinding(rs.getString("oid"), rs.getString("data")));
                }
            }

            resp.setConf(conf);
            resp.setBindings(bindings.toArray(new SnmpBinding[0]));
            return resp;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event detail");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Returns the entity the SNMP event came from, or -1 for an unknown id.
     */
    public int getSnmpEventEntityId(int id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = conn.prepareStatement("select \"entityId\" from \"T_Snmp_Event\" where id = ?");
            statement.setInt(1, id);
            rs = statement.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event entity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Sets handled to 1 for the listed events in one transaction. With zero ids, the
     * StringIndexOutOfBoundsException from getIdsPlaceHolders is caught by the Exception handler
     * and rethrown as ConsoleDbException after a rollback.
     */
    public void handleSnmpEvent(int[] ids) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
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
        } catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to handle snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_SET_EVENT_ID_VALUE);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes, in one transaction, every stored event with the given enterprise id and generic and
     * specific trap numbers; nothing else is changed here.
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
        } catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to disable snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, ConsoleErrorCode.ERR_EVENT_SQL_FAIL_DELETE_EVENT);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

}
