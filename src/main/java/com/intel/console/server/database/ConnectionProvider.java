/*
 * Hands out JDBC connections to a PostgreSQL database from a pooled DataSource found through JNDI,
 * and offers helpers to run and end transactions and to close JDBC resources. As a naming
 * ObjectFactory, getObjectInstance builds the dbcp2 pool and then sets its URL, user name and
 * decrypted password from Configuration, keeping them in static fields. init must run before
 * getConnection, because getConnection uses the static dataSource that init looks up; shutdown
 * clears it again and deregisters the JDBC drivers. A typical caller takes a connection from
 * getTransationalConnection, calls finalizeOperation to commit or roll back, and then releases
 * everything with a close overload.
 */
package com.intel.console.server.database;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInitializationException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

public class ConnectionProvider extends BasicDataSourceFactory {
	/**
	 * Pool shared by all callers; init sets it and shutdown sets it back to null, so getConnection
	 * works only between those two calls.
	 */
	private static DataSource dataSource = null;
	private static final String JDBC_DRIVER_PATH = "jdbc:postgresql:";
	private static final String MACHINE_PREFIX = "//";
	private static final String MACHINE_POSTFIX = "/"; 
	private static final String PORT_SEPARATOR = ":";
	private static final String DATASOURCE_JNDI_NAME = "java:/comp/env/jdbc/dcmdb";
	/**
	 * Set by getObjectInstance when the container creates the pool; until then
	 * getDatabaseDetailsString prints "null" for the URL.
	 */
	private static String serverUrl;
	private static String username;
	private static String password;
	
    /**
     *  close a connection
     * 
     * @param con the connection to close
     */
    public static void close(Connection con) {
        if (con == null)
            return;
        try {
            con.close();
        } catch (SQLException e) {
            //do nothing
        }
    }
    
    /**
     * Closes in reverse order of creation: result set, then statement, then connection. Each close
     * has its own try, so a failure on one still lets the others close.
     */
    public static void close (Connection con, Statement stmt, ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException e) {
            //do nothing
        }
        try {
            if (stmt != null)
                stmt.close();
        } catch (Exception e) {
            //do nothing
        }
        try {
            if (con != null)
                con.close();
        } catch (SQLException e) {
            //do nothing
        }
    }
    
    /**
     * close a result set
     * 
     * @param rs the result set to close
     */
    public static void close(ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException e) {
            //do nothing
        }
    }
    
    /** 
     * Close a statement
     * 
     * @param stmt the statement to close
     */
    public static void close(Statement stmt) {
        try {
            if (stmt != null)
                stmt.close();
        } catch (Exception e) {
            //do nothing
        }
    }
    
    /**
     * Finalize a post data handling operation - 'commit' or 'roll back' based on status, and log a message
     * 
     * @param con the db connection
     * @param cmdStatus is the command executed successfully
     * @param operation the type of operation
     * @throws ConsoleDbException if an sql exception is thrown
     */
    public static void finalizeOperation(Connection con, boolean cmdStatus, String operation) throws ConsoleDbException {
        // Meant for connections that openTransaction put into manual-commit mode; cmdStatus alone
        // decides between commit and rollback.
        try {
            if (cmdStatus) {
                con.commit();
                AppLogger.trace("Successfully executed " + operation
                        + " on database: " + getDatabaseDetailsString());
            } else {
                con.rollback();
                AppLogger.trace("Failed to execute " + operation + " on database: " + 
                		getDatabaseDetailsString() + ". Operation aborted!");
            }
        } catch (SQLException e) {
            // %1$s is the first argument, so the message reads, for example, "Error while trying
            // commit/roll back the insert".
            String msg = String.format("Error while trying commit/roll back the %1$s", operation);
            throw new ConsoleDbException(sqlExceptionToString(msg, e), e, ConsoleErrorCode.ERR_DB_FAIL_COMMIT_ROLLBACK_DATABASE);
        }
    }
    
    private static String sqlExceptionToString(String msg, SQLException e) {
        // Adds the chained next exception of the SQLException; when there is none, the text shows
        // "null".
        return String.format("%s, SQLException: %s, Next Exception: %s", msg, e, e.getNextException());
    }
    
    /**
     * get a connection to the database
     * 
     * @return the allocated connection
     * @throws ConsoleDbException if db connection failed
     */
    
    public static Connection getConnection() throws ConsoleDbException {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            String msg = "Error while trying to get db connection";
            throw new ConsoleDbException(sqlExceptionToString(msg, e), e, ConsoleErrorCode.ERR_DB_GET_CONNECTION);
        }
    }
    
    /**
     * Returns a pooled connection with auto-commit off; the caller must end it with
     * finalizeOperation and then close it.
     */
    public static Connection getTransationalConnection() throws ConsoleDbException {
    	return openTransaction(getConnection());
    }
    
    public static String getDatabaseDetailsString() {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("PostgreSQL Data Base: ");
        strBuff.append("serverUrl:");
        strBuff.append(serverUrl);
        return strBuff.toString();
    }
 
    private static String getPassword() throws ConsoleSecurityException {
        String password = Configuration.getProperty(InternalProperty.DB_USER_PASSWD.toString());

        // the configured password is stored encrypted
        SecurityHandler sh = SecurityHandler.getInstance();
        // The configured value is decrypted before it is handed to the pool.
        return sh.getDatabasePasswordDecrypter().decrypt(password);
    }

    private static String getServerUrl() {
        String serverName = Configuration.getProperty(InternalProperty.DB_SERVER_NAME.toString());
        String databaseName = Configuration.getProperty(InternalProperty.DB_DATABASE_NAME.toString());
        String port = Configuration.getProperty(InternalProperty.DB_SERVER_PORT.toString());
        String serverPath = JDBC_DRIVER_PATH;
        
        if (serverName.length() != 0) {
            serverPath += MACHINE_PREFIX;
            serverPath += serverName;
            if (port.length() != 0) {
                serverPath += PORT_SEPARATOR;
                serverPath += port;
            }
            serverPath+=MACHINE_POSTFIX;
        }
        serverPath += databaseName;
        return serverPath;
    }
    
    private static String getUserName() {
        return Configuration.getProperty(InternalProperty.DB_USER_NAME.toString());
    }

    public static synchronized void init() throws ConsoleDbException, ConsoleInitializationException {
		// Resetting first means a failed lookup leaves null rather than an older source, and the
		// null check below then reports the failure.
		dataSource = null;
        InitialContext cxt = null;

        try {
            cxt = new InitialContext();
            dataSource = (DataSource) cxt.lookup( DATASOURCE_JNDI_NAME );
        } catch (NamingException e) {
        	// lookup failed
        } finally {
        	try { 
        		if( cxt != null ) {
        			// Closing the context frees only the context; the DataSource already looked up
        			// stays usable.
        			cxt.close(); 
        		}
        	}
        	catch(NamingException e ) {
        		e.printStackTrace();
        	}
        }
        
        if(null == dataSource) {
			throw new ConsoleInitializationException("Failed to get data source", 
					ConsoleInitializationException.ConsoleInitializationExceptionReason.INIT_NOT_COMPLETED, 
					ConnectionProvider.class.getSimpleName(), 
					ConsoleErrorCode.ERR_DB_FAIL_GET_NAMING_CONTEXT);
		}
    }
    
    public static Connection openTransaction(Connection con) throws ConsoleDbException {
        try {
            // Turning auto-commit off starts a transaction that lasts until commit or rollback; a
            // failure is reported with the lock-database error code.
            con.setAutoCommit(false);
            return con;
        } catch (SQLException e) {
            String msg = "could not lock the database";
            throw new ConsoleDbException(sqlExceptionToString(msg, e), e, ConsoleErrorCode.ERR_DB_FAIL_LOCK_DATABASE);
        }
    }
    
    
    public static synchronized void shutdown() {
        dataSource = null;
        try {
            // Deregisters every driver that DriverManager exposes to this class, and ignores
            // errors; after this, connections need a new init.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                DriverManager.deregisterDriver(drivers.nextElement());
            }
        } catch(Exception e) {
            // ignore error
        }
    }

    /* (non-Javadoc)
     * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) {
	    try {
			// The parent factory builds the pool from the resource's reference properties; the
			// cast assumes it returns a BasicDataSource. URL and credentials from Configuration
			// then replace those settings.
			Object o = super.getObjectInstance(obj, name, nameCtx, environment);
			BasicDataSource ds = (BasicDataSource) o;
			serverUrl = getServerUrl();
	        username = getUserName();
	        password = getPassword();				
			ds.setUsername(username);
			ds.setPassword(password);
			ds.setUrl(serverUrl);
			return ds;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConsoleSecurityException e) {
			e.printStackTrace();
		}
		// Reached only when creating the pool or decrypting the password fails, after the stack
		// trace is printed.
		return  null;
    }
}
