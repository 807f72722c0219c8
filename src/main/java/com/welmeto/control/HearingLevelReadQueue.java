/*
 * Places a read request in a shared queue, behind every entry that is not a ready write.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Queue;
import java.util.function.Predicate;

final class HearingLevelReadQueue {
    /**
     * Example: [A, B ready, C, D ready] becomes [A, B ready, C, read, D ready]; an empty queue
     * holds just the read.
     */
    static void offer(Queue<byte[]> queue, byte[] read, Predicate<byte[]> readyWrite) {
        ArrayList<byte[]> pending = new ArrayList<>(queue); int insertAt = 0;
        for (int index = 0; index < pending.size(); index++) {
            if (!readyWrite.test(pending.get(index))) insertAt = index + 1;
        }
        pending.add(insertAt, read);
        queue.clear();
        queue.addAll(pending);
    }
    private HearingLevelReadQueue() { }
}
