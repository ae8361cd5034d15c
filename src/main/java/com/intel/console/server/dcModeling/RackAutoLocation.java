/*
 * Suggests a grid position for a new rack in a row. It first works out the row's layout from the
 * positions of the racks already in it. An x or y value shared by at least two racks, and by more
 * racks than any value on the other axis, marks the row as a line along that value. The suggestion
 * then extends the row past its current end. If the row forms no such line, the method uses the
 * layout of the row with the next lower id in the same room. Every candidate is finally moved past
 * any room shadow that covers it.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RackAutoLocation {
    /**
     * When xdirect is set, racks share one x and new racks go along y; ydirect is the reverse. x
     * and y hold the most common values, and maxX and maxY the largest values seen. Each of these
     * is -1 when there is no value.
     */
    static class GridInfo {
        public boolean xdirect;
        public boolean ydirect;
        public int x;
        public int y;
        public int maxX;
        public int maxY;
    }
    
    /**
     * Mutable counter stored in the Hashtable, so a count can be raised in place without putting
     * it back.
     */
    static class GridCount {
        public int value;
        
        public GridCount(int value) {
            this.value = value;
        }
    }   
     
    /**
     * Static synchronized, so only one suggestion is worked out at a time. Returns null when the
     * row forms no line and its id is not among the room's rows. Example: racks at (3,1), (3,2)
     * and (3,4) give xdirect with x=3 and maxY=4, so the suggestion is (3,5).
     */
    public synchronized static RackPositionData require(int rowId) throws ConsoleDbException, IOException, ConsoleStubException {

        //1. calculate the grid of devices inside this row
        GridInfo gridInfo = getGridInfo(rowId);

        if (gridInfo.xdirect) {
            RackPositionData ret = new RackPositionData();

            ret.setX(gridInfo.x);
            // maxY is -1 only when no rack has a y above -1, for instance in an empty row; the row
            // then starts at y=1.
            ret.setY(gridInfo.maxY == -1 ? 1 : gridInfo.maxY + 1);

            avoidShadow(rowId, true, ret);
            return ret;
        }
        else if (gridInfo.ydirect) {
            RackPositionData ret = new RackPositionData();

            ret.setX(gridInfo.maxX == -1 ? 1 : gridInfo.maxX + 1);
            ret.setY(gridInfo.y);

            avoidShadow(rowId, false, ret);
            return ret;
        }
        else {
            // This row forms no line of its own, so its layout is taken from the row with the next
            // lower id in the same room.
            int roomId = DcmStub.getPhysicalParent(rowId);

            // find the nearest existing row
            int[] rowIds = DcmStub.enumerateEntities(roomId, EntityType.ROW);

            if (rowIds != null && rowIds.length > 0) {
                // Sorting ascending puts the next lower id at i-1. The loop acts only at this
                // row's own index; if rowId is not in the list, control falls through to return
                // null.
                Arrays.sort(rowIds);

                for (int i = 0; i < rowIds.length; i++) {
                    if (rowIds[i] == rowId) {
                        if (i > 0) {
                            GridInfo nearGridInfo = getGridInfo(rowIds[i - 1]);

                            if (nearGridInfo.xdirect) {
                                RackPositionData ret = new RackPositionData();

                                // The neighbouring row lies along column nearGridInfo.x, so this
                                // row goes one column over and continues after its own maxY.
                                // Example: a neighbour at x=3 and an empty row give (4,1).
                                ret.setX(nearGridInfo.x + 1);
                                ret.setY(gridInfo.maxY == -1 ? 1 : gridInfo.maxY + 1);

                                avoidShadow(rowId, true, ret);
                                return ret;
                            }
                            else if (nearGridInfo.ydirect) {
                                RackPositionData ret = new RackPositionData();

                                ret.setX(gridInfo.maxX == -1 ? 1 : gridInfo.maxX + 1);
                                // Mirror of the case above: one row past the neighbour's y,
                                // continuing after this row's own maxX.
                                ret.setY(nearGridInfo.y + 1);

                                avoidShadow(rowId, false, ret);
                                return ret;
                            }
                            else {
                                // Neither row forms a line, so the position is built from this
                                // row's maxima and the neighbour's.
                                RackPositionData ret = new RackPositionData();

                                // No rack in this row has a y above -1. Its largest x is reused,
                                // or 1 if it has none, and y goes one past the neighbour's largest
                                // y.
                                if (gridInfo.maxY == -1) {
                                    ret.setX(gridInfo.maxX == -1 ? 1 : gridInfo.maxX);
                                    ret.setY(nearGridInfo.maxY == -1 ? 1 : nearGridInfo.maxY + 1);

                                    avoidShadow(rowId, true, ret);
                                }
                                else if (gridInfo.maxX == -1) {
                                    // This row has y values but no x above -1. The neighbour's
                                    // largest x and one past its largest y are used.
                                    ret.setX(nearGridInfo.maxX == -1 ? 1 : nearGridInfo.maxX);
                                    ret.setY(nearGridInfo.maxY == -1 ? 1 : nearGridInfo.maxY + 1);

                                    avoidShadow(rowId, true, ret);
                                }
                                else {
                                    // Both maxima exist: the new rack goes one past this row's
                                    // largest x, at its largest y, and shadows are avoided along
                                    // x.
                                    ret.setX(gridInfo.maxX + 1);
                                    ret.setY(gridInfo.maxY);

                                    avoidShadow(rowId, false, ret);
                                }

                                return ret;
                            }
                        }
                        else {
                            // This row has the lowest id in the room, so there is no neighbour.
                            // The row is extended along x at its most common y, or at y=1 when no
                            // rack has a y other than -1.
                            RackPositionData ret = new RackPositionData();

                            ret.setX(gridInfo.maxX == -1 ? 1 : gridInfo.maxX + 1);
                            ret.setY(gridInfo.y == -1 ? 1 : gridInfo.y);

                            avoidShadow(rowId, false, ret);
                            return ret;
                        }
                    }
                }
            }
        }

        return null;
    }    
    
    /**
     * Counts how often each x value occurs in a first pass and each y value in a second pass,
     * reusing one Hashtable cleared between the passes. The casts cut coordinates to int, so 2.7
     * counts as 2. A value of -1 is left out of its axis's count. Example: racks at (1,5), (2,5)
     * and (3,7) give y=5 with count 2 against x counts of 1, so the row is ydirect with y=5 and
     * maxX=3.
     */
    private static GridInfo getGridInfo(int rowId) throws ConsoleStubException, ConsoleDbException, IOException {
        RackPositionData[] rackPositions = null;
        
        // update rackPositions
        final int[] rackIds = DcmStub.enumerateEntities(rowId, EntityType.RACK);
        if (rackIds != null && rackIds.length > 0) {
            rackPositions = DatabaseAccess.getInstance().getRackPosition(rackIds);
        }

        // A row with no racks, or a null result from the database, gives all four values as -1
        // with neither direction set.
        if (rackPositions == null) {
            // all of x,y,maxX,maxY are -1
            GridInfo ret = new GridInfo();
            
            ret.x = -1;
            ret.y = -1;
            ret.maxX = -1;
            ret.maxY = -1;
            
            return ret;
        }

        Hashtable<Integer, GridCount> positionCounter = new Hashtable<Integer, GridCount>();
        int maxXCount = 0;
        int maxYValue = -1; // -1 means no value         
        int xValue = -1;
        
        for (RackPositionData pos: rackPositions) {
            final int x = (int)pos.getX();
            
            if (x != -1) {
                GridCount count = positionCounter.get(x);
                
                if (count == null) {
                    count = new GridCount(1);
                    positionCounter.put(x, count);
                    
                    // A new value's count of 1 beats maxXCount only while that is still 0, so
                    // xValue starts as the first x seen. Ties later keep the earlier value,
                    // because the test is strictly greater.
                    if (count.value > maxXCount) {
                        maxXCount = count.value;
                        xValue = x;
                    }
                }
                else {
                    count.value++;
                    
                    if (count.value > maxXCount) {
                        maxXCount = count.value;
                        xValue = x;
                    }
                }
            }
            
            final int y = (int)pos.getY();
            
            if (y > maxYValue) {
                maxYValue = y;                    
            }
        }
        
        // Emptied so the y pass starts counting from scratch.
        positionCounter.clear();
        
        int maxYCount = 0;
        int maxXValue = -1;
        int yValue = -1;
        
        for (RackPositionData pos: rackPositions) {
            final int y = (int)pos.getY();
            
            if (y != -1) {
                GridCount count = positionCounter.get(y);
            
                if (count == null) {
                    count = new GridCount(1);
                    positionCounter.put(y, count);
                    
                    if (count.value > maxYCount) {
                        maxYCount = count.value;
                        yValue = y;
                    }
                }
                else {
                    count.value++;
                    
                    if (count.value > maxYCount) {
                        maxYCount = count.value;
                        yValue = y;
                    }                    
                }
            }
             
            final int x = (int)pos.getX();
            
            if (x > maxXValue) {
                maxXValue = x;                    
            }
        }
        
        // we don't require 100% coverage, but if there are more devices to form the line, we using it 
        GridInfo ret = new GridInfo();

        // Needs strictly more racks and at least two. A tie, for example two racks sharing x=3 and
        // two sharing y=5, sets neither flag.
        if (maxXCount > maxYCount && maxXCount >= 2) {
            ret.xdirect = true;
        }
        else if (maxYCount > maxXCount && maxYCount >= 2) {
            ret.ydirect = true;
        }
        
        ret.x = xValue;
        ret.y = yValue;
        ret.maxX = maxXValue;
        ret.maxY = maxYValue;
        
        return ret;
    }

    /**
     * Leaves pos unchanged when the room id is not positive or the room has no shadows.
     */
    private static void avoidShadow(int rowId, boolean xDirect, RackPositionData pos) throws ConsoleDbException, ConsoleStubException {
        int roomId = DcmStub.getPhysicalParent(rowId);

        if (roomId <= 0) {
            AppLogger.warn("Failed to get room id according to row:" + rowId);
            return;
        }

        Shadow[] shadows = DatabaseAccess.getInstance().getRoomShadow(roomId);

        if (shadows == null || shadows.length == 0)
            return;

        // Copied into a LinkedList because scanShadow removes entries through its iterator, and
        // the fixed-size list from Arrays.asList does not allow removal.
        LinkedList<Shadow> shadowList = new LinkedList<Shadow>(Arrays.asList(shadows));
        
        scanShadow(shadowList, xDirect, pos);
    }
      
    /**
     * Finds the first shadow with a cell exactly at pos and moves pos one past that shadow's
     * largest value along the row direction (y when xDirect, x otherwise). It then removes that
     * shadow and scans the rest again, since the new spot may fall in another shadow. Each shadow
     * is used at most once, so the recursion is no deeper than the number of shadows. Example: pos
     * (3,5), xDirect, and a shadow with cells (3,5) and (3,6) give y=7.
     */
    private static void scanShadow(List<Shadow> shadows, boolean xDirect, RackPositionData pos) {
        if (shadows.size() == 0) 
            return;
        
        Iterator<Shadow> it = shadows.iterator();
        
        while (it.hasNext()) {
            Shadow shadow = it.next();
            GridData[] grids = shadow.getGrids();
            if (grids == null || grids.length == 0)
                continue;

            for (GridData grid: grids) {
                if (grid.getX() == pos.getX() && grid.getY() == pos.getY()) {
                    double gridBound = getMaxGridPos(xDirect, grids);

                    // A negative maximum means every cell of the shadow lies below zero on that
                    // axis; pos is then left where it is and scanning stops.
                    if (gridBound < 0)
                        return;

                    if (xDirect)
                        pos.setY(gridBound + 1);
                    else
                        pos.setX(gridBound + 1);

                    it.remove();
                    // rescan the remaining shadows with the moved position
                    scanShadow(shadows, xDirect, pos);
                    return;
                }
            }
        }
    }
    
    /**
     * Double.MIN_VALUE is the smallest positive double and serves as a not-yet-set marker. The
     * first cell sets the maximum and later cells can only raise it. An empty array returns the
     * marker itself.
     */
    private static double getMaxGridPos(boolean xDirect, GridData[] grids) {
        double maxValue = Double.MIN_VALUE;

        for (GridData grid : grids) {
            if (maxValue == Double.MIN_VALUE) {
                maxValue = xDirect ? grid.getY() : grid.getX();
            }
            else {
                if (xDirect && grid.getY() > maxValue) {
                    maxValue = grid.getY();
                }
                else if (!xDirect && grid.getX() > maxValue) {
                    maxValue = grid.getX();
                }
            }
        }

        return maxValue;
    }
}
