package com.intel.console.server.database;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.event.EventMaintainer;
import com.intel.console.server.event.EventParser;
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
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

/**
 * Data access for event retention, low-utilization analysis results, SNMP trap receivers,
 * predefined event settings and email receivers. Each public method gets its own connection from
 * ConnectionProvider and closes it before returning.
 */
public class DatabaseAccess {
    /**
     * Serializes event-table maintenance so two cleanup runs never count and delete at the same
     * time.
     */
    private Lock event_data_lock = new ReentrantLock();
    /**
     * Guards the low-utilization task tables so a save, a delete and a read of the latest task do
     * not interleave within this instance.
     */
    private Lock lowUtilServerLock = new ReentrantLock();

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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);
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
            throw new ConsoleDbException("Error while trying to add analyzing task for low utilization servers", null, -1909456639);
        } catch (SQLException e) {
            String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, -1909456639);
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
                throw new ConsoleDbException("fail to add low util server", null, -1909456638);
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
                throw new ConsoleDbException("fail to add server pattern", null, -1909456638);
            }
        } catch (SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, -1909456638);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

}
