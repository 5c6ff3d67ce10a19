/*
 * Stand-in server state (not the product's code): everything the stand-in knows, kept in memory.
 * Users are keyed by lower-cased e-mail, cashewnut ids are lower-cased. Code that reads or changes more than one
 * entry at a time synchronizes on the State object.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class State {

    static final class User {
        String name;
        String password;
        String email;
        String mobile;
        String country;
        String created;
        String recoveryKey;
    }

    static final class Device {
        String deviceId;
        String identifier;
        String name;
        String os;
        String state = "active";
    }

    static final class Account {
        String owner;
        final Set<String> identifiers = new LinkedHashSet<>();
    }

    final Map<String, User> users = new ConcurrentHashMap<>();

    /** user -> that user's devices */
    final Map<String, List<Device>> devices = new ConcurrentHashMap<>();

    /** cashewnut id -> owner and the device identifiers it is linked to */
    final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** device identifier -> push token */
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** cashewnut id -> counter name ("sent", "received", "pending") -> count; the messaging backend fills it */
    final Map<String, Map<String, Integer>> messageCounts = new ConcurrentHashMap<>();

    /** the newest app version that version.php reports */
    volatile String version = "1.0";

    int nextDevice = 1;

    int nextBill = 1;

    void countMessage(String cashewnutId, String counter, int delta) {
        messageCounts.computeIfAbsent(cashewnutId.toLowerCase(), k -> new ConcurrentHashMap<>())
                .merge(counter, delta, Integer::sum);
    }

    List<Device> devicesOf(String user) {
        return devices.computeIfAbsent(user, k -> new ArrayList<>());
    }

    /** The user's device whose identifier or device_id is the given segment, or null. */
    Device device(String user, String segment) {
        for (Device d : devicesOf(user)) {
            if (d.identifier.equals(segment) || d.deviceId.equals(segment)) {
                return d;
            }
        }
        return null;
    }

    /** The cashewnut ids of the user. */
    List<String> idsOf(String user) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getValue().owner.equals(user)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * The (user, cashewnut id, device identifier) whose userid+password+cashewnutId+identifier is the given text,
     * or null: the key the app builds for the push route and the statistics.
     */
    String[] linkFor(String decoded) {
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            User u = users.get(e.getValue().owner);
            String id = e.getKey();
            for (String identifier : e.getValue().identifiers) {
                int a = u.email.length();
                int b = a + u.password.length();
                int c = b + id.length();
                if (decoded.length() == c + identifier.length() && decoded.substring(0, a).equalsIgnoreCase(u.email)
                        && decoded.substring(a, b).equals(u.password)
                        && decoded.substring(b, c).equalsIgnoreCase(id) && decoded.substring(c).equals(identifier)) {
                    return new String[] {e.getValue().owner, id, identifier};
                }
            }
        }
        return null;
    }
}
