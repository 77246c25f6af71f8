package io.aldaza;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs in the order they are given on one background thread of its own.
 */
public class Worker {

    private static final Worker shared = new Worker();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Thread-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public void async(Runnable job) {
        executor.execute(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                Log.exception(e);
            }
        });
    }

    public static void submit(Runnable job) {
        shared.async(job);
    }

}
