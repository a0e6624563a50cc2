package com.talmebex.shared;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Turns messages into single protocol lines and back. A message is
 * {@code MESSAGE_TYPE|f1|f2|...}. Structured payloads (the STATE snapshot) are
 * encoded within fields by their own codec.
 */
public final class MessageCodec {

    private static final char SEPARATOR = '|';

    private MessageCodec() {}

    public static String encode(Message message) {
        // decode reads the tag back with valueOf, so the wire tag is exactly the constant name.
        StringBuilder line = new StringBuilder(message.type().name());
        for (String field : message.fields()) {
            // The check runs before the field is appended, so a bad field throws before any line
            // is returned.
            rejectReserved(field);
            line.append(SEPARATOR).append(field);
        }
        return line.toString();
    }

    /**
     * @throws ProtocolException if the line is empty, multi-line, or has an unknown type.
     */
    public static Message decode(String line) {
        if (line == null || line.isEmpty()) {
            throw new ProtocolException("empty line");
        }
        // Line breaks are checked before splitting, so none can end up inside a field.
        if (line.indexOf('\n') >= 0 || line.indexOf('\r') >= 0) {
            throw new ProtocolException("line contains a line break");
        }
        // Limit -1 keeps trailing empty fields, so "A|x|" gives fields "x" and "", and "PING"
        // gives no fields.
        String[] parts = line.split("\\|", -1);
        MessageType type = parseType(parts[0]);
        List<String> fields = new ArrayList<>(parts.length - 1);
        for (int i = 1; i < parts.length; i++) {
            fields.add(parts[i]);
        }
        return new Message(type, fields);
    }

    /** Base64 round-trip a free-text field so it can't break framing. */
    public static String encodeText(String text) {
        // Base64 uses no '|' or line breaks, so the result always passes rejectReserved.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeText(String encoded) {
        try {
            // Bytes that aren't valid UTF-8 are replaced, not rejected; only bad Base64 throws.
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("text is not valid Base64");
        }
    }

    private static MessageType parseType(String name) {
        try {
            // valueOf is case-sensitive, so "hello" is an unknown type.
            return MessageType.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("unknown message type: " + name);
        }
    }

    private static void rejectReserved(String field) {
        // An empty field is allowed, so "PING" and "PING|" decode to different messages.
        if (field.indexOf(SEPARATOR) >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
            throw new ProtocolException("field holds a reserved character: " + field);
        }
    }
}
