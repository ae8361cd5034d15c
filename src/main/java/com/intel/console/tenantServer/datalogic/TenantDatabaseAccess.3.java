package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.event.EventParser;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TenantDatabaseAccess {

    private Lock lowUtilServerLock = new ReentrantLock();

    /**
     * Writes the analysis rows for one task in two batches, servers first and then patterns. Both
     * batches use the caller's connection, which is left open, so any transaction or commit stays
     * with the caller. A result array shorter than its input list is reported as a
     * ConsoleDbException carrying the same code as an SQLException here.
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
                st.setFloat(4, (float) server.getEstimatedAverageUtilization());
                st.setFloat(5, (float) server.getEstimatedDistributionUtilization());
                st.setFloat(6, (float) server.getScore());
                st.setString(7, server.getPotentialEnergySave());
                st.addBatch();
            }
            int[] res = st.executeBatch();
            // The statement is closed here because the variable is then reused for the pattern
            // insert. The finally block only closes whatever st holds last.
            st.close();
            // executeBatch returns one update count per queued row. Comparing lengths catches a
            // batch that did not run every row; an empty server list gives 0 against 0 and passes.
            if (res.length != servers.size()) {
                throw new ConsoleDbException("fail to add low util server", null, -1909456638);
            }
            sql = "insert into \"T_Pattern_Task_Info\"(task_id, entity_id, pattern, score) values (?, ?, ?, ?)";
            // The pattern rows share the task id with the server rows, so getLowUtilServers can
            // read both sets back by that one id.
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
                throw new ConsoleDbException("fail to add server pattern", null, -1909456638);
            }
        } catch (SQLException e) {
            throw new ConsoleDbException("fail to add lus server pattern", e, -1909456638);
        } finally {
            ConnectionProvider.close(null, st, null);
        }
    }


    /**
     * Deletes every row of the task table, not just one task, while holding the same lock as
     * getLowUtilServers. A reader therefore never sees the table partway through a delete.
     */
    public void delLowUtilServers() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // The lock is taken after the connection is obtained. If getConnection throws, the lock is
        // never taken, and the finally block, which it never reaches, does not unlock.
        lowUtilServerLock.lock();
        try {
            String sql = "delete from \"T_Low_Util_Task\"";
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = "Error while trying to delLowUtilServers";
            throw new ConsoleDbException(msg, sqlException, -1909456637);
        } finally {
            // The lock is released before the connection is closed, so other callers are not held
            // up by the close.
            lowUtilServerLock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns the newest task, chosen by highest id rather than by timestamp, together with its
     * server and pattern rows. Returns null when no task exists.
     */
    public UtilAnalysisResponse getLowUtilServers() throws ConsoleDbException {
        String sql = "select id, timestamp from \"T_Low_Util_Task\" order by id DESC limit 1";
        String sqlInfo = "select entity_id, idle_power, avg_util, dist_util, score, energy_save from \"T_Low_Util_Task_Info\" where task_id = ?";
        String sqlPat = "select entity_id, pattern, score from \"T_Pattern_Task_Info\" where task_id = ?";
        PreparedStatement st = null;
        ResultSet rs = null;
        Connection conn = ConnectionProvider.getConnection();
        // This shares the lock with delLowUtilServers, so the task row and its info rows are read
        // as a set that no delete changes in between.
        lowUtilServerLock.lock();
        try {
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            // The early return still passes through finally, so the lock is released and the
            // resources are closed.
            if (!rs.next()) {
                return null;
            }
            UtilAnalysisResponse res = new UtilAnalysisResponse();
            int taskId = rs.getInt(1);
            // This copies the SQL timestamp into a plain java.util.Date. A null timestamp column
            // would throw NullPointerException here, which the SQLException handler does not
            // catch.
            res.setTimestamp(new Date(rs.getTimestamp(2).getTime()));
            // The first query's statement and result set are closed by hand because st and rs are
            // reused. Only the last pair is closed in finally.
            st.close();
            rs.close();

            st = conn.prepareStatement(sqlInfo);
            st.setInt(1, taskId);
            rs = st.executeQuery();
            // When there are no rows, an empty array is set instead of null, so callers can
            // iterate it without a null check. The same rule applies to patterns.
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
            // Patterns are read with the same task id, giving the pair written by trySaveTaskInfo.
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
        // Groups receivers by owner id. The ORDER BY keeps each owner's list in receiver_id order,
        // because entries are appended as rows arrive.
        HashMap<Integer, LinkedList<SnmpTrapRecieverData>> ownerIdReceiversMap =
                new HashMap<Integer, LinkedList<SnmpTrapRecieverData>>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // The quoted column list ends without a space before "from". This works only because
            // the closing quote of "community" separates the tokens.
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
                // The list for an owner is created the first time that owner appears. Owners with
                // no receivers get no key at all, rather than an empty list.
                if (destination == null) {
                    destination = new LinkedList<SnmpTrapRecieverData>();
                    ownerIdReceiversMap.put(data.getOwnerId(), destination);
                }
                destination.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getSnmpTrapRecievers");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                sqlException.getMessage()), sqlException, -1912078079);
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
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // add reciever
            String sql = "insert into \"T_Tenant_Snmp_Trap_Reciever\"" +
                    "(owner_id,destination,port,community) " +
                    " values (?,?,?,?);";
            statement = conn.prepareStatement(sql);

            // Parameters are bound by a running index, so the order of these setters must match
            // the column order in the SQL.
            int index = 1;
            statement.setInt(index++, data.getOwnerId());
            statement.setString(index++, data.getDestination());
            statement.setInt(index++, data.getPort());
            statement.setString(index++, data.getCommunity());
            statement.executeUpdate();

            // The new id is read back with getLatestGeneratedId on the same connection, instead of
            // from the insert statement's generated keys, and then stored into the caller's
            // object.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Tenant_Snmp_Trap_Reciever", "reciever_id");
            data.setId(generatedTaskId);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSnmpTrapReciever");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()), sqlException,
                    -1912078078);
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
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // The id is concatenated into the SQL text as an int, and the other values are bound.
            // Only the three placeholders are numbered from 1.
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
                    -1912078078);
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
                    -1912078078);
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
        // The result is an empty list, never null, when the table has no rows.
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

                // Fixed-width character columns can come back padded with spaces. trim removes the
                // padding, so the event type matches string comparisons elsewhere. A null column
                // would throw NullPointerException here.
                data.setEventType(res.getString("event_type").trim());
                data.setCategory(res.getString("category").trim());
                data.setSeverity(res.getString("severity").trim());
                data.setRegister(res.getBoolean("register"));
                // Email support is worked out from the already filled type, category and severity.
                // It is not stored, so this call must come after those setters.
                data.setSupportEmail(EventParser.supportEmailForPredefinedEvent(data));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getPredefinedEventSettings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                sqlException.getMessage()), sqlException,
                    -1912078079);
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
        // All register flags are updated in one transaction. finalizeOperation is given
        // transaction_result, which is true only after the batch ran.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean transaction_result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Predefined_Event_Settings\" set \"register\" = ? where \"event_type\" = ?";
            statement = conn.prepareStatement(sql);

            // Each setting updates rows by event_type. A type with no row updates nothing and
            // raises no error. An empty list runs an empty batch.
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
                    -1912078078);
        } finally {
            // finalizeOperation runs before close. When an exception escapes, transaction_result
            // is still false when it is called.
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
        // This has the same grouping rules as getSnmpTrapRecievers: ordered by owner, then by
        // receiver id, with owners that have no rows left out.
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
                // Passwords are stored encrypted and are decrypted for each row here. Any failure
                // from the decrypter passes through as ConsoleInternalException or
                // ConsoleSecurityException, not as ConsoleDbException.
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
                sqlException.getMessage()), sqlException, -1912078079);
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
            // The password is encrypted before it is bound, so the column never holds the plain
            // value given by the caller.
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
                    -1912078078);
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
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // The receiver id is built into the SQL text, so the nine placeholders run from smtp
            // to email_event in this order. Here too, "set" follows the table name's closing quote
            // with no space.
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
            // The password is encrypted again on every edit. The caller must therefore supply the
            // plain password, not the value already stored.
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
                    -1912078078);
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
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }


    /**
     * Any failure returns false, which means Celsius; this includes a missing config, where
     * equalsIgnoreCase on null throws NullPointerException. Only the exact text "1", in any case,
     * means Fahrenheit.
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
     * Returns null when the rate is missing or cannot be parsed, so callers can tell an unset rate
     * apart from 0.0. No warning is logged.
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
     * Returns an empty string on failure. A config that exists but is null is returned as null.
     */
    public String getElectricityRateCurrencyConfiguration() {
        try {
            return getInstance().getConfiguration(0, "electricity_rate_currency");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Defaults to 0 when missing or not numeric.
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
     * Per-user setting. -1 is returned on any failure, including a missing value, since
     * parseInt(null) throws.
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
     * The entity id is stored as its decimal text, and getDashboardEntityConfiguration parses it
     * back.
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
        // A null component or an entity id of 0 or less stores nothing but still returns true.
        // false is returned only when the store itself fails.
        if ((componentName != null) && (entityId > 0)) {
            // The key has the form "ACFS:<entityId>:<componentName>", so entity 12 with component
            // "fan" gives "ACFS:12:fan". ifComponentFaultAcked must build exactly the same key.
            String confname = "ACFS:" + entityId
                    + ":" + componentName;
            try {
                // The key is stored under user 0, which makes the acknowledgement global rather
                // than per user.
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
        try {
            String confname = "ACFS:" + entityId
                    + ":" + compName;
            // Only the value "1", in any case, counts as acknowledged. A missing key, any other
            // value, or an error all give false.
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
        // Passes false to getConfigurationEx2. Going by this method's own comment, the flag keeps
        // password values out of the result.
        return getConfigurationEx2(userId, configName, false);
    }


}
