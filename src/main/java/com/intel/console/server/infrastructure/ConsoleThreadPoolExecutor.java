package com.intel.console.server.infrastructure;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The service to create thread pool executor and handle task exception captured
 */
public class ConsoleThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Every pool thread is a ConsoleThread, so afterExecute can hand task failures to its handler.
     */
    private static class ConsoleThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new ConsoleThread(r);
        }
    }

    /**
     * The FutureTask made by submit, ordered by the task it wraps, so a priority queue can hold it.
     * Tasks that are not Comparable rank as equal.
     */
    private static class PriorityFutureTask<V> extends FutureTask<V> implements Comparable<PriorityFutureTask<?>> {
        private final Object task;

        PriorityFutureTask(Callable<V> callable) {
            super(callable);
            task = callable;
        }

        PriorityFutureTask(Runnable runnable, V result) {
            super(runnable, result);
            task = runnable;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(PriorityFutureTask<?> other) {
            return task instanceof Comparable && other.task instanceof Comparable
                    ? ((Comparable<Object>) task).compareTo(other.task) : 0;
        }
    }

    /**
     * Creates a thread pool that reuses a fixed number of threads
     * @param nThreads the number of threads in the pool
     * @return the newly created thread pool
     * @throws IllegalArgumentException if nThreads <= 0
     */
    public static ExecutorService newFixedThreadPool(int nThreads) {
        // Core and maximum size are equal, and the unbounded queue means no more than nThreads
        // threads are ever created.
        return new ConsoleThreadPoolExecutor(nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ConsoleThreadFactory());
    }

    /**
     * Creates a thread pool that reuses fixed number of threads operating off an shared unbounded queue and will automatically shutdown threads if there is no task to run for a long time.
     * If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available.
     * This is an analogue to Executors.newFixedThreadPool, with addition handling and scheduling for time out threads.
     * @param nThreads the maximum number of threads in the pool
     * @param keepAliveTime the time in milliseconds that idle threads wait for new tasks before terminating.
     * @return the newly created thread pool
     * @throws IllegalArgumentException
     */
    public static ExecutorService newFixedShrinkableThreadPool(int nThreads, long keepAliveTime) {
        ConsoleThreadPoolExecutor threadPoolExecutor = new ConsoleThreadPoolExecutor(nThreads, nThreads, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ConsoleThreadFactory());
        // With core timeout enabled, idle threads exit after keepAliveTime milliseconds, so the
        // pool can shrink to zero threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    /**
     * Creates a thread pool that reuses fixed number of threads operating off an shared unbounded queue and will automatically shutdown threads if there is no task to run for a long time.
     * If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available and will be executed in order of priority.
     * This is an analogue to Executors.newFixedThreadPool, with addition handling and scheduling for time out threads.
     * @param nThreads the maximum number of threads in the pool
     * @param keepAliveTime the time in milliseconds that idle threads wait for new tasks before terminating.
     * @return the newly created thread pool
     * @throws IllegalArgumentException
     */
    public static ExecutorService newShrinkablePriorityThreadPool(int nThreads, long keepAliveTime) {
        // A PriorityBlockingQueue requires queued tasks to be Comparable or queueing fails. Tasks
        // wrapped by submit are PriorityFutureTasks, which order by the task they wrap.
        ConsoleThreadPoolExecutor threadPoolExecutor = new ConsoleThreadPoolExecutor(nThreads, nThreads, keepAliveTime, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new ConsoleThreadFactory());
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    public ConsoleThreadPoolExecutor(int corePoolSize,
                               int maximumPoolSize,
                               long keepAliveTime,
                               TimeUnit unit,
                               BlockingQueue<Runnable> workQueue,
                               ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new PriorityFutureTask<T>(runnable, value);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new PriorityFutureTask<T>(callable);
    }

    /**
     * The pool can wait up to twice secondToAwait: once for an orderly finish and once more after
     * shutdownNow.
     */
    public static void shutdownAndWaitForTermination(ExecutorService threadPool, int secondToAwait) {
        threadPool.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!threadPool.awaitTermination(secondToAwait, TimeUnit.SECONDS)) {
                threadPool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                threadPool.awaitTermination(secondToAwait, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            threadPool.shutdownNow();
        }
    }

    /**
     * Console custom implementation to re-throw the exception occurred from thread pool tasks.
     * The exception of a submitted task is passed to the uncaught exception handler of the ConsoleThread running it.
     *
     * For example, the uncaught exception will be printed to the log.
     * @param r runnable task call back
     * @param t throwable thrown
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // A failure in a submitted task is held inside its FutureTask, so t is null here and the
        // failure has to be read back through get.
        super.afterExecute(r, t);

        if (r instanceof FutureTask<?>) {
            FutureTask<?> futureTask = (FutureTask<?>) r;

            try {
                // The task has already run, so get returns at once. ExecutionException carries the
                // task's own exception as its cause.
                futureTask.get(); // throw exception here
            } catch (ExecutionException e) {
                // Failures are reported only when running on a ConsoleThread. Any thread from
                // another factory drops them silently.
                if(Thread.currentThread() instanceof ConsoleThread) {
                    ConsoleThread thread = (ConsoleThread) Thread.currentThread();
                    // The thread is not ending here, but calling the handler sets the failure flag
                    // and logs the error. The stored exception is overwritten by each later
                    // failing task.
                    thread.uncaughtException(thread, e.getCause());
                }
            } catch (Throwable thrown) {
                // Do nothing with error
            }
        }
    }
}
