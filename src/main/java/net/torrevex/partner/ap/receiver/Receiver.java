/*
 * Keeps one shared Receiver that passes each server push, with its key, to every registered
 * listener. Each listener decides for itself which keys it handles.
 */
package net.torrevex.partner.ap.receiver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every server push to all ReceiveServerRespListeners with its listener key.
 */
public class Receiver {
    private static Receiver instance;
    /**
     * The copy-on-write list lets a listener add or remove itself during fireReceiverListener
     * without a ConcurrentModificationException. The loop sees the list as it was when the loop
     * began. addIfAbsent keeps each listener at most once.
     */
    private final CopyOnWriteArrayList<ReceiveServerRespListener> listeners = new CopyOnWriteArrayList<ReceiveServerRespListener>();

    private Receiver() {
    }

    public static synchronized Receiver getInstance() {
        if (instance == null) {
            instance = new Receiver();
        }
        return instance;
    }

    public void addReceiverListener(ReceiveServerRespListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeReceiverListener(ReceiveServerRespListener listener) {
        listeners.remove(listener);
    }

    public void fireReceiverListener(String key, String response) {
        for (ReceiveServerRespListener listener : listeners) {
            try {
                listener.listenForResponse(key, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
