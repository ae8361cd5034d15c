package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.PropertyBean;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TenantDatabaseAccess {
    /**
     * power_control_task_lock serialises every task read and write made through this instance, and
     * configure_lock serialises configuration writes. Neither lock coordinates with other
     * instances or with other processes that use the same tables.
     */
    private Lock power_control_task_lock = new ReentrantLock();
    private Lock configure_lock = new ReentrantLock();

    //Configuration related methods
    private static HashSet<String> encryptedConfigurations = new HashSet<String>();

    public String getConfigurationEx2(int userId, String configName, boolean isReturnPwd)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // A userId of 0 selects the global table. Any other id selects the per-user table and
            // restricts the query to that user's rows.
            String table = userId == 0 ? "\"T_Configuration\"" : "\"T_User_Configuration\"";
            String userFilter = userId == 0 ? "" : " and \"user_id\"=" + userId;

            String query = "SELECT \"name\", \"value\" FROM " + table + "WHERE \"name\"=?" + userFilter + ";";

            statement = conn.prepareStatement(query);
            statement.setString(1, configName);

            res = statement.executeQuery();

            // A null return means there is no row for this name. An encrypted value that is hidden
            // from the caller comes back as "" instead, so callers can tell the two cases apart.
            if (!res.next()) {
                return null;
            }

            String valueString = res.getString(2);

            // Encrypted values are decrypted only when the caller asks for passwords. Otherwise
            // the stored ciphertext is replaced by "" so it never leaves this method.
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
                sqlException, -1912078079);
        }
        finally {
            // The connection, statement and result set are released on every path, including the
            // early null return.
            ConnectionProvider.close(conn, statement, res);
        }
    }

    public PropertyBean[] getConfiguration(int userId, PropertyBean[] configName)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // This overload always hides encrypted values, because it passes isReturnPwd as false.
        return getConfigurationEx2(userId, configName, false);
    }

    public PropertyBean[] getConfigurationEx2(int userId, PropertyBean[] configName, boolean isReturnPwd)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        // The result array is pre-filled with every requested name and a null value. Names with no
        // matching row keep a null value, and the order follows the request.
        PropertyBean[] ret = new PropertyBean[configName.length];
        for (int i = 0; i < configName.length; i++) {
            ret[i] = new PropertyBean(configName[i].getName(), null);
        }

        try {
            // This builds one placeholder per requested name. For example, three names give
            // "(?,?,?)", and an empty array gives "()".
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

                // Each row fills only the first request entry with the same name because of the
                // break. If a name is requested twice, the later entries keep a null value.
                for (int i = 0; i < configName.length; i++) {
                    if (name.equals(ret[i].getName())) {
                        // Masking is applied per row, using the row's name, with the same rule as
                        // the single-name lookup.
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
                sqlException, -1912078079);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    //update or insert a configuration in DB and return update_count
    public int setConfiguration(int userId, String configName, String value)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // The lock is held from the existence check through to the write. Without it, two callers
        // could both see no row and both insert.
        configure_lock.lock();

        try {
            // A null result is taken to mean there is no row yet, which selects INSERT. Any other
            // result selects UPDATE.
            String existingConf = getConfiguration(userId, configName);

            String sql;
            // The INSERT column order is value, name, date, while the UPDATE order is value, date,
            // name. Because of this, the bindings below swap the name and date positions.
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
            // For an INSERT, the name goes to index 2 and the timestamp to index 3. For an UPDATE,
            // the name goes to index 3 and the timestamp to index 2.
            statement.setString(existingConf == null ? 2 : 3, configName);
            statement.setTimestamp(existingConf == null ? 3 : 2, new Timestamp(new java.util.Date().getTime()));

            int res = statement.executeUpdate();
            return res;

        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, value=%2$s",
                configName, value);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1912078078);
        }
        finally {
            // The lock is released before the connection is closed. It is released even when the
            // encrypter or the statement throws.
            configure_lock.unlock();
            ConnectionProvider.close(conn, statement, null);
        }
    }

    //replace some configurations in DB (delete, then insert) in one transaction
    public void setConfiguration(int userId, PropertyBean[] datas)
        throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // result stays false unless the whole delete-and-insert sequence completes.
        // finalizeOperation receives it so the transaction ends according to whether everything
        // succeeded.
        boolean result = false;

        try {
            // The delete and the batch insert share one transaction, so a failure in the inserts
            // should not leave the names deleted.
            ConnectionProvider.openTransaction(conn);

            String sql;

            String nameSlot = "(";
            for (int i = 0; i < datas.length; i++) {
                if (i > 0) {
                    nameSlot = nameSlot + ",";
                }
                nameSlot += ("?");
            }
            nameSlot += (")");
            // Existing rows for these names are removed first, so the inserts below never collide
            // with an old row.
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

            statement.executeUpdate();

            // The delete statement is closed here because the variable is reused next. The finally
            // block closes only the insert statement.
            statement.close();

            // The insert column order is name, value, date, which is different from the single-row
            // setConfiguration.
            if (userId == 0) {
                sql = "insert into \"T_Configuration\"(\"name\",\"value\",\"modification_date\") values (?,?,?)";
            }
            else {
                sql = "insert into \"T_User_Configuration\"(\"user_id\",\"name\",\"value\",\"modification_date\") "
                    + "values (" + userId + ",?,?,?)";
            }

            statement = conn.prepareStatement(sql);

            for (PropertyBean data : datas) {
                // The parameter index restarts at 1 for each batched row.
                int index = 1;
                String name = data.getName();
                String value = data.getValue();

                // Each value is encrypted before binding if its name is in the encrypted set, just
                // as in the single-row setConfiguration.
                if (encryptedConfigurations.contains(name)) {
                    value = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(value);
                }

                statement.setString(index++, name);
                statement.setString(index++, value);
                statement.setTimestamp(index++, new Timestamp(new java.util.Date().getTime()));
                statement.addBatch();
            }

            statement.executeBatch();
            result = true;

        }
        catch (SQLException sqlException) {
            String msg = "Error while trying to update Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1912078078);
        }
        finally {
            try {
                // The nested finally closes the connection even if finalizeOperation throws.
                ConnectionProvider.finalizeOperation(conn, result, "save configurations");
            }
            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void removeConfigurations(int userId, PropertyBean[] datas)
        throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        // The lock is taken after the connection is obtained. It is released in the finally block
        // before the transaction is finalised.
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
            // A userId of 0 targets the global table. -1 deletes the named settings for every
            // user. Any other id deletes them only for that user.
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

            // The flag is set only after the delete has run, so finalizeOperation sees false on
            // any exception.
            result = true;

        }
        catch (SQLException sqlException) {
            String msg = "Error while trying to remove Configuration";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1912078078);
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
     * The insert and the lookup of the generated id both run under the task lock. This keeps
     * another insert through this instance from landing between them and changing the latest id.
     */
    public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {

            String sql;
            // Schedule type 2 stores four extra columns: start_time, days, start_date and
            // end_date. Other types store only the first nine columns.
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
            // The order of the bindings must match the column list in the SQL above. The four
            // extra bindings come last.
            int index = 1;
            statement.setInt(index++, task.getGroup_id());
            statement.setString(index++, task.getTask_name());
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
            statement.setInt(index++, task.getTask_type());
            statement.setInt(index++, task.getOption());
            statement.setInt(index++, task.getProgress());
            statement.setInt(index++, task.getSchedule_type());
            // A new task always starts with hasResult set to false.
            statement.setBoolean(index++, false);
            if (task.getSchedule_type() == 2) {
                statement.setInt(index++, task.getStart_time());
                // The days are packed into a bitmask, with day d setting bit d. For example, days
                // {1,3} give 2|8 = 10. A null or empty array stores 0. The readers below decode
                // only bits 1 to 7.
                int[] days = task.getDays();
                int daysBit = 0;
                if ((days != null) && (days.length > 0)) {
                    for (int day : days) {
                        daysBit |= (1 << day);
                    }
                }
                statement.setInt(index++, daysBit);
                // Missing start and end dates are stored as SQL NULL rather than failing.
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
                sqlException, -1912078078);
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

    public void addPowerControlTaskInfo(int taskId, PowerControlTaskInfo task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // The task lock is shared with the task table operations, so info inserts are serialised
        // with them.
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
                sqlException, -1912078078);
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

    public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            // groupId is an int concatenated into the SQL, so it can only contribute digits and a
            // sign.
            String sql = "select * from \"T_Power_Control_Task\" where group_id =" + groupId;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<PowerControlTask>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
                // create_date and scheduled_date must be non-null in every row, because getTime()
                // is called on them directly.
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setProgress(res.getInt("progress"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                // The schedule fields are read only for type 2, matching what addPowerControlTask
                // writes.
                if (task.getSchedule_type() == 2) {
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    // A bitmask of 0 leaves days, start_date and end_date unset, even if the date
                    // columns hold values.
                    if (daysBit != 0) {
                        ArrayList<Integer> daysList = new ArrayList<Integer>(7);
                        // Bits 1 to 7 are tested. For example, a stored 10 decodes to days {1,3}.
                        // Bit 0 and bits above 7 are ignored.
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
                        // The list is copied to an int array in ascending day order.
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
                // group_id is taken from the argument rather than the row, since the query already
                // filtered on it.
                task.setGroup_id(groupId);
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1912078079);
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

    public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            // Only task_id and task_name are loaded, and the other fields keep their defaults.
            String sql = "select task_id, task_name from \"T_Power_Control_Task\"" 
                    + "where task_id =" + task_id;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();
            PowerControlTask task = null;
            // If several rows matched, the last one wins. If none matched, the method returns
            // null.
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
                sqlException, -1912078079);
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

    public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {
            // A task is active when its progress is below 100. Recurring tasks of schedule type 2
            // are always included, whatever their progress.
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
                    // The bitmask is decoded the same way as in getPowerControlTaskwithDetails:
                    // bits 1 to 7, ascending, with dates read only when the mask is nonzero.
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
                sqlException, -1912078079);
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
            // type 2, and group_id is taken from each row.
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
                    // The bitmask is decoded the same way here: bits 1 to 7, ascending, with dates
                    // read only when the mask is nonzero.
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
                sqlException, -1912078079);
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
}
