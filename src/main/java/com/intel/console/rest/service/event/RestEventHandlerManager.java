/*
 * Wraps the stub's event-handler calls: subscribe and unsubscribe run one at a time under a shared
 * lock, while listing and reading handlers call the stub without it.
 */
package com.intel.console.rest.service.event;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;

import java.util.concurrent.locks.ReentrantLock;

public class RestEventHandlerManager {
    /**
     * Static, so every caller of this class shares it; each unlock sits in finally, so a stub
     * exception still releases the lock.
     */
    private static ReentrantLock eventHandlerLock = new ReentrantLock();

    public static int addEventHandler (String handlerURL) throws ConsoleStubException {
        eventHandlerLock.lock();
        try {
            return DcmStub.subscribeEventHandler(handlerURL);
        } finally {
            eventHandlerLock.unlock();
        }
    }

    public static void deleteEventHandler (int handlerId) throws ConsoleStubException {
        eventHandlerLock.lock();
        try {
            DcmStub.unsubscribeEventHandler(handlerId);
        } finally {
            eventHandlerLock.unlock();
        }
    }

    public static int[] enumerateEventHandlers () throws ConsoleStubException {
        return DcmStub.enumerateEventHandlers();
    }

    public static String getEventHandler (int handlerId) throws ConsoleStubException {
        return DcmStub.getEventHandler(handlerId);
    }
}
