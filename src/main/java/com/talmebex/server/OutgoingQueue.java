/*
 * Buffers one client's pending messages between any number of sending threads and a single writer
 * thread. All three methods synchronize on the queue itself, so the deque and the closed flag
 * share one monitor. offer and close call notifyAll to wake a writer blocked in take. After close,
 * offer returns false and take returns null, which lets the writer loop end.
 */
package com.talmebex.server;

import com.talmebex.shared.Message;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The bounded queue of messages waiting to be written to one client.
 *
 * <p>{@link #offer} never blocks, so a sender is never held up by a slow client; {@link #take}
 * blocks the writer thread until there is a message, and answers null once the queue is closed.
 */
final class OutgoingQueue {

    /** The messages not yet written, oldest first. */
    private final Deque<Message> messages = new ArrayDeque<>();

    /** How many unsent messages the queue holds before it refuses more. */
    private final int capacity;

    /** Set once by {@link #close}; a closed queue takes nothing and hands out nothing. */
    private boolean closed;

    /**
     * A capacity of zero or less makes every offer fail, since size is never below it.
     */
    OutgoingQueue(int capacity) {
        this.capacity = capacity;
    }

    /** Adds a message unless the queue is full or closed; false means it was not taken. */
    synchronized boolean offer(Message message) {
        // A full queue refuses instead of evicting, so messages already queued are kept in order
        // and the newest one is the one dropped.
        if (closed || messages.size() >= capacity) {
            return false;
        }
        messages.add(message);
        // Wakes the writer waiting in take now that the deque is non-empty.
        notifyAll();
        return true;
    }

    /** Waits for the next message; null once the queue is closed. */
    synchronized Message take() throws InterruptedException {
        // Re-checked in a loop because wait can return spuriously or after another thread has
        // changed the state.
        while (!closed && messages.isEmpty()) {
            wait();
        }
        // Closed wins over pending messages; close also clears the deque, so nothing is handed out
        // after it.
        return closed ? null : messages.poll();
    }

    /** Closes the queue, drops what is unsent and wakes a writer waiting in {@link #take}. */
    synchronized void close() {
        closed = true;
        // Unsent messages are discarded, not flushed.
        messages.clear();
        notifyAll();
    }
}
