package com.intel.console.server.database;

import com.intel.console.server.bean.dcModel.GetServerPhotoRequest;
import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.EventStatistic;
import com.intel.console.server.bean.event.EventStatisticOne;
import com.intel.console.server.dcModeling.ServerPhotoHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.dcm.api.constants.ConditionOperator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAccess {
	private Lock event_data_lock = new ReentrantLock();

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
					sqlException, -1912078079);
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
					sqlException, -1912078078);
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
					-1912537085);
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
					sqlException, -1912078078);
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
					sqlException, -1912078078);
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
				sqlException, -1912078078);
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
				sqlException, -1912078078);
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
				sqlException, -1912078078);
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
				sqlException, -1912078078);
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
				sqlException, -1912078078);
	} finally {
		ConnectionProvider.close(conn, null, null);
	}
	return null;
}
    
}
