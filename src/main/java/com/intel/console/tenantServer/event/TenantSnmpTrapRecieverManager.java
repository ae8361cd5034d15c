/*
 * Keeps an in-memory copy of each owner's SNMP trap receivers, read from the database by init and
 * kept in step with it on every add, edit and delete. One read-write lock guards the map: queries,
 * the test send and the lookup for event delivery take the read lock, while init, close and
 * changes take the write lock. Changes write to the database first and update the cache
 * afterwards, so a database error leaves the cache as it was. Lookups return new lists holding the
 * cached entries, and getTenantTrapDestination finds the owner from an event's entity id.
 */
package com.intel.console.tenantServer.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.event.EventTrapSender;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.tenantServer.datalogic.TenantDatabaseAccess;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TenantSnmpTrapRecieverManager {

    private static TenantSnmpTrapRecieverManager instance = null;

    /**
     * Maps owner id to that owner's receivers. init replaces the whole map, and add, edit and
     * delete change the lists and their entries in place.
     */
    private HashMap<Integer,LinkedList<SnmpTrapRecieverData>> ownerIdDestinationMap = new HashMap<>();

    /**
     * Shared by every method: readers may run together, and a writer waits until all readers are
     * done.
     */
    ReentrantReadWriteLock destination_table_rw_lock = new ReentrantReadWriteLock();

    private TenantSnmpTrapRecieverManager() {

    }

    public static TenantSnmpTrapRecieverManager getInstance() {
        // Creates the one instance on the first call; the private constructor keeps other code
        // from making more.
        if (instance == null) instance = new TenantSnmpTrapRecieverManager();
        return instance;
    }

    public void init() throws ConsoleDbException, ConsoleSecurityException {
        destination_table_rw_lock.writeLock().lock();
        try {
            // The map from the database replaces the old one rather than being merged into it, so
            // any earlier cached entries are dropped.
            ownerIdDestinationMap = TenantDatabaseAccess.getInstance().getSnmpTrapRecievers();
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void close() throws ConsoleDbException, ConsoleSecurityException{
        destination_table_rw_lock.writeLock().lock();
        try {
            // Empties the map in place; a later init can fill it again from the database.
            ownerIdDestinationMap.clear();
        }finally{
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public LinkedList<SnmpTrapRecieverData> getSnmpTrapRecievers(int ownerId) {
        destination_table_rw_lock.readLock().lock();
        try {
            // A new list is returned so callers cannot change the cached list; its entries are the
            // cached objects themselves, so changing one changes the cache. An unknown owner gives
            // an empty list.
            LinkedList<SnmpTrapRecieverData> ret = new LinkedList<SnmpTrapRecieverData>();
            if(ownerIdDestinationMap.containsKey(ownerId)){
                ret.addAll(ownerIdDestinationMap.get(ownerId));
            }
            return ret;
        } finally {
            destination_table_rw_lock.readLock().unlock();
        }
    }

    public IdResponse getSnmpTrapRecieversCount(int ownerId) {
        destination_table_rw_lock.readLock().lock();
        try {
            IdResponse ret = new IdResponse();
            int count = 0;
            if(ownerIdDestinationMap.containsKey(ownerId)){
                // An owner with no entry counts as 0; the count is returned in the id field of the
                // response.
                count = ownerIdDestinationMap.get(ownerId).size();
            }
            ret.setId(count);
            return ret;
        } finally {
            destination_table_rw_lock.readLock().unlock();
        }
    }

    public void addSnmpTrapReciever(JobContext context, SnmpTrapRecieverData data) throws ConsoleDbException {
        destination_table_rw_lock.writeLock().lock();
        try {
            // The database is written first; if it throws ConsoleDbException, the log line and
            // cache update are skipped and the lock is still released by finally.
            TenantDatabaseAccess.getInstance().addSnmpTrapReciever(data);
            ActionLogger.info("username=" + context.user + ",action=addSnmpTrapReciever,data=" + data);
            LinkedList<SnmpTrapRecieverData> destination = ownerIdDestinationMap.get(data.getOwnerId());
            if(destination==null){
                destination = new LinkedList<SnmpTrapRecieverData>();
                // The first receiver for an owner creates that owner's list.
                ownerIdDestinationMap.put(data.getOwnerId(), destination);
            }
            destination.add(data);
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void editSnmpTrapReciever(JobContext context, SnmpTrapRecieverData data) throws ConsoleDbException, ConsoleIllegalArgumentException{
        destination_table_rw_lock.writeLock().lock();
        try {
            SnmpTrapRecieverData oldData = null;
            // getOrDefault gives an empty list for an unknown owner, so the loop finds nothing and
            // the error below is thrown.
            for(SnmpTrapRecieverData existingData : ownerIdDestinationMap.getOrDefault(data.getOwnerId(), new LinkedList<>())){
                if(existingData.getId() == data.getId()){
                    oldData = existingData;
                    break;
                }
            }
            if (oldData == null) {
                // Thrown with an empty message and only the error code, before the database is
                // touched.
                throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
            }
            ActionLogger.info("username=" + context.user + ",action=editSnmpTrapReciever,newData=" + data + ",oldData=" + oldData);
            // Only community, destination and port are copied onto the cached entry after the
            // database update; other fields of data do not reach the cache.
            TenantDatabaseAccess.getInstance().editSnmpTrapReciever(data);
            oldData.setCommunity(data.getCommunity());
            oldData.setDestination(data.getDestination());
            oldData.setPort(data.getPort());
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void deleteSnmpTrapReciever(JobContext context, int recieverId, int ownerId) throws ConsoleDbException {
        destination_table_rw_lock.writeLock().lock();
        try {
            SnmpTrapRecieverData oldData = null;
            for(SnmpTrapRecieverData existingData : ownerIdDestinationMap.getOrDefault(ownerId, new LinkedList<>())){
                if(existingData.getId() == recieverId){
                    oldData = existingData;
                    break;
                }
            }
            // An unknown id returns without error or database call. For example, if owner 5 holds
            // receivers 1 and 2, deleting 3 for owner 5 does nothing.
            if (oldData == null) return;

            TenantDatabaseAccess.getInstance().deleteSnmpTrapReciever(recieverId);
            ActionLogger.info("username=" + context.user + ",action=deleteSnmpTrapReciever,data=" + oldData);
            // The owner's list must exist here because oldData was found in it; the entry is
            // removed only after the database delete succeeds.
            ownerIdDestinationMap.get(ownerId).remove(oldData);
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void testSnmpTrapReciever(int recieverId, int ownerId) throws IOException, ConsoleIllegalArgumentException, ConsoleIoException {
        // The read lock is held while sendTestTrap runs, so add, edit, delete, init and close wait
        // until the send returns.
        destination_table_rw_lock.readLock().lock();
        try {
            SnmpTrapRecieverData data = null;
            for(SnmpTrapRecieverData existingData : ownerIdDestinationMap.getOrDefault(ownerId, new LinkedList<>())){
                if(existingData.getId() == recieverId){
                    data = existingData;
                    break;
                }
            }
            if (data == null) {
                throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
            }
            EventTrapSender.getInstance().sendTestTrap(data);
        } finally {
            destination_table_rw_lock.readLock().unlock();
        }
    }

    public LinkedList<SnmpTrapRecieverData> getTenantTrapDestination(EventData data) {
        destination_table_rw_lock.readLock().lock();
        try {
            // The owner comes from the event's entity id rather than from the event data directly.
            int ownerId = TenantDcModel.getOwnerId(data.getEntityId());
            // Returns null for an owner id of zero or below and for a ConsoleStubException, but an
            // empty list for a valid owner with no receivers.
            if(ownerId<=0) return null;
            LinkedList<SnmpTrapRecieverData> res = new LinkedList<SnmpTrapRecieverData>();
            // Copies into a new list as getSnmpTrapRecievers does; the entries are still the
            // cached objects.
            if(ownerIdDestinationMap != null && ownerIdDestinationMap.containsKey(ownerId)){
                res.addAll(ownerIdDestinationMap.get(ownerId));
            }
            return res;
        } catch (ConsoleStubException e) {
            e.printStackTrace();
            return null;
        } finally {
            destination_table_rw_lock.readLock().unlock();
        }
    }
}
