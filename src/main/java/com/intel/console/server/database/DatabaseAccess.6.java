package com.intel.console.server.database;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * This class defines the methods used to interact with the Database
 *
 *  Note :  For insert query , please write like  : "values(?,?,?)"
 *  			  For print out query,   ,please write like  : "and..and.."
 */

public class DatabaseAccess {

	private Lock configure_lock = new ReentrantLock();
	private static HashSet<String> encryptedConfigurations = new HashSet<String>();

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
                    sqlException, -1912078078);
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
                    sqlException, -1912078078);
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
	                sqlException, -1912078078);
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
                    sqlException, -1912078078);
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
                    sqlException, -1912078079);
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
                    sqlException, -1912078079);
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
                    sqlException, -1912078078);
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
                    sqlException, -1912078078);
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
                    sqlException, -1912078078);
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
	
}
