package net.torrevex.partner.ap;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.LruCache;
import android.widget.Toast;

import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.util.NotificationCenter;
import net.torrevex.partner.ap.util.TorrevexLog;

import java.util.Locale;

/**
 * The process-wide application: context, network state, toasts from any thread, language, fonts,
 * notifications and the profile picture cache.
 */
public class CashewnutApplication extends Application {

    public static CashewnutApplication app;
    public static Context context;

    public static boolean isFromList = false;
    public static boolean isValidPassword = true;
    public static boolean isCallConnected = false;

    /* Notification ids: one for new messages, one for contact requests; each replaces the previous */
    private static final int VIEW_ID = 100;
    private static final int OTHER_ID = 101;

    private static boolean activityVisible;
    private static Typeface robotoFont;
    private static Typeface robotoBold;

    public static final LruCache<String, Bitmap> bitmapCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    @Override
    public void onCreate() {
        app = this;
        context = this;
        super.onCreate();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.networkUpdate, isNetworkConnected());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static CashewnutApplication getInstance() {
        return app;
    }

    /**
     * Notifies a new message, titled with the sender's contact name (else the sender's id).
     */
    public void createNotification(MessageModel messageModel, int count) {
        String from = messageModel.getHeaderModel().getMessageFrom();
        String name = DBContactsMapper.getInstance().getContact(from).getFirstName();
        postNotification(VIEW_ID, name == null || name.trim().equals("") ? from : name);
    }

    public void createContactNotification(ContactMessageModel contactMessage) {
        postNotification(OTHER_ID, contactMessage.getFrom());
    }

    /**
     * Posts a notification that opens LauncherActivity (sign-in or main screen). Sound and vibration follow the
     * settings (1 = sound, 2 = vibrate, 3 = both), through one channel for each choice.
     */
    private synchronized void postNotification(int id, String title) {
        SettingsModel settings = new SettingsStore().getSettingsData();
        int playSound = settings == null ? 0 : settings.getPlaySound();
        String channelId = "messages" + playSound;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            if ((playSound & 1) == 0) {
                channel.setSound(null, null);
            }
            channel.enableVibration((playSound & 2) != 0);
            manager.createNotificationChannel(channel);
        }
        int defaults = ((playSound & 1) != 0 ? Notification.DEFAULT_SOUND : 0) | ((playSound & 2) != 0 ? Notification.DEFAULT_VIBRATE : 0);
        Intent open = new Intent(this, LauncherActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, flags))
                .build();
        manager.notify(id, notification);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInternetOn() {
        return isNetworkConnected();
    }

    public static void showShortToast(Context c, String msg) {
        showToast(c, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context c, String msg) {
        showToast(c, msg, Toast.LENGTH_LONG);
    }

    private static void showToast(Context c, final String msg, final int length) {
        final Context ctx = c != null ? c : app;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, length).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, length).show();
                }
            });
        }
    }

    /**
     * Applies the language saved by setSelectedLanguage; without one the system language stays.
     */
    public static void loadLanguage() {
        String name = app.getSharedPreferences("Language", MODE_PRIVATE).getString("language", "");
        if (name.equals("")) {
            return;
        }
        for (Locale locale : Locale.getAvailableLocales()) {
            if (name.equalsIgnoreCase(locale.getDisplayLanguage(Locale.ENGLISH))
                    || name.equalsIgnoreCase(locale.getDisplayLanguage(locale))
                    || name.equalsIgnoreCase(locale.getLanguage())) {
                Locale.setDefault(locale);
                setLocale(app.getResources(), locale);
                if (CashewnutActivity.context != null) {
                    setLocale(CashewnutActivity.context.getResources(), locale);
                }
                return;
            }
        }
    }

    private static void setLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void setSelectedLanguage(String name) {
        app.getSharedPreferences("Language", MODE_PRIVATE).edit().putString("language", name).commit();
        loadLanguage();
    }

    public static Typeface setRobotoFont() {
        if (robotoFont == null) {
            try {
                robotoFont = Typeface.createFromAsset(app.getAssets(), "Roboto-Thin.ttf");
            } catch (RuntimeException e) {
                TorrevexLog.i(e.getMessage());
                robotoFont = Typeface.DEFAULT;
            }
        }
        return robotoFont;
    }

    public static Typeface setRobotoBold() {
        if (robotoBold == null) {
            robotoBold = Typeface.create(setRobotoFont(), Typeface.BOLD);
        }
        return robotoBold;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void clearNotofication() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void addBitmapToMemoryCacheFiles(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }

    public static void removeBitmapFromCacheFiles(String key) {
        bitmapCache.remove(key);
    }
}
