/*
 * Tests ThreadPoolManager as its callers use it. Named pools and the network pool come back as the
 * same object on every call, a pool still runs tasks after shutdown(), and remove() drops a task
 * that is still waiting in the queue.
 */
package com.melrenia.bizzaroheart.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadPoolManagerTest {
    @Test
    public void poolsRunTasksAndComeBackAfterShutdown() throws InterruptedException {
        assertSame(ThreadPoolManager.namedPool("upload-a"), ThreadPoolManager.namedPool("upload-a"));
        assertSame(ThreadPoolManager.networkPool(), ThreadPoolManager.networkPool());

        ThreadPoolManager.ManagedThreadPool pool = ThreadPoolManager.networkPool();
        CountDownLatch ran = new CountDownLatch(1);
        pool.execute(ran::countDown);
        // Latches with a five-second wait keep a task that never runs from hanging the test.
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // The same object must still accept work after shutdown, so the test expects the pool to
        // come back rather than reject the task.
        pool.shutdown();
        CountDownLatch ranAgain = new CountDownLatch(1);
        pool.execute(ranAgain::countDown);
        assertTrue(ranAgain.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void removeTakesOutAQueuedTask() throws InterruptedException {
        ThreadPoolManager.ManagedThreadPool pool = ThreadPoolManager.namedPool("remove");
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean queuedRan = new AtomicBoolean();
        Runnable queued = () -> queuedRan.set(true);
        // This task holds its worker until release counts down, and the test relies on that to
        // keep queued waiting so that contains() can find it.
        pool.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        pool.execute(queued);
        assertTrue(pool.contains(queued));
        pool.remove(queued);
        assertFalse(pool.contains(queued));
        release.countDown();
        // done is submitted after the blocker is released, so by the time it runs queued would
        // have run too had it stayed queued.
        pool.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertFalse(queuedRan.get());
    }
}
