package com.talmebex.shared;

import java.util.List;

/**
 * One protocol line: a type and its ordered string fields.
 */
public record Message(MessageType type, List<String> fields) {
    public Message {
        // The copy rejects null fields and is immutable, so later changes to the caller's list
        // don't reach the message.
        fields = List.copyOf(fields);
    }

    public static Message of(MessageType type, String... fields) {
        // The varargs array is copied into an immutable list.
        return new Message(type, List.of(fields));
    }
}
