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

/**
 * Instance global database access layer.
 * Mostly uses for synchronized database accesses, i.e. configurations
 */
public class TenantDatabaseAccess
{
    /**
     * volatile so a published instance is seen fully constructed by other threads; the accessor
     * that sets it is not part of this class body as shown.
     */
    private static volatile TenantDatabaseAccess instance = null;
    private static final String tablesNeedToClean[] = {"T_Available_Device"};

    private Lock discovery_task_lock;
    private Lock import_task_lock;
    private Lock discovery_device_lock;

    private Lock epr_task_lock;
    private Lock event_data_lock;
    private Lock lowUtilServerLock;
    private Lock epr_action_lock;
    
    private Lock power_control_task_lock;
    
    //Configurations
    private Lock configure_lock;
    
    //monitor lock for shadowConfig
    private Lock shadow_lock;
    
    //monitor lock for cabinet level storage 
    private Lock cabinet_lock;
    
    /**
     * Keys listed here name configuration values stored encrypted; they are fixed once in the
     * static block.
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
     * Every lock is a separate ReentrantLock, so operations on different tables do not block each
     * other, and the same thread may re-enter a method holding its lock.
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

    
    public void clean() throws ConsoleDbException
    {
    	Connection conn = null;
    	PreparedStatement st = null;
    	try
	    {
	        conn = ConnectionProvider.getConnection();
	        ConnectionProvider.openTransaction(conn);
	        
	        // All listed tables are emptied inside one transaction, so a failure on any table
	        // leaves the earlier deletes uncommitted.
	        for (String table : tablesNeedToClean) {
				// Table names come only from the constant list, never from input, and are
				// double-quoted to keep their case.
				String sql = "delete from \"" + table + "\"";
				
			    st = conn.prepareStatement(sql);
			    st.executeUpdate();
			    // Each statement is closed before the next is prepared, because the finally block
			    // closes only the last one held in st.
			    st.close();
			}
	        
	        // Commits the transaction opened above; on SQLException this line is skipped and the
	        // connection is closed without this commit.
	        ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
	    } catch (SQLException e)
	    {
	    	String msg = String.format("Error while trying to clean table: ");
	        throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);
	    } finally {
	    	ConnectionProvider.close(conn, st, null);
	    }
    }
    /***********************************************************************************************
     * Discovery 
     **********************************************************************************************/
    public LinkedList<DiscoveryTaskInfo> getDiscoveyTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
    LinkedList<DiscoveryTaskInfo> ret = new LinkedList<DiscoveryTaskInfo>();

      Connection conn = ConnectionProvider.getConnection();
      ResultSet res = null;
      PreparedStatement statement = null;
      try
      {
          String query = "select \"task_id\", \"create_date\", \"protocol\", \"start_ip\", \"end_ip\" , \"mask\", \"protocol_info\",\"discovered_count\",\"elapsed\", \"begin_date\", \"note\", \"schedule_type\", \"specific_time\", \"interval_type\", \"interval_days\", \"start_date\", \"end_date\", \"has_cpu_telemetry\", \"new_added_count\" from \"T_Discovery_Task_Info\" order by task_id";
          statement = conn.prepareStatement(query);
          res = statement.executeQuery();

          while( res.next() )
          {
              DiscoveryTaskInfo task = new DiscoveryTaskInfo();
              task.setTaskId(res.getInt("task_id"));
              // create_date and begin_date are assumed non-null; a null column here throws
              // NullPointerException, not ConsoleDbException.
              task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
              task.setProtocolType(res.getString("protocol"));
              task.setStartIp(res.getString("start_ip"));
              task.setEndIp(res.getString("end_ip"));
              task.setNetMask(res.getString("mask"));
              // The stored protocol_info is the encrypted form of "name=value;name=value", as
              // built by addDiscoveryTask; decryption must use the matching database password
              // decrypter or the split below yields nothing usable.
              String protocolInfoString = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(res.getString("protocol_info"));
              String[] protocolInfoArray = protocolInfoString.split(";");
              // The array is sized to the number of segments, but segments with more than one "="
              // are skipped, so trailing slots stay null; consumers must tolerate null entries.
              // For "a=1;b;c=x=y" the result is [a=1, b="", null].
              PropertyBean[] protocolInfo = new PropertyBean[protocolInfoArray.length];
              int i = 0;
              for (String protocol : protocolInfoArray) {
                String[] propertyArray = protocol.split("=");
                // A value containing "=" splits into three or more parts and is dropped entirely
                // rather than kept with its "=" intact.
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
              // A null specific_time or start_date is replaced with the current time, so callers
              // cannot tell an unset schedule from one set to now; end_date alone keeps null.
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
          throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
      }
      finally
      {
          ConnectionProvider.close(conn, statement, res);
      }
      return ret;
    }

    public LinkedList<ImportTaskInfo> getImportTaskInfo() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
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
              task.setEnd_date( res.getTimestamp("end_date") == null ? null : new Date(res.getTimestamp("end_date").getTime()) );
              task.setFileName( res.getString("file_name") );
              task.setOriginalName( res.getString("original_file_name") );
              task.setElapsed( res.getLong("elapsed"));
              task.setCancelled(res.getBoolean("cancelled"));
              // getObject is checked first because getInt returns 0 for SQL NULL, which would be
              // indistinguishable from a real owner 0.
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
          throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
      }
      finally
      {
          ConnectionProvider.close(conn, statement, res);
      }
      return ret;
    }

    public void addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
      Connection conn = ConnectionProvider.getConnection();
      PreparedStatement statement = null;
      // The lock is taken after the connection is obtained, and the finally releases the lock
      // before closing the connection, so the connection is closed even if unlock throws.
      discovery_task_lock.lock();
      try
      {
          // Parameter order must match the column list exactly since index is incremented
          // positionally; adding a column means adding a placeholder and a setter at the same
          // position.
          String sql = "insert into \"T_Discovery_Task_Info\"(create_date,protocol,start_ip,end_ip,mask,protocol_info,discovered_count,elapsed, begin_date, note, schedule_type, schedule_time, interval_type, interval_days, start_date, end_date, has_cpu_telemetry, new_added_count)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
          statement = conn.prepareStatement(sql);
          int index = 1;
          statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
          statement.setString(index++, task.getProtocolType());
          statement.setString(index++, task.getStartIp());
          statement.setString(index++, task.getEndIp());
          statement.setString(index++, task.getNetMask());

          String protoclInfoString = null;
          // Properties are joined as "name=value" with ";" between them; a name or value
          // containing ";" or "=" will not read back the same in getDiscoveyTaskInfo. With no
          // properties the string stays null and null is passed to the encrypter.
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
          statement.setInt(index++, (int)task.getElapsed());
          statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
          statement.setString(index++, task.getNote());
          statement.setInt(index++, task.getScheduleType());
          // The value from getSpecificTime is bound to the schedule_time column, while
          // getDiscoveyTaskInfo reads specific_time.
          statement.setTimestamp(index++, new Timestamp(task.getSpecificTime().getTime()));
          statement.setInt(index++, task.getIntervalType());
          statement.setInt(index++, task.getIntervalDays());
          statement.setTimestamp(index++, new Timestamp(task.getStartDate().getTime()));
          statement.setTimestamp(index++, task.getEndDate() == null ? null : new Timestamp(task.getEndDate().getTime()));
          statement.setBoolean(index++, task.isCpuTelemetryCap());
          statement.setInt(index++, task.getNewAddedCount());
          statement.executeUpdate();
          // The new id is looked up after the insert on the same connection; holding
          // discovery_task_lock keeps another insert through this class from landing in between
          // and returning the wrong id.
          int generatedTaskId = getLatestGeneratedId(conn, "T_Discovery_Task_Info", "task_id");
          task.setTaskId(generatedTaskId);
      } catch( SQLException sqlException )
        {
            String msg = String.format("Error while trying to addDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try
            {
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void addImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
      Connection conn = ConnectionProvider.getConnection();
      PreparedStatement statement = null;
      import_task_lock.lock();

      try
      {
          String sql = "";
          // An owner id of -1 means no owner: the owner column is left out so it stays null in the
          // row, matching getImportTaskInfo, which maps a null owner back to -1.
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
          // The owner parameter is bound only in the branch whose SQL includes it, so the
          // placeholder count and the bound values stay aligned for both statements.
          if (task.getOwnerId() != -1)
          {
              statement.setInt(index++, task.getOwnerId());
          }
          statement.setString(index++, task.getNote());
          statement.setBoolean(index++, task.isCpuTelemetryCap());

          statement.executeUpdate();
          // As with discovery tasks, import_task_lock keeps concurrent inserts through this class
          // from reading each other's generated id.
          int generatedTaskId = getLatestGeneratedId(conn, "T_Import_Task_Info", "task_id");
          task.setTaskId(generatedTaskId);
          statement.close();
      } catch( SQLException sqlException )
        {
            String msg = String.format("Error while trying to add Import Task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try
            {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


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
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }

    public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
        // Null or empty id lists return before any connection is taken, since "in ()" is not valid
        // SQL.
        if (ids == null || ids.length == 0)
        {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	// One "?" per id; the first parameter is the new value, so ids bind from index 2. For
        	// ids {7,9}: set user_action=? where entity_id in (?,?), bound as action,7,9.
        	String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
        	String sql = "update \"T_EPR_Action\" set \"user_action\" = ? where \"entity_id\" in (" + idsPlaceHoldes + ")";
        	statement = conn.prepareStatement(sql);
        	int index = 1;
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
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }
  
    public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0)
        {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // Updates to T_EPR_Record are serialized on epr_task_lock, separate from epr_action_lock
        // which guards T_EPR_Action.
        epr_task_lock.lock();
        try
        {
        	// Same layout as editEPRActionInfo: roomId binds to index 1, entity ids from index 2.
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
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
        	try
        	{
        		epr_task_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }

    public HashSet<Integer> getEntitiesByEPRAction(int type) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	// The int is concatenated into the SQL text; since it is an int the text stays a plain
        	// number.
        	String sql = "select \"entity_id\" from \"T_EPR_Action\" where user_action = " + type;
        	statement = conn.prepareStatement(sql);
        	// The result set is not passed to close here, so it is released only through closing
        	// the statement and connection.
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
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }

    public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        try
        {
        	String sql = "select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = " + entityId;
        	statement = conn.prepareStatement(sql);
        	ResultSet res = statement.executeQuery();
        	// Only the first matching row is used; if no row exists the method falls through to
        	// return null after the lock is released.
        	if (res.next())
        	{
        		EPRActionInfo info = new EPRActionInfo(entityId, res.getInt(1), res.getInt(2), res.getInt(3));
        		return info;
        	}
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to query ERP action");
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
        // Reached only when no T_EPR_Action row exists for the entity; callers must handle null.
        return null;
    }

    public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
        // A null action is ignored without touching the database; user_action is not changed by
        // this update.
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
        	throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally { 
            try {
            	epr_action_lock.unlock();
            } finally {
            	ConnectionProvider.close(conn, statement, null);
            }
        }       
        
        
    }

    public  EPRActionInfo[] getRoomLevelEPRActionInfo(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_action_lock.lock();
        
        try
        {
        	// The two string parts join as "...\"T_EPR_Action\"where..."; this relies on the
        	// database accepting no space after a quoted identifier.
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
        		// epr_room is not selected; it is filled from the argument since every returned
        		// row matched it.
        		info.setEpr_room(roomId);
        		results.add(info);
        	}
        	// Returns an empty array, never null, when the room has no rows.
        	return results.toArray(new EPRActionInfo[0]);
        } catch (SQLException sqlException)
        {
        	String msg = String.format("Error while trying to query ERP action");
        	throw new ConsoleDbException(String. format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
        	try
        	{
        		epr_action_lock.unlock();
        	} finally {
        		ConnectionProvider.close(conn, statement, null);
        	}
        }
    }
    
}
