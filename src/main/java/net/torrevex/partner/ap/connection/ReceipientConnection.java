/*
 * Fetches one recipient's details per id on a single background thread, using the stored account's
 * id and password. While a fetch for an id is queued or running, further calls for the same id are
 * skipped. getInstance returns one lazily created instance, so every caller shares the executor
 * and the in-flight set, and fetches run one after another.
 */
package net.torrevex.partner.ap.connection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;

/**
 * Gets a recipient's details from Sthithi in the background and stores them as a contact.
 */
public class ReceipientConnection {

    private static ReceipientConnection _instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds the ids that are queued or running; add returns false for an id already here, which
     * makes get return without queuing.
     */
    private final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());

    private ReceipientConnection() {

    }

    public static synchronized ReceipientConnection getInstance() {
        if (_instance == null) {
            _instance = new ReceipientConnection();
        }
        return _instance;
    }

    public void get(final String cashewnutId) {
        if (cashewnutId == null || cashewnutId.trim().equals("") || !inFlight.add(cashewnutId)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TorrevexDataModel data = ProfileStore.getInstance().getTorrevexData();
                    // a stored contact is announced by DBContactsMapper (NotificationCenter.addContact)
                    AccountHandler.getInstance().getNameFromSthithi(data.getTorrevexId(), data.getPassword(),
                            cashewnutId);
                } finally {
                    // The id is removed even when the call throws, so the same id can be fetched
                    // again later.
                    inFlight.remove(cashewnutId);
                }
            }
        });
    }
}
