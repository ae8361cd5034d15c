package com.intel.console.server.database;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.exception.ConsoleDbException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

public class DatabaseAccess
{
	/**
	 * Writes the display bounds of a room's background, updating the row if one exists for room_id
	 * and inserting one otherwise. Returns the affected row count from executeUpdate.
	 */
	public int setRoomBackground(int room_id, double minX, double minY, double maxX, double maxY) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String sql = "SELECT count(*) as cnt FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			
			if (res.next()){
				int count = 1;
				int cnt = res.getInt(1);
				// The count decides between UPDATE and INSERT. The UPDATE binds room_id last for
				// its WHERE clause, while the INSERT binds it first to match its column list.
				if (cnt > 0) { //already exists, so update
					statement.close();
					sql = "UPDATE \"T_Room_Background\" SET \"min_x\"=?, \"min_y\"=?, \"max_x\"=?, \"max_y\"=? WHERE \"room_id\"=?;";
					statement = conn.prepareStatement(sql);
					
					statement.setDouble(count++, minX);
					statement.setDouble(count++, minY);
					statement.setDouble(count++, maxX);
					statement.setDouble(count++, maxY);
					statement.setInt(count++, room_id);
				} else { //not exist, so insert
					statement.close();
					sql = "INSERT INTO \"T_Room_Background\" (\"room_id\", \"min_x\", \"min_y\", \"max_x\", \"max_y\")  VALUES (?,?,?,?,?);";
					statement = conn.prepareStatement(sql);
					
					statement.setInt(count++, room_id);
					statement.setDouble(count++, minX);
					statement.setDouble(count++, minY);
					statement.setDouble(count++, maxX);
					statement.setDouble(count++, maxY);
				}
			}
			
			return statement.executeUpdate();
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to update a Configuration: roomId=%s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}
	
	/**
	 * Returns the calibration points, bounds and h values of the first row for room_id, or null
	 * when the room has no background row. Column values read as SQL NULL come back as 0.0 from
	 * getDouble.
	 */
	public RoomBackgroundData getRoomBackground(int room_id) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String query = "SELECT \"x1\",\"y1\",\"a1\",\"b1\",\"x2\",\"y2\",\"a2\",\"b2\",\"x3\",\"y3\",\"a3\",\"b3\",\"min_x\",\"min_y\",\"max_x\",\"max_y\",\"h00\", \"h01\", \"h02\", \"h10\", \"h11\", \"h12\", \"h20\", \"h21\", \"h22\" FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			RoomBackgroundData ret = new RoomBackgroundData();
			while (res.next()){
				ret.setX1(res.getDouble("x1"));
				ret.setY1(res.getDouble("y1"));
				ret.setX2(res.getDouble("x2"));
				ret.setY2(res.getDouble("y2"));
				ret.setX3(res.getDouble("x3"));
				ret.setY3(res.getDouble("y3"));
				
				ret.setA1(res.getDouble("a1"));
				ret.setB1(res.getDouble("b1"));
				ret.setA2(res.getDouble("a2"));
				ret.setB2(res.getDouble("b2"));
				ret.setA3(res.getDouble("a3"));
				ret.setB3(res.getDouble("b3"));
				
				ret.setMinX(res.getDouble("min_x"));
				ret.setMinY(res.getDouble("min_y"));
				ret.setMaxX(res.getDouble("max_x"));
				ret.setMaxY(res.getDouble("max_y"));
				
				ret.setH00(res.getDouble("h00"));
				ret.setH01(res.getDouble("h01"));
				ret.setH02(res.getDouble("h02"));
				ret.setH10(res.getDouble("h10"));
				ret.setH11(res.getDouble("h11"));
				ret.setH12(res.getDouble("h12"));
				ret.setH20(res.getDouble("h20"));
				ret.setH21(res.getDouble("h21"));
				ret.setH22(res.getDouble("h22"));
				
				ret.setRoomId(room_id);
				
				// Only the first row is used. The result set is closed here and again in the
				// finally block.
				res.close();
				return ret;
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackground: roomId=%1$s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return null;
	}
	
	/**
	 * Returns the full bk_file contents of the room's row, or null when there is no row or the
	 * column is null. The stream is copied in 2048-byte chunks until read returns -1.
	 */
	public byte[] getRoomBackgroundImg(int room_id) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		InputStream file = null;
		ByteArrayOutputStream out = null;
		
		try {
			String query = "SELECT \"bk_file\" FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				file = res.getBinaryStream("bk_file");
				if (file != null) {
					out = new ByteArrayOutputStream();
					int num = -1;
					byte[] buf = new byte[2048];
					while((num = file.read(buf)) != -1)	{
						out.write(buf, 0, num);
					}
					
					return out.toByteArray();
				} else {
					return null;
				}
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackground: roomId=%1$s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			// Each close runs in its own try, so a failure closing one resource does not stop the
			// others from being closed or hide the method's result.
			try {
				ConnectionProvider.close(conn, statement, res);
			} catch (Exception e1) {}
			try {
				if (file != null) file.close();
			} catch (Exception e1) {}
			try {
				if (out != null) out.close();
			} catch (Exception e1) {}	
		}
		
		return null;
	}
	
	/**
	 * Returns only the bk_left, bk_right, bk_top and bk_bottom values of the first matching row.
	 * The other fields keep their defaults, and the method returns null when there is no row.
	 */
	public RoomBackgroundData getRoomBackgroundImgPos(int room_id) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String query = "SELECT \"bk_left\",\"bk_right\",\"bk_top\",\"bk_bottom\" FROM \"T_Room_Background\" WHERE \"room_id\"= " + room_id;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			RoomBackgroundData ret = new RoomBackgroundData();
			while (res.next()){
				ret.setBkLeft(res.getDouble("bk_left"));
				ret.setBkRight(res.getDouble("bk_right"));
				ret.setBkTop(res.getDouble("bk_top"));
				ret.setBkBottom(res.getDouble("bk_bottom"));
				
				return ret;
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackgroundImgPos: roomId=%1$s", room_id );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return null;
	}
	
	/**
	 * Returns one entry per requested rack id. Racks with a stored row come first, in result
	 * order, followed by placeholders for the rest in the order of rackIds. For example, ids {3,
	 * 7} with only 7 stored give [7 (stored x, y, dir), 3 (-1, -1, dir 1)].
	 */
	public RoomPositionData getRoomRackPosition(int []rackIds) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		RoomPositionData ret = new RoomPositionData();
		LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
		
		try {
			// An empty id list returns an empty array without touching the database, so the IN
			// clause below always has at least one element.
			if(rackIds.length == 0) {
				ret.setRacks(new RackPositionData[0]);
				return ret;
			}
			// Builds a list like ('3','7') from the ids. Each value is an int, so the list holds
			// only digits, minus signs, quotes and commas.
			String rackIdString = "(";
			for(int i=0; i<rackIds.length; i++) {
				if(i!=0) rackIdString += ",";
				rackIdString += ("'" + rackIds[i] + "'");
			}
			rackIdString += ")";
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" WHERE \"rack_id\" in " + rackIdString;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				positionList.add(data);
			}
			res.close();
			
			//a rack that is not in T_Rack_Position gets a placeholder entry at (-1, -1)
			for(int id : rackIds) {
				boolean found = false;
				for(RackPositionData data : positionList) {
					if(data.getId() == id) {
						found = true;
						break;
					}
				}
				if(!found) {
					// The placeholder has an empty name, x and y of -1.0, and dir 1. Callers can
					// tell an unplaced rack by these coordinates.
					positionList.add(new RackPositionData(id, "", -1.0, -1.0, 1));
				}
			}
			ret.setRacks(positionList.toArray(new RackPositionData[positionList.size()]));
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomRackPosition: roomId=%1$s", rackIds.toString() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return ret;
	}
	
	/**
	 * Returns every stored rack position in result order. The array is empty when the table has no
	 * rows.
	 */
	public RackPositionData[] getAllRackPosition() throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
		
		try {
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\"";
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				positionList.add(data);
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return positionList.toArray(new RackPositionData[positionList.size()]);
	}
	
	/**
	 * Returns the stored position for rackId, or null when no row exists.
	 */
	public RackPositionData getRackPosition(int rackId) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try {
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" where rack_id=?";
			statement = conn.prepareStatement(query);
			statement.setInt(1, rackId);
			res = statement.executeQuery();
			
			if (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				return data;
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return null;
	}
	
	/**
	 * Unlike getRoomRackPosition, this returns only racks that have a stored row, with no
	 * placeholders and no guaranteed order.
	 */
	public RackPositionData[] getRackPosition( int []rackIds) throws ConsoleDbException, IOException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		LinkedList<RackPositionData> positionList = new LinkedList<RackPositionData>();
		
		try {
			String rackIdString = "(";
			for(int i=0; i<rackIds.length; i++) {
				if(i!=0) rackIdString += ",";
				rackIdString += ("'" + rackIds[i] + "'");
			}
			rackIdString += ")";
			String query = "SELECT \"rack_id\", \"x\", \"y\", \"dir\" FROM \"T_Rack_Position\" where rack_id in " + rackIdString;
			statement = conn.prepareStatement(query);
			res = statement.executeQuery();
			
			while (res.next()){
				RackPositionData data = new RackPositionData();
				data.setId(res.getInt("rack_id"));
				data.setX(res.getDouble("x"));
				data.setY(res.getDouble("y"));
				data.setDir(res.getInt("dir"));
				positionList.add(data);
			}
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to get a getAllRackPosition:", sqlException.getMessage() );
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return positionList.toArray(new RackPositionData[positionList.size()]);
	}
	
	/**
	 * Deletes, inserts and updates run in one transaction. finalizeOperation receives result,
	 * which is true only when every step finished. Deletes run first, so an id listed in both
	 * deleted and added ends up with the added row.
	 */
	public void saveRoomRackChangeData(RoomRackPositionChangeData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			
			RackPositionData []added   = data.getAdded();
			RackPositionData []deleted = data.getDeleted();
			RackPositionData []updated = data.getUpdated();
			
			// Null or empty arrays skip their step, so any of the three change lists may be
			// absent.
			if(deleted != null && deleted.length > 0) {
				String rackIdString = "(";
				for(int i=0; i<deleted.length; i++) {
					if(i!=0) rackIdString += ",";
					rackIdString += ("'" + deleted[i].getId() + "'");
				}
				rackIdString += ")";
				String sql = "delete from \"T_Rack_Position\" where \"rack_id\" in " + rackIdString;
				statement = conn.prepareStatement(sql);
				statement.executeUpdate();
				statement.close();
			}
			
			if(added != null && added.length > 0) {
				String sql = "insert into \"T_Rack_Position\"(\"rack_id\",\"x\",\"y\",\"dir\") values (?,?,?,?)"; 
				statement = conn.prepareStatement(sql);
				
				// Parameter order matches the column list: rack_id, x, y, dir. All added racks go
				// in as one batch.
				for(RackPositionData rack : added) {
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
			
			if(updated != null && updated.length > 0) {
				String sql = "update \"T_Rack_Position\" set \"x\" = ?,\"y\" = ?,\"dir\" = ? where \"rack_id\" = ?";
				statement = conn.prepareStatement(sql);
				
				// Here the id is bound last, because it belongs to the WHERE clause after the
				// three SET columns.
				for(RackPositionData rack : updated) {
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
			
			result = true;
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to saveRoomRackChangeData: %1$s", data.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			// The nested finally makes sure the connection and statement are closed even when
			// finalizeOperation throws.
			try {
				ConnectionProvider.finalizeOperation(conn, result, "saveRoomRackChangeData");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
	/**
	 * setPoint chooses which calibration point to write. 1, 2 or 3 writes that single point's x,
	 * y, a and b. 0 writes all three points in one statement. Either way, only the row for
	 * getRoomId changes.
	 */
	public void setRoomMappingPos(RoomBackgroundData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);
			
			int point = data.getSetPoint();
			String sql;
			
			if( point == 1)
				sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ? where \"room_id\" = ?";
			else if( point == 2)
				sql = "update \"T_Room_Background\" set \"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ? where \"room_id\" = ?";
			else if( point == 3)
				sql = "update \"T_Room_Background\" set \"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
			else
				sql = "update \"T_Room_Background\" set \"x1\" = ?,\"y1\" = ?,\"a1\" = ?,\"b1\" = ?," +
						"\"x2\" = ?,\"y2\" = ?,\"a2\" = ?,\"b2\" = ?," + 
						"\"x3\" = ?,\"y3\" = ?,\"a3\" = ?,\"b3\" = ? where \"room_id\" = ?";
						
			statement = conn.prepareStatement(sql);
			int index = 1;
			// The bind order here follows the SQL chosen above: x, y, a, b for each point in turn,
			// with room_id always bound last.
			if( point == 0 ) {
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
				// For a single point, each nested conditional picks the getter for that point. Any
				// point other than 1 or 2 reads point 3's values.
				statement.setDouble(index++, (point == 1) ? data.getX1(): (point == 2) ? data.getX2(): data.getX3());
				statement.setDouble(index++, (point == 1) ? data.getY1(): (point == 2) ? data.getY2(): data.getY3());
				statement.setDouble(index++, (point == 1) ? data.getA1(): (point == 2) ? data.getA2(): data.getA3());
				statement.setDouble(index++, (point == 1) ? data.getB1(): (point == 2) ? data.getB2(): data.getB3());
			}
			
			statement.setInt(index++, data.getRoomId() );
			
			statement.executeUpdate();
			statement.close();
			
			result = true;
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to update Configuration: %1$s", data.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			try {
				ConnectionProvider.finalizeOperation(conn, result, "save configurations");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	/**
	 * Writes the nine h values of the room's row in row-major order (h00..h22), with room_id bound
	 * last as the tenth parameter. Like the other updates, it runs inside a transaction that
	 * commits only when result is true.
	 */
	public void setRoomMappingParam(RoomBackgroundData data) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		boolean result = false;
		try {
			ConnectionProvider.openTransaction(conn);

			String sql = "update \"T_Room_Background\" set \"h00\" = ?,\"h01\" = ?,\"h02\" = ?," + 
						"\"h10\" = ?, \"h11\" = ?,\"h12\" = ?," +
						"\"h20\" = ?, \"h21\" = ?,\"h22\" = ? where \"room_id\" = ?";
						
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
			
			statement.setInt(index++, data.getRoomId() );
			
			statement.executeUpdate();
			statement.close();
			
			result = true;
		} catch(SQLException sqlException) {
			String msg = String.format("Error while trying to setRoomMappingParam: %1$s", data.toString());
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
		} finally {
			try {
				ConnectionProvider.finalizeOperation(conn, result, "setRoomMappingParam");
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
	
}
