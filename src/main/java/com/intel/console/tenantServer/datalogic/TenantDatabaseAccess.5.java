package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TenantDatabaseAccess {

    //power_control
    private Lock power_control_task_lock = new ReentrantLock();

    public PowerControlTaskInfo[] getPowerControlTaskInfo(int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // All power control task methods share this one lock, so reads and writes of task rows
        // through this instance run one at a time. The connection is taken before the lock; if
        // getConnection throws, the lock is never held.
        power_control_task_lock.lock();
        try {
            // The first string has no trailing space, so the table name runs straight into
            // "where"; the quoted identifier ends the name, which keeps the two tokens apart.
            // task_id is an int, so only digits go into the query text.
            String sql = "select entity_id, ip_addr, result from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + task_id;

            statement = conn.prepareStatement(sql);

            ResultSet res = statement.executeQuery();

            ArrayList<PowerControlTaskInfo> results = new ArrayList<PowerControlTaskInfo>();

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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            // Unlocking in an outer finally and closing in an inner one means the connection is
            // still closed if unlock throws.
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    public LinkedList<Integer> getFinishedPowerControlTaskInfo(int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "select entity_id from \"T_Power_Control_Task_Info\"" +
                    "where task_id =" + task_id;

            statement = conn.prepareStatement(sql);

            ResultSet res = statement.executeQuery();

            LinkedList<Integer> results = new LinkedList<Integer>();

            while (res.next()) {
                results.add(res.getInt("entity_id"));
            }

            return results;

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to query power control task info");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }



    public void removePowerControlTask (int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "delete from \"T_Power_Control_Task\" where task_id = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1,task_id);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removePowerControlTaskInfo (int task_id) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            String sql = "delete from \"T_Power_Control_Task_Info\" where task_id = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1,task_id);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete power control task result");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    public void removePowerControlTaskByGroup(int[] groups) throws ConsoleDbException {

        // A null or empty array returns at once, because "in ()" is not valid SQL and there is
        // nothing to delete.
        if ((groups == null) || (groups.length == 0))
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();
        try {
            // One placeholder is made per group, and the loop below binds each in order starting
            // at parameter 1.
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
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
            // Only a progress of exactly 100 also sets "hasResult"; any other value, including one
            // above 100, updates progress alone and leaves "hasResult" as it was.
            if (progress == 100) {
                sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ?, \"hasResult\" = true where task_id = ?";
            } else {
                // As in the branch above, the closing quote of the table name separates it from
                // "set" even though no space is written.
                sql = "update \"T_Power_Control_Task\"" +
                        "set progress = ? where task_id = ?";
            }

            statement = conn.prepareStatement(sql);

            statement.setInt(1, progress);
            statement.setInt(2, task_id);
            statement.executeUpdate();
            statement.close();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update power control task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


    public void updatePowerControlTask(PowerControlTask task, boolean isEdit) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        power_control_task_lock.lock();

        try {

            if (isEdit) {
                // In the edit branch progress is always reset to 0 and "hasResult" is left
                // untouched, while the other branch writes both from the task object.
                String sql = "update \"T_Power_Control_Task\"" +
                        "set task_name = ?,  scheduled_date= ?, progress = 0, option = ?, schedule_type = ?, start_time=?, days = ?, start_date = ?, end_date = ? where task_id = ?";

                statement = conn.prepareStatement(sql);

                int index = 1;
                statement.setString(index++, task.getTask_name());
                // getScheduled_date() is dereferenced without a null check, so it is required
                // here; start and end dates below may be null and are then stored as SQL NULL.
                statement.setTimestamp(index++, new Timestamp(task.getScheduled_date().getTime()));
                statement.setInt(index++, task.getOption());
                statement.setInt(index++, task.getSchedule_type());
                statement.setInt(index++, task.getStart_time());
                int[] days = task.getDays();
                int daysBit = 0;
                if (days != null && days.length > 0) {
                    for (int day : days) {
                        // one bit per day index
                        daysBit = daysBit | (0x01 << day);
                    }
                }
                statement.setInt(index++, daysBit);
                statement.setTimestamp(index++, (task.getStart_date() != null) ? new Timestamp(task.getStart_date().getTime()) : null);
                statement.setTimestamp(index++, (task.getEnd_date() != null) ? new Timestamp(task.getEnd_date().getTime()) : null);

                statement.setInt(index++, task.getTask_id());

            } else {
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
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                power_control_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public int setRoomBackground(int roomId, InputStream file, String file_name, long len, double min_x, double min_y, double max_x, double max_y) throws ConsoleDbException, IOException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String sql = "SELECT " +
                    "count(*) as cnt " +
                    "FROM \"T_Room_Background\" " +
                    "WHERE \"room_id\"= " + roomId;

            statement = conn.prepareStatement(sql);

            res = statement.executeQuery();

            // A count query returns one row, so this branch is always taken. If it were not, the
            // count statement would reach executeUpdate below and fail.
            if (res.next()) {
                int index = 1;
                // This count-then-write pair runs without a transaction or lock, so two concurrent
                // calls for a new room can both see 0 and both insert.
                if (res.getInt(1) > 0) {
                    // The count statement is closed before the variable is reused, because the
                    // finally block only closes whatever statement the variable holds last.
                    statement.close();
                    sql = "UPDATE \"T_Room_Background\" SET " +
                            "\"file\"=?, " +
                            "\"file_name\"=?, " +
                            "\"min_x\"=?, " +
                            "\"min_y\"=?, " +
                            "\"max_x\"=?, " +
                            "\"max_y\"=? " +
                            "WHERE \"room_id\"=?;";
                    statement = conn.prepareStatement(sql);

                    // len is cast to int, so lengths above Integer.MAX_VALUE wrap and the declared
                    // stream length is wrong. The column order differs between the update and the
                    // insert, so each branch binds in its own order.
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setString(index++, file_name);
                    statement.setDouble(index++, min_x);
                    statement.setDouble(index++, min_y);
                    statement.setDouble(index++, max_x);
                    statement.setDouble(index++, max_y);
                    statement.setInt(index++, roomId);
                } else {
                    statement.close();
                    sql = "INSERT INTO \"T_Room_Background\" " +
                            "(\"room_id\",\"file_name\",\"file\",\"min_x\", \"min_y\", \"max_x\", \"max_y\") " +
                            " VALUES (?,?,?,?,?,?,?);";
                    statement = conn.prepareStatement(sql);

                    statement.setInt(index++, roomId);
                    statement.setString(index++, file_name);
                    statement.setBinaryStream(index++, file, (int) len);
                    statement.setDouble(index++, min_x);
                    statement.setDouble(index++, min_y);
                    statement.setDouble(index++, max_x);
                    statement.setDouble(index++, max_y);
                }
            }
            return statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update a Configuration: name=%1$s, roomId=%2$s", file_name, roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public RoomPositionData getRoomRackPosition(int[] rackIds) throws ConsoleDbException, IOException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        RoomPositionData ret = new RoomPositionData();
        LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
        try {
            // A null array throws NullPointerException here, before any query runs. An empty array
            // returns an empty rack list without touching the database.
            if (0 == rackIds.length) {
                ret.setRacks(new RackPositionData[0]);
                return ret;
            }
            String rackIdString = "(";
            for (int i = 0; i < rackIds.length; i++) {
                if (0 != i) {
                    rackIdString += ",";
                }
                // Ids come from an int array, so the list holds only quoted digits, e.g. {3, 7}
                // gives ('3','7').
                rackIdString += "'" + rackIds[i] + "'";
            }
            rackIdString += ")";

            String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" WHERE \"rack_id\" in " + rackIdString;

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                RackPositionData data = new RackPositionData();
                data.setId(res.getInt("rack_id"));
                data.setX(res.getDouble("x"));
                data.setY(res.getDouble("y"));
                data.setDir(res.getInt("dir"));
                positionList.add(data);
            }
            // The result set is closed early here, and the finally block closes it again.
            res.close();
            //add default positions for racks that have none stored
            for (int id : rackIds) {
                boolean found = false;
                for (RackPositionData data : positionList) {
                    if (data.getId() == id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    positionList.add(new RackPositionData(id, "", -1.0, -1.0, 1));
                }
            }

            ret.setRacks(positionList.toArray(new RackPositionData[positionList.size()]));
        } catch (SQLException sqlException) {
            String msg = "Error while trying to get a getRoomRackPosition";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    public RackPositionData[] getAllRackPosition() throws ConsoleDbException, IOException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
        try {
            String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\"";

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                RackPositionData data = new RackPositionData();
                data.setId(res.getInt("rack_id"));
                data.setX(res.getDouble("x"));
                data.setY(res.getDouble("y"));
                data.setDir(res.getInt("dir"));
                positionList.add(data);
            }
        } catch (SQLException sqlException) {
            // The format string has no placeholder, so the extra argument is ignored and the
            // message is the fixed text.
            String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return positionList.toArray(new RackPositionData[positionList.size()]);
    }

    public void saveRoomRackChangeData(RoomRackPositionChangeData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            // Deletes, inserts and updates share one transaction. finalizeOperation receives
            // result = true only if every step finished, so a failure in any step reaches it with
            // false.
            ConnectionProvider.openTransaction(conn);
            RackPositionData[] added = data.getAdded();
            RackPositionData[] deleted = data.getDeleted();
            RackPositionData[] updated = data.getUpdated();

            //deleted

            if ((deleted != null) && (deleted.length > 0)) {
                String rackIdString = "(";
                for (int i = 0; i < deleted.length; i++) {
                    if (0 != i) {
                        rackIdString += ",";
                    }
                    rackIdString += "'" + deleted[i].getId() + "'";
                }
                rackIdString += ")";
                String sql = "delete from \"T_Rack_Position\" where \"rack_id\" in " + rackIdString;
                statement = conn.prepareStatement(sql);
                statement.executeUpdate();
                statement.close();
            }
            if ((added != null) && (added.length > 0)) {
                String sql = "insert into \"T_Rack_Position\"(\"rack_id\",\"x\",\"y\",\"dir\") values (?,?,?,?)";
                statement = conn.prepareStatement(sql);
                // One prepared insert is reused for every rack. Parameters are rebound on each
                // pass and queued with addBatch, then sent in a single executeBatch.
                for (RackPositionData rack : added) {
                    int index = 1;
                    statement.setInt(index++, rack.getId());
                    statement.setDouble(index++, rack.getX());
                    statement.setDouble(index++, rack.getY());
                    statement.setInt(index++, rack.getDir());
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.close();
            }

            if ((updated != null) && (updated.length > 0)) {
                String sql = "update \"T_Rack_Position\" set \"x\" = ?,\"y\" = ?,\"dir\" = ? where \"rack_id\" = ?";
                statement = conn.prepareStatement(sql);
                for (RackPositionData rack : updated) {
                    int index = 1;
                    statement.setDouble(index++, rack.getX());
                    statement.setDouble(index++, rack.getY());
                    statement.setInt(index++, rack.getDir());
                    statement.setInt(index++, rack.getId());
                    statement.addBatch();
                }
                statement.executeBatch();
                statement.close();
            }

            // This flag is set only after every statement succeeded; an exception leaves it false
            // for finalizeOperation in the finally block.
            result = true;
        } catch (SQLException sqlException) {

            String msg = String.format("Error while trying to saveRoomRackChangeData: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            // The nested finally makes sure the connection is closed even when finalizeOperation
            // throws.
            try {
                ConnectionProvider.finalizeOperation(conn, result, "saveRoomRackChangeData");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void setRoomMappingPos(RoomBackgroundData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            int point = data.getSetPoint();
            String sql;

            // Points 1 to 3 update only that point's four columns. Any other value, not only 0,
            // selects the statement that writes all three points.
            if (point == 1)
                sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ? where \"room_id\" = ?";
            else if (point == 2)
                sql = "update \"T_Room_Background\" set \"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ? where \"room_id\" = ?";
            else if (point == 3)
                sql = "update \"T_Room_Background\" set \"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
            else
                sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ?,\"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ?,\"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";

            statement = conn.prepareStatement(sql);

            int index = 1;

            // Binding must match the statement chosen above. For a point outside 0 to 3 the
            // all-points statement has 13 parameters but the else branch binds only 4 values plus
            // the room id, so the update fails with an SQLException.
            if (point == 0) {
                statement.setDouble(index++, data.getX1());
                statement.setDouble(index++, data.getY1());
                statement.setDouble(index++, data.getA1());
                statement.setDouble(index++, data.getB1());

                statement.setDouble(index++, data.getX2());
                statement.setDouble(index++, data.getY2());
                statement.setDouble(index++, data.getA2());
                statement.setDouble(index++, data.getB2());

                statement.setDouble(index++, data.getX3());
                statement.setDouble(index++, data.getY3());
                statement.setDouble(index++, data.getA3());
                statement.setDouble(index++, data.getB3());
            } else {
                // Any point value other than 1 or 2 reaches this branch as point 3 and reads the
                // third point's values.
                statement.setDouble(index++, point == 1 ? data.getX1() : (point == 2 ? data.getX2() : data.getX3()));
                statement.setDouble(index++, point == 1 ? data.getY1() : (point == 2 ? data.getY2() : data.getY3()));
                statement.setDouble(index++, point == 1 ? data.getA1() : (point == 2 ? data.getA2() : data.getA3()));
                statement.setDouble(index++, point == 1 ? data.getB1() : (point == 2 ? data.getB2() : data.getB3()));
            }

            // The room id is always the last parameter, after either 4 or 12 coordinate values,
            // which index keeps track of.
            statement.setInt(index++, data.getRoomId());

            statement.executeUpdate();

            statement.close();

            result = true;
        } catch (SQLException sqlException) {

            String msg = String.format("Error while trying to update Configuration: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "save configurations");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void setRoomMappingParam(RoomBackgroundData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;

        try {
            ConnectionProvider.openTransaction(conn);

            // The nine h values are written in row-major order, h00 through h22, which matches the
            // setDouble calls below.
            String sql = "update \"T_Room_Background\" set \"h00\" = ?,\"h01\" = ?,\"h02\" = ?,\"h10\" = ?, \"h11\" = ?,\"h12\" = ?,\"h20\" = ?, \"h21\" = ?,\"h22\" = ? where \"room_id\" = ?";

            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setDouble(index++, data.getH00());
            statement.setDouble(index++, data.getH01());
            statement.setDouble(index++, data.getH02());

            statement.setDouble(index++, data.getH10());
            statement.setDouble(index++, data.getH11());
            statement.setDouble(index++, data.getH12());

            statement.setDouble(index++, data.getH20());
            statement.setDouble(index++, data.getH21());
            statement.setDouble(index++, data.getH22());

            statement.setInt(index++, data.getRoomId());

            statement.executeUpdate();

            statement.close();

            result = true;
        } catch (SQLException sqlException) {

            String msg = String.format("Error while trying to setRoomMappingParam: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setRoomMappingParam");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }


}
