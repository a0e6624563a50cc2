/*
 * Checks the single-line protocol: a type name followed by fields joined by '|', with free text
 * carried as Base64 so it may hold the separators. Round trips must keep empty fields, and
 * ProtocolException must be thrown for reserved characters, unknown or lowercase types, null or
 * empty lines, and embedded line breaks.
 */
package com.talmebex.shared;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** One protocol line per message: framing, reserved characters, Base64 text and malformed lines. */
class MessageCodecTest {

    @Test
    void framesFieldsAndCarriesFreeTextAsBase64() {
        assertEquals("BUILD_TOWER|2|WALL", MessageCodec.encode(Message.of(MessageType.BUILD_TOWER, "2", "WALL")));
        assertEquals(Message.of(MessageType.BUILD_TOWER, "2", "WALL"), MessageCodec.decode("BUILD_TOWER|2|WALL"));
        // No fields, one empty field, and empty fields at the ends all survive the round trip.
        assertEquals(List.of(), MessageCodec.decode("PING").fields());
        // A trailing '|' decodes to one empty field, which is distinct from the bare "PING" that
        // has none.
        assertEquals(List.of(""), MessageCodec.decode("PING|").fields());
        Message gaps = Message.of(MessageType.EVENT, "", "x", "");
        assertEquals(gaps, MessageCodec.decode(MessageCodec.encode(gaps)));

        String text = "pa|ss\nwörd\r";
        String encoded = MessageCodec.encodeText(text);
        // (?s) lets '.' also match newlines, so the pattern finds any reserved character anywhere
        // in the Base64 output.
        assertFalse(encoded.matches("(?s).*[|\\n\\r].*"), encoded);
        Message login = MessageCodec.decode(MessageCodec.encode(Message.of(MessageType.LOGIN, "alice", encoded)));
        assertEquals(text, MessageCodec.decodeText(login.fields().get(1)));
    }

    @Test
    void refusesReservedCharactersAndMalformedLines() {
        for (String field : new String[] {"a|b", "a\nb", "a\rb"}) {
            assertThrows(ProtocolException.class, () -> MessageCodec.encode(Message.of(MessageType.EVENT, "ok", field)), field);
        }
        // "ping" shows that type names are case-sensitive, and "PING\n" shows that decode takes a
        // line without its terminator.
        for (String line : new String[] {null, "", "NO_SUCH_TYPE|1", "ping", "PING\n", "PING|a\rb"}) {
            assertThrows(ProtocolException.class, () -> MessageCodec.decode(line), String.valueOf(line));
        }
        assertThrows(ProtocolException.class, () -> MessageCodec.decodeText("not base64!"));
    }
}
