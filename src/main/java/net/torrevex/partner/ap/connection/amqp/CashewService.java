/*
 * A job that runs once the stored account has an id. It resends pending messages, starts the
 * message expiry timer, and keeps the job alive until a network-change notification ends it.
 * `onCreate` loads the profile and account id and subscribes to network updates only when the id
 * is present. `onStartJob` keeps the job parameters that `didReceivedNotification` needs for
 * `jobFinished`, and `onDestroy` unsubscribes.
 */
package net.torrevex.partner.ap.connection.amqp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.ResendMessagesTaskClass;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CashewService extends JobService implements ServiceConnection,NotificationCenter.NotificationCenterDelegate {

    public String cashewnutId = "";
    TorrevexDataModel torrevexDataModel=null;
    public JobParameters jobParameters = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // `permitAll` lifts StrictMode's main-thread checks, so network and disk work started from
        // these callbacks is not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // If either lookup throws, `cashewnutId` stays "". In that case no observer is registered,
        // and `onStartJob` returns false.
        try {
            ProfileStore profileStore = ProfileStore.getInstance();
            torrevexDataModel = profileStore.getTorrevexData();
            AccountsModel accountModel = DBAccountsMapper.getInstance().getAccount();
            cashewnutId = accountModel.getCashewnutId();
        } catch (Exception e) {
            if (TorrevexLog.isLoggingEnabled)
                TorrevexLog.i("CashewService" + e.getMessage());
        }

        if (cashewnutId!=null && !cashewnutId.equals("")) {
            NotificationCenter.getInstance().addObserver(this,NotificationCenter.networkUpdate);
        }

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false when offline or without an account tells the dispatcher there is no work
        // still running.
        if (CashewnutApplication.isInternetOn() && (cashewnutId!=null && !cashewnutId.equals(""))) {
            ResendMessagesTaskClass.getInstance().reSendMessages();
            // The parameters are stored only on a real start; until then `didReceivedNotification`
            // ignores network updates.
            jobParameters = params;
            ControlMessageOptions.getInstance().startMessageExpiraryTimer();
            // kept running until a network change finishes the job with jobFinished
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TorrevexLog.i("stop job is called");
        // Returning false asks the dispatcher not to retry a job it stopped.
        return false;
    }

    @Override
    public void onDestroy() {
        // The observer is removed even when `onCreate` never added it.
        NotificationCenter.getInstance().removeObserver(this,NotificationCenter.networkUpdate);
        super.onDestroy();
    }


    /**
     * Walks every running service and compares each class name with the fixed string.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("net.torrevex.partner.ap.net.torrevex.partner.ap.connection.amqp.CashewService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }


    @Override
    public void didReceivedNotification(int id, Object... args) {
        if(jobParameters!=null){
            if (id == NotificationCenter.networkUpdate) {
                TorrevexLog.i("Notification to finish the task");
                // Passing true asks the dispatcher to reschedule the job. `jobParameters` is not
                // cleared, so later network updates call `jobFinished` again with the same
                // parameters.
                jobFinished(jobParameters,true);
            }
        }
    }
}
