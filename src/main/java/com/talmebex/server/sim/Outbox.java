/*
 * Collects notices in emission order; tellBoth adds one notice per side that share the same
 * Message, and drain returns a copy and then empties the list, so each notice goes out once.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Message;
import com.talmebex.shared.Side;

import java.util.ArrayList;
import java.util.List;

/**
 * The buffer every simulation notification lands in until it is drained.
 */
final class Outbox {
    private final List<Notice> notices = new ArrayList<>();

    void tell(Side to, Message message) {
        notices.add(new Notice(to, message));
    }

    void tellBoth(Message message) {
        for (Side side : Side.values()) tell(side, message);
    }

    List<Notice> drain() {
        List<Notice> out = new ArrayList<>(notices);
        notices.clear();
        return out;
    }
}
