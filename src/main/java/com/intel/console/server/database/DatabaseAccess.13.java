package com.intel.console.server.database;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.bean.dcModel.SSDPDiscoveryTaskInfo;
import com.intel.console.server.bean.sustainability.CefRegion;
import com.intel.console.server.dcModeling.SSDPDiscoverInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.dcm.datalogic.DataLogic;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provide DB access method for different service module.
 */
public class DatabaseAccess {

    /**
     * Serialises all access to the SSDP task and device tables through this instance; the lock is
     * per instance, so only callers sharing one DatabaseAccess are ordered by it.
     */
    private Lock ssdp_discovery_task_lock = new ReentrantLock();
    private static final ObjectMapper mapper = new ObjectMapper();

    public void purgeServerPhoto(int maxServerPhotos) throws ConsoleDbException {
        // Keeps only the newest maxServerPhotos rows that have a photo, ordered by last_modified;
        // every other row is deleted, including rows whose photo is null. A limit of 0 deletes all
        // rows.
        final String sql = "delete from \"T_Server_Photo\" where id not in (select id from \"T_Server_Photo\" where photo is not null order by last_modified desc limit ?);";

        String msg;
        Connection conn = ConnectionProvider.getConnection();
        try (
                PreparedStatement stat = conn.prepareStatement(sql);
        ) {
            stat.setInt(1, maxServerPhotos);
            stat.executeUpdate();
        } catch (SQLException sqlException) {
            msg = "Error while trying to purgeServerPhoto";
            // The negative number passed with each exception is the error code handed to
            // ConsoleDbException.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    public static List<CefRegion> loadCefRefRegion() throws ConsoleDbException {
        final String sql = "SELECT id, continent, country, area FROM \"T_Emission_Factor_Reference\";";
        // The initial capacity is only a sizing hint; the list grows for any number of rows.
        List<CefRegion> retList = new ArrayList<CefRegion>(80);
        String msg;
        Connection conn = ConnectionProvider.getConnection();
        try (
                Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery(sql);
        ) {
            while (rs.next()) {
                CefRegion reg = new CefRegion();
                reg.setId(rs.getInt("id"));
                reg.setContinent(rs.getString("continent"));
                reg.setCountry(rs.getString("country"));
                reg.setArea(rs.getString("area"));
                retList.add(reg);
            }
            return retList;
        } catch (SQLException sqlException) {
            msg = "Error while trying to loadCefRefRegion";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    public static double[][] loadCefRef(int id) throws ConsoleDbException {
        final String sql = "SELECT cef FROM \"T_Emission_Factor_Reference\" WHERE id=?;";
        String msg;
        Connection conn = ConnectionProvider.getConnection();
        try (
                PreparedStatement stat = conn.prepareStatement(sql);) {
            stat.setInt(1, id);
            try (
                    ResultSet rs = stat.executeQuery();) {
                // No row for this id gives null, not an exception.
                if (!rs.next()) {
                    return null;
                }
                String jsonStr = rs.getString("cef");
                try {
                    // The cef column holds a JSON array of arrays of numbers, for example
                    // [[0.4,0.5],[0.3,0.2]].
                    return mapper.readValue(jsonStr, double[][].class);
                } catch (JsonProcessingException e) {
                    // A column that is not valid JSON is logged and treated like a missing id, so
                    // callers see null in both cases.
                    DataLogic.logger.warn("JSON processing exeption in loading cef reference: " + e.getMessage());
                    return null;
                }
            }
        } catch (SQLException sqlException) {
            msg = "Error while trying to loadCefRef";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    /**
     * Returns an empty list when the task has no devices.
     */
    public ArrayList<SSDPDiscoverInfo> getSSDPDiscoveyDeviceList(int taskId)
            throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {

        ArrayList<SSDPDiscoverInfo> ret = new ArrayList<>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // Rows are ordered by address so repeated reads of a task list devices in the same
            // order.
            String query = "select \"task_id\", \"address\", \"serial_number\",\"manufacturer\" ,\"model\",\"model_desc\", \"udn\", \"device_type\", \"name\" from \"T_SSDP_Discovery_Device_Info\" where task_id=? order by address";
            statement = conn.prepareStatement(query);

            statement.setInt(1, taskId);

            res = statement.executeQuery();

            while (res.next()) {
                SSDPDiscoverInfo device = new SSDPDiscoverInfo();
                device.setFriendlyName(res.getString("name"));
                device.setAddress(res.getString("address"));
                device.setSerialNumber(res.getString("serial_number"));
                device.setDeviceType(res.getString("device_type"));
                device.setModel(res.getString("model"));
                device.setModelDesc(res.getString("model_desc"));
                device.setManufacturer(res.getString("manufacturer"));
                device.setUdn(res.getString("udn"));

                ret.add(device);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getSSDPDiscoveyDeviceList");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            // This reader passes its result set to close; the other task readers pass null for it.
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;

    }

    /**
     * Deletes the task row and all its device rows in one call.
     */
    public void deleteSSDPDiscoveryTask(int taskId) throws com.intel.console.server.exception.ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        // The lock is taken after the connection is obtained, and the finally block releases the
        // lock before closing the connection.
        ssdp_discovery_task_lock.lock();

        try {
            // Two statements in one prepared string: the parameters are numbered across both, so 1
            // binds the task row and 2 binds the device rows.
            String sql = "delete from \"T_SSDP_Discovery_Task_Info\" where task_id = ?;"
                    + "delete from \"T_SSDP_Discovery_Device_Info\" where task_id = ?";

            statement = conn.prepareStatement(sql);

            statement.setInt(1, taskId);
            statement.setInt(2, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSSDPDiscoveryTask");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            // The nested finally closes the connection even if unlock throws.
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    /**
     * Returns the task with this id, or null if it does not exist.
     */
    public SSDPDiscoveryTaskInfo getSSDPDiscoveryTaskInfo(int taskId) throws com.intel.console.server.exception.ConsoleDbException {

        SSDPDiscoveryTaskInfo ret = null;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        ssdp_discovery_task_lock.lock();
        try {
            String query = "select \"task_id\", \"create_date\", \"completion_date\" from \"T_SSDP_Discovery_Task_Info\" where task_id=?";

            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);
            res = statement.executeQuery();
            // Returns null when no row exists for the id.
            while (res.next()) {
                SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                // Create and completion dates are copied only for a finished task, so an
                // unfinished task comes back with its id alone.
                if (res.getTimestamp("completion_date") != null) {
                    task.setCreateDate(res.getTimestamp("create_date"));
                    task.setCompletionDate(res.getTimestamp("completion_date"));
                }
                ret = task;
            }
        } catch (SQLException e) {
            // its ok, return what was read so far
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        return ret;
    }

    /**
     * Returns the newest task, finished or not, with its status.
     */
    public SSDPDiscoveryTaskInfo getLatestSSDPDiscoveryTaskInfo() throws com.intel.console.server.exception.ConsoleDbException {

        SSDPDiscoveryTaskInfo ret = null;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        ssdp_discovery_task_lock.lock();
        try {

            // Reads the newest id under the same lock that addSSDPDiscoveryTask holds, so an
            // insert and its id lookup are never interleaved with this read.
            int taskId = getLatestGeneratedId(conn, "T_SSDP_Discovery_Task_Info", "task_id");

            String query = "select \"task_id\", \"create_date\", \"completion_date\",\"status\" from \"T_SSDP_Discovery_Task_Info\" where task_id=?";

            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);
            res = statement.executeQuery();
            // The query matches at most one task id, so this loop keeps the last row read, if any.
            while (res.next()) {
                SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
                task.setTaskId(res.getInt("task_id"));

                task.setCreateDate(res.getTimestamp("create_date"));
                if (res.getTimestamp("completion_date") != null) {

                    task.setCompletionDate(res.getTimestamp("completion_date"));
                }
                // Status is read only here; the other readers leave it unset.
                task.setStatus(res.getInt("status"));
                ret = task;

            }
        } catch (SQLException e) {
            // its ok, return what was read so far
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        return ret;
    }

    public SSDPDiscoveryTaskInfo getLatestCompletedSSDPDiscoveryTaskInfo() throws com.intel.console.server.exception.ConsoleDbException {

        SSDPDiscoveryTaskInfo ret = null;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        ssdp_discovery_task_lock.lock();
        try {

            int taskId = getLatestGeneratedId(conn, "T_SSDP_Discovery_Task_Info", "task_id");

            // Walks task ids downward from the newest one until a row with a completion date is
            // found; ids with no row, or rows still running, are skipped, so after ids 7, 6, 5
            // where only 5 is complete, task 5 is returned.
            while (taskId > 0) {
                String query = "select \"task_id\", \"create_date\", \"completion_date\" from \"T_SSDP_Discovery_Task_Info\" where task_id=?";

                statement = conn.prepareStatement(query);
                statement.setInt(1, taskId);
                res = statement.executeQuery();
                while (res.next()) {
                    SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
                    task.setTaskId(res.getInt("task_id"));
                    if (res.getTimestamp("completion_date") != null) {
                        task.setCreateDate(res.getTimestamp("create_date"));
                        task.setCompletionDate(res.getTimestamp("completion_date"));
                        ret = task;
                        break;
                    }

                }

                // The inner break only leaves the row loop, so this check is what stops the id
                // walk once a completed task is set.
                if (ret != null) {
                    break;
                }
                //try the previous generated task Id
                taskId--;
            }

        } catch (SQLException e) {
            // its ok, return what was read so far
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        return ret;
    }

    public void addSSDPDiscoveryTask(SSDPDiscoveryTaskInfo task) throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ssdp_discovery_task_lock.lock();

        try {
            String sql = "insert into \"T_SSDP_Discovery_Task_Info\"(create_date)  values (?);";

            statement = conn.prepareStatement(sql);

            int index = 1;

            // The create date must be set on the task, because it is dereferenced here.
            statement.setTimestamp(index++, new Timestamp(task.getCreateDate().getTime()));

            statement.executeUpdate();

            // The new id is read back as the newest generated id, not from the insert itself; the
            // lock held here keeps other task methods of this instance from inserting in between.
            int generatedTaskId = getLatestGeneratedId(conn, "T_SSDP_Discovery_Task_Info", "task_id");
            // The caller's task object is updated in place with the generated id.
            task.setTaskId(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addSSDPDiscoveryTask");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void updateSSDPDiscoveryTask(SSDPDiscoveryTaskInfo task) throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ssdp_discovery_task_lock.lock();

        try {
            // There is no space between the table name and "set"; the quoted identifier ends the
            // table name, so the statement still parses.
            String sql = "update \"T_SSDP_Discovery_Task_Info\"" + "set create_date = ?, " + "completion_date = ? , " + "status=?" +
                    " where task_id=" + task.getTaskId();

            statement = conn.prepareStatement(sql);

            int index = 1;

            // Both dates are converted to SQL timestamps, and the create date must not be null.
            statement.setTimestamp(index++, new Timestamp(task.getCreateDate().getTime()));
            // A null completion date is written as SQL NULL, which marks the task as not finished
            // for the readers in this class.
            if (task.getCompletionDate() != null) {
                statement.setTimestamp(index++, new Timestamp(task.getCompletionDate().getTime()));
            } else {
                statement.setTimestamp(index++, null);
            }
            statement.setInt(index++, task.getStatus());

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to updateSSDPDiscoveryTask");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void deleteSSDPDiscoveryDeviceInfo(int taskId) throws com.intel.console.server.exception.ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        ssdp_discovery_task_lock.lock();
        try {
            // Removes only the device rows of the task; the task row itself stays.
            String sql = "delete from \"T_SSDP_Discovery_Device_Info\" where task_id=?";

            statement = conn.prepareStatement(sql);

            statement.setInt(1, taskId);

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteSSDPDiscoveryDeviceInfo");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void saveSSDPDiscoveryDeviceInfo(int taskId, LinkedList<SSDPDiscoverInfo> deviceList) throws com.intel.console.server.exception.ConsoleDbException,
            ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ssdp_discovery_task_lock.lock();
        try {
            String sql = "insert into \"T_SSDP_Discovery_Device_Info\"(\"task_id\",\"address\",\"serial_number\",\"manufacturer\",\"model\",\"model_desc\",\"udn\",\"device_type\",\"name\")" +
                    " values(?, ?, ?, ?, ?, ?, ?, ?, ?)";

            statement = conn.prepareStatement(sql);

            // All devices go in one batch; an empty list sends an empty batch and inserts nothing.
            for (SSDPDiscoverInfo device : deviceList) {
                // The parameter index restarts at 1 for each device because each addBatch takes a
                // full set of nine values.
                int index = 1;
                statement.setInt(index++, taskId);
                statement.setString(index++, device.getAddress());
                statement.setString(index++, device.getSerialNumber());
                statement.setString(index++, device.getManufacturer());
                statement.setString(index++, device.getModel());
                statement.setString(index++, device.getModelDesc());
                statement.setString(index++, device.getUdn());
                statement.setString(index++, device.getDeviceType());
                statement.setString(index++, device.getFriendlyName());

                statement.addBatch();

            }

            // A failure in any batched row is reported as a ConsoleDbException for the whole call.
            statement.executeBatch();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to saveSSDPDiscoveryDeviceInfo");
            throw new com.intel.console.server.exception.ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                ssdp_discovery_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

}
