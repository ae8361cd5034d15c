/*
 * Keeps an in-memory list of SNMP trap receivers loaded from the database, and applies each add,
 * edit and delete to both the database and the list. A read-write lock guards the list. Readers
 * return copies or counts, while writers hold the write lock across the database call and the list
 * update, so readers never see the two out of step. init replaces the list from the database and
 * close empties it.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SnmpTrapRecieverManager {

    private static SnmpTrapRecieverManager instance = null;

    private LinkedList<SnmpTrapRecieverData> destinationList = new LinkedList<SnmpTrapRecieverData>();

    /**
     * Guards destinationList; writers hold it while the database changes so the list and the table
     * change together.
     */
    ReentrantReadWriteLock destination_table_rw_lock = new ReentrantReadWriteLock();

    private SnmpTrapRecieverManager() {
    }

    public static SnmpTrapRecieverManager getInstance() {
        if (instance == null) {
            instance = new SnmpTrapRecieverManager();
        }
        return instance;
    }

    public void init()
            throws ConsoleDbException, ConsoleSecurityException {
        destination_table_rw_lock.writeLock().lock();
        try {
            // Replaces the whole list, discarding any entries already held.
            destinationList = DatabaseAccess.getInstance().getSnmpTrapRecievers();
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void close()
            throws ConsoleDbException, ConsoleSecurityException {
        destination_table_rw_lock.writeLock().lock();
        try {
            destinationList.clear();
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public LinkedList<SnmpTrapRecieverData> getSnmpTrapRecievers() {
        destination_table_rw_lock.readLock().lock();
        try {
            // The copy lets callers iterate without the lock, but the elements are shared objects,
            // so a later edit changes entries that callers already hold.
            LinkedList<SnmpTrapRecieverData> ret = new LinkedList<SnmpTrapRecieverData>();
            ret.addAll(destinationList);
            return ret;
        } finally {
            destination_table_rw_lock.readLock().unlock();
        }
    }

    public IdResponse getSnmpTrapRecieversCount() {
        destination_table_rw_lock.readLock().lock();
        try {
            // The id field carries the count of receivers.
            IdResponse ret = new IdResponse();
            ret.setId(destinationList.size());
            return ret;
        } finally {
            destination_table_rw_lock.readLock().unlock();
        }
    }

    public void addSnmpTrapReciever(JobContext context, SnmpTrapRecieverData data) throws ConsoleDbException {
        destination_table_rw_lock.writeLock().lock();
        try {
            // The database is written first; if it throws, the list is not changed and nothing is
            // logged.
            DatabaseAccess.getInstance().addSnmpTrapReciever(data);
            destinationList.add(data);
            ActionLogger.info("username=" + context.user + ",action=addSnmpTrapReciever,data=" + data);
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void editSnmpTrapReciever(JobContext context, SnmpTrapRecieverData data) throws ConsoleDbException, ConsoleIllegalArgumentException {
        destination_table_rw_lock.writeLock().lock();
        try {
            SnmpTrapRecieverData oldData = null;
            for (SnmpTrapRecieverData existingData : destinationList) {
                // Matches by id and takes the first hit; only community, destination and port are
                // copied onto the stored entry later.
                if (existingData.getId() == data.getId()) {
                    oldData = existingData;
                    break;
                }
            }
            if (oldData == null) {
                // An unknown id is rejected before the database is touched.
                throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
            }

            // Logged before the database call, so an edit that then fails still appears in the
            // log.
            ActionLogger.info("username=" + context.user + ",action=editSnmpTrapReciever,newData=" + data + ",oldData=" + oldData);

            DatabaseAccess.getInstance().editSnmpTrapReciever(data);

            // Updates the existing object in place, so copies returned by getSnmpTrapRecievers see
            // the new values.
            oldData.setCommunity(data.getCommunity());
            oldData.setDestination(data.getDestination());
            oldData.setPort(data.getPort());
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void deleteSnmpTrapReciever(JobContext context, int recieverId) throws ConsoleDbException {
        destination_table_rw_lock.writeLock().lock();
        try {
            SnmpTrapRecieverData oldData = null;
            for (SnmpTrapRecieverData existingData : destinationList) {
                if (existingData.getId() == recieverId) {
                    oldData = existingData;
                    break;
                }
            }

            // An unknown id is a silent no-op here, while edit and test throw for it.
            if (oldData == null) {
                return;
            }

            DatabaseAccess.getInstance().deleteSnmpTrapReciever(recieverId);

            destinationList.remove(oldData);

            ActionLogger.info("username=" + context.user + ",action=deleteSnmpTrapReciever,data=" + oldData);
        } finally {
            destination_table_rw_lock.writeLock().unlock();
        }
    }

    public void testSnmpTrapReciever(int recieverId) throws IOException, ConsoleIllegalArgumentException, ConsoleIoException {
        // The read lock is held while the test trap is sent, so writers wait until sending
        // finishes.
        destination_table_rw_lock.readLock().lock();
        try {
            SnmpTrapRecieverData data = null;
            for (SnmpTrapRecieverData existingData : destinationList) {
                if (existingData.getId() == recieverId) {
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
}
