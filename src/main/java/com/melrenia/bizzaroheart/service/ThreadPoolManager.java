/*
 * Hands out shared executors by role: a background pool of 3 threads, a network pool of 5, an
 * upload pool of 2, and any number of single-thread pools keyed by name. Each pool is created on
 * its first request under its own lock. A ManagedThreadPool builds its ThreadPoolExecutor only on
 * the first execute, so asking for a pool starts no threads. Callers submit with execute, can
 * check or pull still-queued tasks with contains and remove, and can stop the pool with shutdown.
 * A later execute then builds a fresh executor.
 */
package com.melrenia.bizzaroheart.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    public static final String DEFAULT_POOL_NAME = "DEFAULT_SINGLE_POOL_NAME";
    private static ManagedThreadPool networkPool;
    private static ManagedThreadPool uploadPool;
    private static ManagedThreadPool backgroundPool;
    private static Object networkLock;
    private static Object uploadLock;
    private static Object backgroundLock;
    /**
     * Holds one pool per distinct name; every access happens inside namedPool while holding
     * namedPoolsLock.
     */
    private static Map<String, ManagedThreadPool> poolsByName;
    private static Object namedPoolsLock;
    
    static {
        networkLock = new Object();
        uploadLock = new Object();
        backgroundLock = new Object();
        poolsByName = new HashMap<String, ManagedThreadPool>();
        namedPoolsLock = new Object();
    }
    
    /**
     * Holding the lock means concurrent first calls all receive the same 3-thread instance; the
     * same pattern is used for the network and upload pools.
     */
    public static ManagedThreadPool backgroundPool() {
        synchronized (backgroundLock) {
            if (backgroundPool == null) {
                backgroundPool = new ManagedThreadPool(3, 3, 5L);
            }
            return backgroundPool;
        }
    }
    
    public static ManagedThreadPool networkPool() {
        synchronized (networkLock) {
            if (networkPool == null) {
                networkPool = new ManagedThreadPool(5, 5, 5L);
            }
            return networkPool;
        }
    }
    
    public static ManagedThreadPool uploadPool() {
        synchronized (uploadLock) {
            if (uploadPool == null) {
                uploadPool = new ManagedThreadPool(2, 2, 5L);
            }
            return uploadPool;
        }
    }
    
    /**
     * Returns the named pool registered under DEFAULT_POOL_NAME, so calling namedPool with that
     * name returns this same instance.
     */
    public static ManagedThreadPool defaultPool() {
        return namedPool(DEFAULT_POOL_NAME);
    }
    
    /**
     * Each new name gets its own single-thread pool. A null name is an allowed HashMap key and
     * also maps to one pool.
     */
    public static ManagedThreadPool namedPool(final String name) {
        synchronized (namedPoolsLock) {
            ManagedThreadPool pool = poolsByName.get(name);
            if (pool == null) {
                pool = new ManagedThreadPool(1, 1, 5L);
                poolsByName.put(name, pool);
            }
            return pool;
        }
    }
    
    /**
     * Wraps one lazily built ThreadPoolExecutor. Every public method except shutdown synchronizes
     * on the instance while it reads or replaces the executor field.
     */
    public static class ManagedThreadPool
    {
        private ThreadPoolExecutor executor;
        private int corePoolSize;
        private int maxPoolSize;
        private long keepAliveTime;
        
        /**
         * Only stores the sizing; no executor or thread exists until execute is called.
         */
        private ManagedThreadPool(final int corePoolSize, final int maxPoolSize, final long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTime = keepAliveTime;
        }
        
        public synchronized void execute(final Runnable command) {
            // A null command is dropped here instead of being handed to the executor.
            if (command == null) {
                return;
            }
            // The executor is created lazily and recreated after a shutdown
            if (this.executor == null || this.executor.isShutdown()) {
                // With core size equal to max size and an unbounded queue, extra work waits in the
                // queue instead of starting more threads. The keep-alive is in milliseconds.
                this.executor = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, this.keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            this.executor.execute(command);
        }
        
        public synchronized void remove(final Runnable command) {
            // Returns early only when there is no executor or it has fully finished shutting down;
            // while it is still terminating, the queue is still searched.
            if (this.executor == null || (this.executor.isShutdown() && !this.executor.isTerminating())) {
                return;
            }
            // Only tasks still waiting in the queue can be removed; a task that is already running
            // is unaffected.
            this.executor.getQueue().remove(command);
        }
        
        /**
         * Returns true only for a task still waiting in the queue, never for one that is running
         * or finished.
         */
        public synchronized boolean contains(final Runnable command) {
            return (this.executor != null && (!this.executor.isShutdown() || this.executor.isTerminating())) && this.executor.getQueue().contains(command);
        }
        
        /**
         * shutdownNow interrupts running tasks and drains queued ones; the next execute then
         * creates a new executor.
         */
        public void shutdown() {
            if (this.executor != null && (!this.executor.isShutdown() || this.executor.isTerminating())) {
                this.executor.shutdownNow();
            }
        }
        
        /**
         * Has the same effect as shutdown, but holds the pool's monitor, so it cannot interleave
         * with execute, remove or contains.
         */
        public synchronized void forceShutdown() {
            if (this.executor != null && (!this.executor.isShutdown() || this.executor.isTerminating())) {
                this.executor.shutdownNow();
            }
        }
    }
}
