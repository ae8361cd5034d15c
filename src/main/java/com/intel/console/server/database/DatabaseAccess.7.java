package com.intel.console.server.database;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.exception.ConsoleDbException;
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

/**
 * Data access for power control tasks and their per-entity results. Every method takes
 * power_control_task_lock, so calls on the same instance run one at a time.
 */
public class DatabaseAccess {
    private Lock power_control_task_lock = new ReentrantLock();

    public void addPowerControlTask(PowerControlTask task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        String sql;
        PreparedStatement statement = null;
        // The lock is held past executeUpdate until getLatestGeneratedId returns. No other insert
        // through this instance can land between them, so the id read back belongs to this row.
        power_control_task_lock.lock();
        try {
            // Schedule type 2 adds start_time, days, start_date and end_date. Both statements must
            // keep the same first nine columns, because the setters below fill them in that order.
            if(task.getSchedule_type() == 2)
                sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, option, progress, schedule_type, \"hasResult\", start_time, days, start_date, end_date)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            else
                sql = "insert into \"T_Power_Control_Task\" (group_id, task_name, create_date, scheduled_date, task_type, option, progress, schedule_type, \"hasResult\")  VALUES (?,?,?,?,?,?,?,?,?)";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, task.getGroup_id());
            statement.setString(index++, task.getTask_name());
            statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
            statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
            statement.setInt(index++, task.getTask_type());
            statement.setInt(index++, task.getOption());
            statement.setInt(index++, task.getProgress());
            statement.setInt(index++, task.getSchedule_type());
            // hasResult always starts false. updatePowerControlTaskProgress sets it true when
            // progress reaches 100.
            statement.setBoolean(index++, false);
            // These setters continue from index 10 and must follow the extra column order of the
            // type 2 statement.
            if(task.getSchedule_type() == 2){
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                // Each day number becomes one bit, bit (1 << day). For example, days {1, 3, 5}
                // give 2 | 8 | 32 = 42. A null or empty array stores 0. Duplicate days set the
                // same bit, so they collapse. The readers decode only bits 1 to 7, so only day
                // values 1 to 7 come back out.
                int daysBit = 0;
                if(days != null && days.length > 0) {
                    for (int day : days)
                        daysBit = daysBit | (1 << day);
                }
                statement.setInt(index++, daysBit);
                // A null start or end date is stored as SQL NULL rather than raising an error.
                statement.setTimestamp(index++, task.getStart_date() != null? new Timestamp(task.getStart_date().getTime()): null);
                statement.setTimestamp(index++, task.getEnd_date() != null? new Timestamp(task.getEnd_date().getTime()): null);
            }
            statement.executeUpdate();
            // The generated id is written back into the caller's task object, so it can be used
            // for addPowerControlTaskInfo.
            int generatedTaskId = getLatestGeneratedId(conn, "T_Power_Control_Task", "task_id");
            task.setTask_id(generatedTaskId);

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add power control task");
            // Failures while writing use code -1912078078, and failures while reading use
            // -1912078079. The original SQLException is kept as the cause.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }finally {
            // The unlock runs first, and the nested finally still closes the connection if unlock
            // throws.
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Adds one result row for a single entity under the given task id. The taskId argument is used
     * in place of any id held by the info object.
     */
    public void addPowerControlTaskInfo(int taskId, PowerControlTaskInfo task) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        String sql;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
           sql = "insert into \"T_Power_Control_Task_Info\" (task_id, entity_id, ip_addr, result)  VALUES (?,?,?,?)";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, taskId);
            statement.setInt(index++, task.getEntity_id());
            statement.setString(index++, task.getIp());
            statement.setInt(index++, task.getResult());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns every task of one group with all columns, or an empty array when none match.
     */
    public PowerControlTask[] getPowerControlTaskwithDetails(int groupId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            // The group id is an int, so the concatenated text can only be a number.
            String sql = "select * from \"T_Power_Control_Task\" where group_id =" + groupId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
                // create_date and scheduled_date are read without a null check, so these columns
                // are expected to hold a value on every row.
                task.setCreate_date(new Date(res.getTimestamp("create_date").getTime()));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setProgress(res.getInt("progress"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                // The recurrence fields are read only for schedule type 2. Other types leave them
                // at the bean defaults.
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    // A zero mask leaves days, start_date and end_date unset, even when the date
                    // columns hold values.
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<>(7);
                        // This loop decodes the mask written at insert time, checking bits 1 to 7.
                        // For example, a mask of 42 yields days [1, 3, 5] in ascending order.
                        for(int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare)
                                try{
                                    daysList.add(i);
                                }catch (Exception e){}
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i: daysList)
                            days[index++] = i;
                        task.setDays(days);
                        if(res.getTimestamp("start_date") != null)
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null)
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }

                // The group id comes from the argument, because every row matched it in the where
                // clause.
                task.setGroup_id(groupId);
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns only the id and name. It returns null when no row matches, and if more than one row
     * matched, the last one read wins.
     */
    public PowerControlTask getPowerControlTask(int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select task_id, task_name from \"T_Power_Control_Task\"" +
                    "where task_id =" + task_id;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();

            PowerControlTask task = null;
            while (res.next()) {
                task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setTask_name(res.getString("task_name"));
            }
            return task;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Active means progress below 100, or schedule type 2. Recurring tasks therefore stay listed
     * even after a run reaches 100.
     */
    public PowerControlTask[] getActivePowerControlTasks() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\"" +
                    "from \"T_Power_Control_Task\" where progress < 100 or schedule_type = 2";
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setGroup_id(res.getInt("group_id"));
                // Unlike getPowerControlTaskwithDetails, this method sets no task name, create
                // date or progress. Callers see the bean defaults for those fields.
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<>(7);
                        // This is the same bits 1 to 7 decoding used in
                        // getPowerControlTaskwithDetails, and an ascending list results.
                        for(int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare)
                                try{
                                    daysList.add(i);
                                }catch (Exception e){}
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i: daysList)
                            days[index++] = i;
                        task.setDays(days);

                        if(res.getTimestamp("start_date") != null)
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null)
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * The query is the same as in getActivePowerControlTasks, and group_id is not used in it. Each
     * task's group comes from its own row.
     */
    public PowerControlTask[] getPowerControlTasks(int group_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res = null;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select task_id, group_id, scheduled_date, task_type, option, schedule_type, start_time, days, start_date, end_date, \"hasResult\"" +
                    "from \"T_Power_Control_Task\" where progress < 100 or schedule_type = 2";
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            ArrayList<PowerControlTask> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTask task = new PowerControlTask();
                task.setTask_id(res.getInt("task_id"));
                task.setGroup_id(res.getInt("group_id"));
                task.setScheduled_date(new Date(res.getTimestamp("scheduled_date").getTime()));
                task.setTask_type(res.getInt("task_type"));
                task.setOption(res.getInt("option"));
                task.setSchedule_type(res.getInt("schedule_type"));
                task.setHasResult(res.getBoolean("hasResult"));
                if(task.getSchedule_type() == 2){
                    task.setStart_time(res.getInt("start_time"));
                    int daysBit = res.getInt("days");
                    if(daysBit != 0){
                        ArrayList<Integer> daysList = new ArrayList<>(7);
                        for(int i = 1; i < 8; i++) {
                            int compare = 1 << i;
                            if ((daysBit & compare) == compare)
                                try{
                                    daysList.add(i);
                                }catch (Exception e){}
                        }
                        int[] days = new int[daysList.size()];
                        int index = 0;
                        for (Integer i: daysList)
                            days[index++] = i;
                        task.setDays(days);

                        if(res.getTimestamp("start_date") != null)
                            task.setStart_date(new Date(res.getTimestamp("start_date").getTime()));
                        if(res.getTimestamp("end_date") != null)
                            task.setEnd_date(new Date(res.getTimestamp("end_date").getTime()));
                    }
                }
                results.add(task);
            }
            return results.toArray(new PowerControlTask[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                // This method also passes its result set to close, while several other methods
                // pass null.
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

    /**
     * Returns one entry per entity result row for the task, or an empty array when none exist.
     */
    public PowerControlTaskInfo[] getPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id, ip_addr, result from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + taskId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();

            ArrayList<PowerControlTaskInfo> results = new ArrayList<>();
            while (res.next()) {
                PowerControlTaskInfo task = new PowerControlTaskInfo();
                task.setEntity_id(res.getInt("entity_id"));
                task.setIp(res.getString("ip_addr"));
                task.setResult(res.getInt("result"));
                results.add(task);
            }
            return results.toArray(new PowerControlTaskInfo[results.size()]);
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * Lists the entity ids that already have a result row for the task. A duplicate row for an
     * entity appears twice.
     */
    public LinkedList<Integer> getFinishedPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        ResultSet res = null;
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + taskId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();

            LinkedList<Integer> results = new LinkedList<>();
            while (res.next()) {
                results.add(res.getInt("entity_id"));
            }
            return results;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

    /**
     * Deletes only the task row. Its info rows are removed separately through
     * removePowerControlTaskInfo.
     */
    public void removePowerControlTask(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try{
            String sql = "delete from \"T_Power_Control_Task\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        }catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removePowerControlTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try{
            String sql = "delete from \"T_Power_Control_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        }catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task result");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }finally {
            try{
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    /**
     * A null or empty array returns before any connection is taken. This also avoids building an
     * "in ()" clause with no placeholders.
     */
    public void removePowerControlTaskByGroup(int[] groups) throws ConsoleDbException {
        if (groups == null || groups.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            // One placeholder per group keeps the bound parameters aligned with the array, so
            // groups {4, 9} bind to positions 1 and 2.
            String idsPlaceHoldes = getIdsPlaceHolders(groups.length);
            String sql = "delete from \"T_Power_Control_Task\" where group_id in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : groups) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void updatePowerControlTaskProgress(int task_id, int progress) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql;
            // Only an exact value of 100 marks the task as having a result. Other values change
            // progress alone and leave hasResult as it was.
            if(progress == 100)
                sql = "update \"T_Power_Control_Task\"" +
                    "set progress = ?, \"hasResult\" = true where task_id = ?";
            else
                sql = "update \"T_Power_Control_Task\"" +
                    "set progress = ? where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, progress);
            statement.setInt(2, task_id);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }  finally {
            try {
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * When isEdit is true, the edited schedule is stored and progress is reset to 0, and hasResult
     * is not touched. When isEdit is false, only the run state is written: progress, hasResult and
     * the next scheduled date.
     */
    public void updatePowerControlTask(PowerControlTask task, boolean isEdit) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            if(isEdit){
                String sql = "update \"T_Power_Control_Task\"" +
                        "set task_name = ?,  scheduled_date= ?, progress = 0, option = ?, schedule_type = ?, start_time=?, days = ?, start_date = ?, end_date = ? where task_id = ?";
                statement = conn.prepareStatement(sql);
                int index = 1;
                statement.setString(index++, task.getTask_name());
                statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(index++, task.getOption());
                statement.setInt(index++, task.getSchedule_type());
                // start_time and days are written whatever the schedule type is. For types other
                // than 2 they hold whatever the bean carries.
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                // The days are encoded with the same per-day bit as in addPowerControlTask, so the
                // readers decode them the same way. A null or empty array writes 0, which the
                // readers treat as no days.
                int daysBit = 0;
                if(days != null && days.length > 0){
                    for(int day: days){
                        daysBit = daysBit | (1 << day);
                    }
                }
                statement.setInt(index++, daysBit);
                // A null start or end date clears the stored column.
                statement.setTimestamp(index++, task.getStart_date() != null? new Timestamp(task.getStart_date().getTime()): null);
                statement.setTimestamp(index++, task.getEnd_date() != null? new Timestamp(task.getEnd_date().getTime()): null);
                statement.setInt(index++, task.getTask_id());
            } else{
                String sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ?,  \"hasResult\" = ?, scheduled_date= ? where task_id = ?";
                statement = conn.prepareStatement(sql);
                statement.setInt(1, task.getProgress());
                statement.setBoolean(2, task.getHasResult());
                statement.setTimestamp(3, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(4, task.getTask_id());
            }

            statement.executeUpdate();
            statement.close();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }  finally {
            try {
                power_control_task_lock.unlock();
            }finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


}
