/*
 * Runs posted tasks on one background thread in order of due time. post stores a timer in a
 * priority queue and wakes the thread, which runs every expired timer and then waits until the
 * next one is due or a new post arrives. runOrPost runs a task inline when it is already on that
 * thread. exit sets a flag the thread checks after each round, which ends it; runInBackground can
 * start it again.
 */
package io.aldaza.outbox;

import java.util.PriorityQueue;

class EventLoop {
    private final PriorityQueue<Timer> timers = new PriorityQueue<>();
    private volatile boolean exit = false;
    private volatile boolean exitWhenDone = false;
    private Thread thread = null;
    /**
     * Sequence number for timers posted with the same expiration as the previous post, so that
     * they keep their post order.
     */
    private long sub = 0;
    private long last = 0;

    void exit() {
        exit = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Takes back an exit that has not ended the loop yet, and starts a new thread once one has, so
     * a loop ended by exit() runs again.
     */
    synchronized void runInBackground() {
        exit = false;
        if (thread == null) {
            thread = new Thread(() -> {
                while (runOnce()) {
                }
            }, "Thread-EventLoop");
            thread.start();
        }
    }

    private boolean runOnce() {
        // Run all expired timers
        while (true) {
            Timer timer;
            synchronized (this) {
                timer = timers.peek();
                // Peek and poll happen under the lock, but the task runs after the lock is
                // released, so other threads can post while a task runs.
                if (timer == null || timer.expiration > System.currentTimeMillis())
                    timer = null;
                else
                    timers.poll();
            }

            if (timer == null)
                break;

            timer.runnable.run();
        }

        // Wait for timer to expire
        synchronized (this) {
            // The thread is let go under the lock, so a later runInBackground starts a new one.
            if (exit) {
                thread = null;
                return false;
            }
            try {
                if (timers.size() == 0) {
                    if (exitWhenDone)
                        return false;
                    // wait(0) has no timeout; it returns only when a post or exit calls notify.
                    wait(0);
                } else {
                    var timeout = timers.peek().expiration - System.currentTimeMillis();
                    if (timeout > 0)
                        wait(timeout);
                }
            } catch (InterruptedException ignored) {
            }

            return true;
        }
    }

    void post(Runnable runnable) {
        post(0, runnable);
    }

    synchronized void post(long timeout, Runnable runnable) {
        var expiration = System.currentTimeMillis() + timeout;
        // For example, two posts at time 1000 with timeout 0 get sub 0 and then 1 and run in that
        // order; a post with a different expiration resets sub to 0.
        if (last == expiration)
            sub++;
        else
            sub = 0;
        last = expiration;

        timers.add(new Timer(sub, expiration, runnable));
        notify();
    }

    void runOrPost(Runnable runnable) {
        if (Thread.currentThread().equals(thread))
            runnable.run();
        else
            post(0, runnable);
    }

    static final class Timer implements Comparable<Timer> {
        final long sub;
        final long expiration;
        final Runnable runnable;

        Timer(long sub, long expiration, Runnable runnable) {
            this.sub = sub;
            this.expiration = expiration;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(Timer other) {
            if (expiration == other.expiration)
                return Long.compare(sub, other.sub);
            return Long.compare(expiration, other.expiration);
        }

        @Override
        public boolean equals(Object other) {
            return false;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }
}
