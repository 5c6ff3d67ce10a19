/*
 * Keeps one shared Sender that queues publishes on a single background thread. Requests go out in
 * the order they were queued, and callers never wait for them. It also makes tokens and passes
 * every reply, with its token, to all registered listeners. HeaderSender, AttachmentSender and
 * GroupSender each ignore tokens they did not record.
 */
package net.torrevex.partner.ap.sender;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.torrevex.partner.ap.connection.amqp.RPCClientSender;

/**
 * Publishes requests in order on one background thread and hands every reply to all SendServerRespListeners,
 * which pick their own tokens.
 */
public class Sender {
    private static Sender instance;
    private final CopyOnWriteArrayList<SendServerRespListener> listeners = new CopyOnWriteArrayList<SendServerRespListener>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger counter = new AtomicInteger();

    private Sender() {
    }

    public static synchronized Sender getInstance() {
        if (instance == null) {
            instance = new Sender();
        }
        return instance;
    }

    public void addSenderListener(SendServerRespListener listener) {
        listeners.addIfAbsent(listener);
    }

    public String getToken() {
        // The result is the current millis, a dash and a running counter. The counter keeps two
        // tokens made in the same millisecond different.
        return System.currentTimeMillis() + "-" + counter.incrementAndGet();
    }

    public void sendAmqp(final String data, final String token, final int priority, String filePath) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // Publish errors are only logged. Nothing retries here, and the caller's token
                    // map keeps its entry.
                    RPCClientSender.getInstance().publish(data, token, priority);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fireSenderListener(String token, String message) {
        for (SendServerRespListener listener : listeners) {
            try {
                listener.listenForResponse(token, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
