package com.intel.console.server.database;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.bean.sustainability.CompareEntityData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAccess {
	/**
	 * Serialises the cabinet PDU mapping reads and deletes that take it. The lock belongs to this
	 * instance, so separate DatabaseAccess objects do not block each other.
	 */
	private Lock cabinet_lock= new ReentrantLock();
	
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
                    sqlException, -1912078078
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
                    sqlException, -1912078078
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
                    sqlException, -1912078078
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
					sqlException, -1912078078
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
					sqlException, -1912078078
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
					sqlException, -1912078078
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
					sqlException, -1912078078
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
                    sqlException, -1912078079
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
                    sqlException, -1912078078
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
					sqlException, -1912078078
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
					sqlException, -1912078078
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
                    sqlException, -1912078079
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
                    sqlException, -1912078078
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
                    sqlException, -1912012540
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
					e, -1912537085
					);
		}finally{
			try {
				ConnectionProvider.finalizeOperation(conn, true, "clean snmp event table in DB");
			} finally {
				ConnectionProvider.close(conn, st, null);
			}
		}
	}
}
