package com.intel.console.server.event.emailGroup;

import com.intel.console.server.infrastructure.AppLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * a thread-safe, optionally bounded queue implementation using Lock and Condition
 *
 * @param <T>
 */
public class EmailQueue<T> {
    /**
     * Every wait and change happens under lock, with the full and empty conditions signalled by
     * remove and add.
     */
    private ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();
    private final Lock lock = new ReentrantLock();
    private final Condition full = lock.newCondition();
    private final Condition empty = lock.newCondition();
    private int MAX;
    private int defaultTimeout = 2000;
    private volatile boolean isClose = false;


    public final int UNLIMITED = -1;

    public EmailQueue() {
        this.MAX = UNLIMITED;
    }

    EmailQueue(int maxNumber) {
        MAX = maxNumber;
    }

    /**
     * add an element to the tail of the queue, blocking while the queue is full
     * and not closed.
     *
     * @param msg the element to add
     * @param timeout the wait in milliseconds before failing, or <= 0 to wait without limit
     */
    public void add(T msg, long timeout) throws Exception {

        lock.lock();
        try {
            // After close the wait ends, so add still enqueues even past MAX.
            while (MAX != UNLIMITED && queue.size() >= MAX && !isClose) {
                if (timeout > 0) {
                    if (!full.await(timeout, TimeUnit.MILLISECONDS)) {
                        throw new Exception("time out");
                    }
                } else {
                    (full).await(defaultTimeout, TimeUnit.MILLISECONDS);
                }
            }
            queue.add(msg);
            empty.signal();
        } catch (InterruptedException e) {
            AppLogger.debug(e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * remove and return the element from the head of the queue, blocking while it is
     * empty and not closed.
     *
     * @return the element from the queue, or null if none
     */
    public T remove() {
        T msg = null;
        lock.lock();
        try {
            // Returns null only once the queue is closed and empty, or after an interrupt.
            while (queue.size() == 0 && !isClose) {
                (empty).await(defaultTimeout, TimeUnit.MILLISECONDS);
            }
            if (queue.size() > 0) {
                msg = queue.poll();
                full.signal();
            }

        } catch (InterruptedException e) {
            AppLogger.debug(e.getMessage());
        } finally {
            lock.unlock();
        }
        return msg;
    }

    public void close() {
        lock.lock();
        try {
            isClose = true;
            full.signalAll();
            empty.signalAll();
        }finally {
            lock.unlock();
        }
    }
}
