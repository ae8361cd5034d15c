package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.policycontrol.EPRInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Database access for tenant discovery, import, event, and EPR task records,
 * plus low utilization server saving.
 */
public class TenantDatabaseAccess {

    /**
     * volatile makes the instance reference written by getInstance visible to other threads.
     */
    private static volatile TenantDatabaseAccess instance;

    /**
     * Each lock serializes this instance's access to one table group. Discovery tasks, import
     * tasks, EPR records, events, low utilization saves and EPR actions each have their own lock,
     * so operations on different groups do not block each other.
     */
    private Lock discovery_task_lock = new ReentrantLock();
    private Lock import_task_lock = new ReentrantLock();

    private Lock epr_task_lock = new ReentrantLock();

    private Lock event_data_lock = new ReentrantLock();

    private Lock lowUtilServerLock = new ReentrantLock();
    /**
     * Guards T_EPR_Action only. T_EPR_Record uses epr_task_lock.
     */
    private Lock epr_action_lock = new ReentrantLock();

    public void editDiscoveryTask(DiscoveryTaskInfo task)
        throws ConsoleDbException, ConsoleInternalException,
        ConsoleSecurityException
    {
        // The connection is obtained before the lock. If getConnection throws, the lock is never
        // taken, so no unlock is needed.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        discovery_task_lock.lock();
        try {
            String sql = "update \"T_Discovery_Task_Info\"set create_date = ?, protocol = ?, " +
                "start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, " +
                "discovered_count = ?, elapsed = ?," +
                "begin_date = , schedule_type = ?, specific_time = ?, interval_type = ?, " +
                "interval_days = ?, start_date = ?, end_date = ?, " +
                "has_cpu_telemetry = ?, new_added_count = ? where task_id = " + task.getTaskId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            // Parameters are bound strictly by position, so the setter order must follow the
            // placeholder order in the SQL text.
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setString(index++, task.getProtocolType());
            statement.setString(index++, task.getStartIp());
            statement.setString(index++, task.getEndIp());
            statement.setString(index++, task.getNetMask());
            String protoclInfoString = null;
            // Joins the protocol properties as name=value pairs separated by ';'. For example, two
            // properties give "user=a;port=161". With no properties the string stays null, and
            // that null is what is passed to encrypt.
            for (PropertyBean prop : task.getProtocolInfo()) {
                if (protoclInfoString == null) {
                    protoclInfoString = prop.getName() + "=" + prop.getValue();
                } else {
                    protoclInfoString =
                        protoclInfoString + ";" + prop.getName() + "=" + prop.getValue();
                }
            }
            // Protocol info is stored only in encrypted form, using the database password
            // encrypter.
            String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(
                protoclInfoString);
            statement.setString(index++, protocol);
            statement.setInt(index++, task.getDiscoveredCount());
            statement.setInt(index++, (int) task.getElapsed());
            statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
            statement.setBoolean(index++, task.isCpuTelemetryCap());
            statement.setInt(index++, task.getNewAddedCount());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editDiscoveryTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            // Unlocking sits in its own try so the connection and statement are still closed if
            // unlock throws.
            try {
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void editImportTask(ImportTaskInfo task)
        throws ConsoleDbException, ConsoleInternalException,
        ConsoleSecurityException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        import_task_lock.lock();
        try {
            // The task id is concatenated into the SQL text. Only the three counters and the date
            // are bound.
            String sql = "update \"T_Import_Task_Info\"set imported_count = ?, failed_count = ?," +
                "end_date = ? where task_id = " + task.getTaskId();
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, task.getSuccessCount());
            statement.setInt(index++, task.getFailCount());
            // getEnd_date must be non-null, because its time is read directly here.
            statement.setTimestamp(index++, new Timestamp(task.getEnd_date().getTime()));

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editImportTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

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
            // Unlike editImportTask, the task id is bound as the fifth parameter.
            statement.setInt(index++, task.getTaskId());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editImportTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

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
            // The parameter index restarts at 1 for each task, since every addBatch captures one
            // full set of four values. An empty list adds no rows to the batch.
            for (GeneralTaskInfo task : tasks) {
                int index = 1;
                statement.setInt(index++, task.getSuccessCount());
                statement.setInt(index++, task.getFailCount());
                statement.setLong(index++, task.getElapsed());
                // This is the last placeholder, so the index is not advanced.
                statement.setInt(index, task.getTaskId());

                statement.addBatch();
            }
            // All rows are sent together under the import task lock. If a row fails, the
            // SQLException is wrapped like any other failure.
            statement.executeBatch();
        } catch (SQLException sqlException) {
            final String msg = String.format("Error while trying to editImportTask");
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the largest value in the column, not a value generated by this connection. The
     * caller's connection is used and left open, and only the statement and result set are closed.
     * Table and field are pasted into quoted identifiers, so they must be identifier names, not
     * user input.
     */
    public int getLatestGeneratedId(Connection connect, String table, String field)
        throws ConsoleDbException
    {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            String sql = "select max(\"" + field + "\") from \"" + table + "\"";
            statement = connect.prepareStatement(sql);
            result = statement.executeQuery();
            // An aggregate always yields one row. On an empty table the value is SQL NULL, which
            // getInt reads as 0.
            if (result.next()) {
                int generatedId = result.getInt(1);
                return generatedId;
            } else {
                throw new ConsoleDbException("failed to get latest generated value for " + field,
                    -1912078078);
            }
        } catch (SQLException sqlException) {
            final String msg = String.format("failed to get latest generated value for " + field);
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(null, statement, result);
        }
    }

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
                sqlException, -1912078078);
        } finally {
            try {
                discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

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
                sqlException, -1912078078);
        } finally {
            try {
                import_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public int addEvent(EventData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        event_data_lock.lock();
        try {
            ConnectionProvider.openTransaction(conn);
            // The id is drawn from the sequence first so it can be written into the row and
            // returned to the caller. If no row comes back, id stays 0 and 0 is what gets inserted
            // and returned.
            String sql = "SELECT nextval('\"T_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();
            if (ret.next()) {
                id = ret.getInt(1);
            }
            // The first statement and result set are closed by hand because the variables are
            // reused for the insert. Only the last pair reaches the close in finally.
            ret.close();
            statement.close();

            // Both statements share one prepared string. Parameter 1 is the id for the delete and
            // parameters 2 to 14 fill the insert. Any row that already holds this sequence value
            // is removed, so the insert cannot collide with it. Both run in the transaction opened
            // above.
            sql = "delete from \"T_Event\" where id = ?;";
            sql += "INSERT INTO \"T_Event\""
                + "(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", "
                + "\"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\")"
                + " VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            String eventType = data.getEventType();
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            statement.setInt(fieldIndex++, id);
            statement.setInt(fieldIndex++, id);
            statement.setString(fieldIndex++, data.getDescription());
            // getTimestamp must be non-null, because its time is read directly here.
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
            // Commits the delete and insert together. The catch block below rolls them back
            // together.
            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException sqlException) {
            // Rollback comes before the exception is built. A rollback failure is only logged, so
            // the caller still sees the original SQL error.
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            final String msg = String.format(
                "Error while trying to add a event: id=%1$s, description=%2$s",
                data.getId(),
                data.getDescription());
            throw new ConsoleDbException(
                String.format("%1$s; sqlException: %2$s", msg,
                    sqlException.getMessage()),
                sqlException, -1912012540);
        } finally {
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, ret);
            }
        }
        return id;
    }

    public void removeEvent(int[] eventIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        event_data_lock.lock();
        try {
            // Null or empty input still takes a connection and the lock, but runs no statement.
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
                sqlException, -1912012539);
        } finally {
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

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
                sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Builds one "?" per id, joined by commas. For example, length 3 gives "?,?,?". The capacity
     * length * 2 matches the text before the trailing comma is removed. Callers must pass a length
     * of at least 1, and every caller here checks for a non-empty array first.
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

    public void deleteEPRActionInfo(int[] ids) throws ConsoleDbException {
        // Null or empty input returns before a connection is taken or the lock is acquired.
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
                sqlException, -1912078078);
        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void deleteEPRTaskInfo(int[] ids, boolean byRoom) throws ConsoleDbException {
        // Null or empty input returns before a connection is taken or the lock is acquired.
        if (ids == null || ids.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        epr_task_lock.lock();
        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = null;
            // Chooses the column the ids are matched against. The same ids are bound either way.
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
                sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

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
                // A room-level record is one whose room_id equals its entity_id. getEPRTaskInfo
                // returns the opposite set.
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
                // With no room ids, every room-level record is returned, oldest start date first.
                // The id-filtered branch above applies no ordering.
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
                sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
        // When nothing matches, this returns an empty array rather than null.
        return ret.toArray(new EPRInfo[0]);
    }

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
                    // Both branches skip room-level rows. The flag only chooses whether the ids
                    // are matched against room_id or entity_id.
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
                // With null or empty ids, every non-room-level record is returned, in no set
                // order.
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
                sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
        // When nothing matches, this returns an empty array rather than null.
        return ret.toArray(new EPRInfo[0]);
    }

    public static TenantDatabaseAccess getInstance() {
        if (instance == null) {
            instance = new TenantDatabaseAccess();
        }

        return instance;
    }

    public void saveLowUtilServers(ArrayList<LowUtilizationServer> servers, ArrayList<PowerPattern> patterns)
        throws ConsoleDbException
    {
        // conn stays null until getConnection succeeds. If that call throws, the finally block
        // skips finalizing and closing.
        Connection conn = null;
        boolean isSuccess = false;
        lowUtilServerLock.lock();
        try {
            conn = ConnectionProvider.getConnection();
            ConnectionProvider.openTransaction(conn);
            // The task row is inserted first so its generated id can be passed to trySaveTaskInfo.
            // Both writes use the same connection and transaction, so they commit or roll back as
            // one unit.
            trySaveTaskInfo(trySaveTask(conn), conn, servers, patterns);
            // Set only after both saves return. Any exception leaves it false, and
            // finalizeOperation is then told the operation failed.
            isSuccess = true;
        } finally {
            // The lock is released before the transaction is finalized, so the commit or rollback
            // runs outside the lock.
            lowUtilServerLock.unlock();
            if (conn != null) {
                try {
                    // The nested finally closes the connection even if finalizing throws.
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

    private int trySaveTask(Connection conn) throws ConsoleDbException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // "returning id" sends back the generated key in the same round trip. That is why the
            // insert runs through executeQuery and reads a result row.
            String sql = "insert into \"T_Low_Util_Task\"(timestamp) values (?) returning id;";
            // A scrollable, updatable result set is requested for the returned id. Only its first
            // row is read.
            st =
                conn.prepareStatement(
                    sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
            Date now = new Date();
            st.setTimestamp(1, new Timestamp(now.getTime()));
            rs = st.executeQuery();
            // A missing row is reported with the same error code as an SQL failure.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new ConsoleDbException(
                    "Error while trying to add analyzing task for low utilization servers",
                    null,
                    -1909456639);
            }
        } catch (SQLException e) {
            final String msg = "Error while trying to add analyzing task for low utilization servers";
            throw new ConsoleDbException(msg, e, -1909456639);
        } finally {
            ConnectionProvider.close(null, st, rs);
        }
    }

}
