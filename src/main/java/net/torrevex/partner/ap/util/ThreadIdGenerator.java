package net.torrevex.partner.ap.util;

import java.util.List;
import java.util.TreeSet;

/**
 * The id of a one-to-one or multi-party conversation: every participant's id, sorted and joined,
 * so that both sides (and the message mapper, from a header's sender and recipients) compute the same id.
 */
public class ThreadIdGenerator {

    public static String getThreadId(String ownId, List<String> toIds) {
        TreeSet<String> ids = new TreeSet<>();
        ids.add(ownId.trim());
        for (String id : toIds) {
            ids.add(id.trim());
        }
        StringBuilder threadId = new StringBuilder();
        for (String id : ids) {
            if (threadId.length() > 0) {
                threadId.append(',');
            }
            threadId.append(id);
        }
        return threadId.toString();
    }
}
