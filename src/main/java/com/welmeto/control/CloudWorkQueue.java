/*
 * Runs cloud jobs one at a time on a daemon thread that exits after 30 idle seconds. Jobs are
 * ordered by priority value, lowest first, and by submission order within a priority. Submitting
 * with a coalescing key replaces any still-queued job under that key, so only the newest one runs.
 */
package com.welmeto.control;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Prioritized, coalescing single-thread executor for cloud work. */
final class CloudWorkQueue implements AutoCloseable {
    static final int CONTROL = 0;
    static final int QUERY = 1;
    static final int SYNC = 2;

    private final Map<String, Job> pending = new HashMap<>();
    private long sequence;
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), task -> {
            Thread thread = new Thread(task, "LT-cloud-network");
            thread.setDaemon(true); return thread;
        });

    CloudWorkQueue() { worker.allowCoreThreadTimeOut(true); }

    void execute(Runnable task) { submit(null, CONTROL, task); }

    synchronized void submit(String coalesceKey, int priority, Runnable task) {
        // Removal from the executor fails if the old job was already dequeued; Job.run then skips
        // it because it is no longer the pending entry.
        Job previous = coalesceKey == null ? null : pending.remove(coalesceKey);
        if (previous != null) worker.remove(previous);
        Job job = new Job(coalesceKey, priority, sequence++, task);
        if (coalesceKey != null) pending.put(coalesceKey, job);
        worker.execute(job);
    }

    /**
     * Interrupts a running job and discards queued ones.
     */
    @Override public void close() { worker.shutdownNow(); }

    private final class Job implements Runnable, Comparable<Job> {
        final String key; final int priority; final long order; final Runnable action;

        Job(String key, int priority, long order, Runnable action) {
            this.key = key; this.priority = priority; this.order = order; this.action = action;
        }

        @Override public int compareTo(Job other) {
            // Example: a SYNC job queued first still runs after a later CONTROL job, while two
            // QUERY jobs run in submission order.
            int byPriority = Integer.compare(priority, other.priority);
            return byPriority == 0 ? Long.compare(order, other.order) : byPriority;
        }

        @Override public void run() {
            synchronized (CloudWorkQueue.this) {
                if (key != null) {
                    // Once a job starts it drops its key, so a later submit under that key is
                    // queued rather than cancelling this run.
                    if (pending.get(key) != this) return;
                    pending.remove(key);
                }
            }
            action.run();
        }
    }
}
