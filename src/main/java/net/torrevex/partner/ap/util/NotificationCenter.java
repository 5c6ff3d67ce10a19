/*
 * Keeps, for each event id, a list of weak references to observers and delivers posted events to
 * them on the main looper's thread. postNotificationName delivers at once when called on that
 * thread and posts the delivery there otherwise. deliver copies the live observers under the lock,
 * prunes cleared references, then calls them outside the lock, so a callback may add or remove
 * observers without deadlock. A single static instance is shared.
 */
package net.torrevex.partner.ap.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Passes app events from any thread to the observers of their id, always on the main thread.
 * Observers are held weakly until removeObserver drops them; a second registration of the same
 * observer for the same id is ignored.
 */
public class NotificationCenter {

    /**
     * These ids are only keys into observers; neither registration nor delivery checks an id
     * against them.
     */
    public static final int addMessage = 1;
    public static final int updateMessage = 2;
    public static final int deleteMessage = 3;
    public static final int updateProfile = 4;
    public static final int completeLogout = 5;
    public static final int resetAllData = 6;
    public static final int paymentUpdate = 7;
    public static final int networkUpdate = 8;
    public static final int updateGroup = 9;
    public static final int addContact = 10;
    public static final int updateRequests = 11;
    public static final int selectCountry = 12;

    /**
     * args reaches every observer as the same array, and it may be empty.
     */
    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    private static final NotificationCenter instance = new NotificationCenter();

    /**
     * Weak references let a collected observer drop out without removeObserver, so the caller must
     * keep its own strong reference for as long as it wants events.
     */
    private final HashMap<Integer, List<WeakReference<NotificationCenterDelegate>>> observers = new HashMap<>();

    public static NotificationCenter getInstance() {
        return instance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        List<WeakReference<NotificationCenterDelegate>> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        for (WeakReference<NotificationCenterDelegate> ref : list) {
            // The check compares by identity; cleared references are not pruned here but in
            // deliver.
            if (ref.get() == observer) {
                return;
            }
        }
        list.add(new WeakReference<>(observer));
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        List<WeakReference<NotificationCenterDelegate>> list = observers.get(id);
        if (list == null) {
            return;
        }
        // Walking backwards keeps removal from skipping entries; an id's list stays in the map
        // even when it becomes empty.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).get() == observer) {
                list.remove(i);
            }
        }
    }

    /**
     * On the main thread, observers run before this returns; from other threads they run later,
     * and the args array is not copied.
     */
    public void postNotificationName(final int id, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(id, args);
                }
            });
        }
    }

    private void deliver(int id, Object... args) {
        List<NotificationCenterDelegate> targets = new ArrayList<>();
        synchronized (this) {
            List<WeakReference<NotificationCenterDelegate>> list = observers.get(id);
            if (list == null) {
                return;
            }
            // Walking backwards while inserting at the front prunes in place and leaves targets in
            // registration order.
            for (int i = list.size() - 1; i >= 0; i--) {
                NotificationCenterDelegate observer = list.get(i).get();
                if (observer == null) {
                    list.remove(i);
                } else {
                    targets.add(0, observer);
                }
            }
        }
        // The calls run outside the lock, so an observer removed after the snapshot still receives
        // this event.
        for (NotificationCenterDelegate observer : targets) {
            observer.didReceivedNotification(id, args);
        }
    }
}
