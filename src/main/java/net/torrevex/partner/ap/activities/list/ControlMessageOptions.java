package net.torrevex.partner.ap.activities.list;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.database.HeaderStore;
import net.torrevex.partner.ap.database.MessageStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.util.NotificationCenter;

/**
 * The timers of the message options: the idle timer that hibernates the app, scheduled messages
 * that show at their time, and the removal of expired messages. All run on the main thread.
 */
public class ControlMessageOptions {

    /* Minutes for each position of the hibernation spinner; position 0 = off */
    private static final int[] HIBERNATION_MINUTES = {0, 1, 5, 10, 15, 30, 60};

    private static final int IDLE_CHECK = 1;
    private static final int EXPIRY_CHECK = 2;
    private static final long IDLE_CHECK_INTERVAL = 2000;
    private static final long EXPIRY_CHECK_INTERVAL = 30000;

    private static ControlMessageOptions instance;

    private long hibernationTime = 0;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == IDLE_CHECK && hibernationTime > 0) {
                CashewnutActivity.checkHibetnate(hibernationTime);
                handler.sendEmptyMessageDelayed(IDLE_CHECK, IDLE_CHECK_INTERVAL);
            } else if (msg.what == EXPIRY_CHECK) {
                removeExpiredMessages();
                handler.sendEmptyMessageDelayed(EXPIRY_CHECK, EXPIRY_CHECK_INTERVAL);
            }
            return true;
        }
    });

    public static synchronized ControlMessageOptions getInstance() {
        if (instance == null) {
            instance = new ControlMessageOptions();
        }
        return instance;
    }

    /**
     * Takes the idle limit from the saved settings: none with "remember me" or no time chosen.
     */
    public void setHibernationTime() {
        SettingsModel settings = new SettingsStore().getSettingsData();
        hibernationTime = 0;
        if (settings != null && settings.getRememberStatus() <= 0 && settings.getHibernationTime() > 0
                && settings.getHibernationTime() < HIBERNATION_MINUTES.length) {
            hibernationTime = HIBERNATION_MINUTES[settings.getHibernationTime()] * 60000L;
        }
    }

    public void startIdleTimer() {
        handler.removeMessages(IDLE_CHECK);
        if (hibernationTime > 0) {
            handler.sendEmptyMessageDelayed(IDLE_CHECK, IDLE_CHECK_INTERVAL);
        }
    }

    public void stopIdleTimer() {
        handler.removeMessages(IDLE_CHECK);
    }

    /**
     * At scheduleTime (at once if it has passed) the message is unscheduled and announced.
     */
    public void setSchedule(final int localHeaderId, long scheduleTime) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showScheduledMessage(localHeaderId);
            }
        }, Math.max(0, scheduleTime - System.currentTimeMillis()));
    }

    private void showScheduledMessage(int localHeaderId) {
        HeaderStore headerStore = new HeaderStore();
        HeaderModel header = headerStore.getHeaderById(localHeaderId, true);
        if (header == null || header.getScheduleTime() <= 0) {
            return;
        }
        header.setScheduleTime(-1);
        headerStore.updateHeaderById(header, localHeaderId);
        if (!DBAccountsMapper.getInstance().getAccount().getCashewnutId().equals(header.getMessageFrom())) {
            MessageModel messageModel = new MessageModel();
            messageModel.setHeaderModel(header);
            CashewnutApplication.getInstance().createNotification(messageModel, 1);
        }
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.addMessage, header);
    }

    /**
     * Starts the periodic removal of expired messages once, and sets again the schedules of
     * messages that are still to show.
     */
    public void startMessageExpiraryTimer() {
        if (!handler.hasMessages(EXPIRY_CHECK)) {
            for (HeaderModel header : DBHeaderMapper.getInstance().getScheduledHeaders(System.currentTimeMillis())) {
                setSchedule(header.getLocalHeaderId(), header.getScheduleTime());
            }
            handler.sendEmptyMessage(EXPIRY_CHECK);
        }
    }

    private void removeExpiredMessages() {
        for (HeaderModel header : DBHeaderMapper.getInstance().getExpiredHeaders(System.currentTimeMillis())) {
            new MessageStore().removeMessageByHeaderId(header);
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.deleteMessage, header);
        }
    }
}
