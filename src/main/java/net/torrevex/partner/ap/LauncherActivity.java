/*
 * Entry screen that decides where a launch goes. onCreate loads the stored profile and account,
 * and share() copies any text or file shared into the app into shareText, shareFilePath and
 * mimeType. It then shows SigninFragment when no credentials are stored, LoginFragment when the
 * account id is blank or remember-me is off, and otherwise opens ContactTabsActivity if something
 * was shared or MainTabsActivity if not, passing the share fields along. A fragment can take over
 * Back through the registered OnBackPressedListener, and AccountActivityTask picks the add-account
 * or sign-up fragment from a server account list.
 */
package net.torrevex.partner.ap;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.torrevex.partner.ap.activities.ContactTabsActivity;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.fragments.AddAccountFragment;
import net.torrevex.partner.ap.fragments.SigninFragment;
import net.torrevex.partner.ap.fragments.LoginFragment;
import net.torrevex.partner.ap.fragments.OnBackPressedListener;
import net.torrevex.partner.ap.fragments.SignUpCashewIdFragment;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends CashewnutActivity {
    private static String TAG = LauncherActivity.class.getSimpleName();
    /**
     * These start as empty strings rather than null, so the extras and fragment arguments built in
     * onCreate carry "" when nothing was shared; share() overwrites them.
     */
    String shareFilePath = "", mimeType = "", shareText = "";

    /**
     * A fragment sets this through setOnBackPressedListener. While it is non-null it replaces the
     * default handling in onBackPressed.
     */
    protected OnBackPressedListener onBackPressedListener;


    TorrevexDataModel torrevexData = null;
    AccountsModel accountData = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading and share parsing sit in one try. If either lookup throws, share() is never
        // reached, so no shared content is carried forward, and the exception is only logged.
        try {
            torrevexData = ProfileStore.getInstance().getTorrevexData();
            accountData = DBAccountsMapper.getInstance().getAccount();
            share();
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

        if (torrevexData == null || torrevexData.getTorrevexId() == null
                || torrevexData.getPassword() == null) {

            // This runs only on a fresh start. After a recreation the fragment manager restores
            // the SigninFragment that was added before, so adding it again would stack a second
            // copy.
            if (savedInstanceState == null) {
                SigninFragment fragment = new SigninFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment).commit();
            }
        } else {
            SettingsStore db = new SettingsStore();
            SettingsModel set = db.getSettingsData();
            //Cashew Id check
            if (accountData.getCashewnutId() == null || accountData.getCashewnutId().trim().equals("")) {
                try {
                    Fragment fragment = new LoginFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    Bundle args = new Bundle();
                    // Shared content reaches LoginFragment as arguments under these
                    // string-resource keys, so the same keys must be used to read it back.
                    args.putString(getString(R.string.share_file_path), shareFilePath);
                    args.putString(getString(R.string.share_mime_type), mimeType);
                    args.putString(getString(R.string.share_text), shareText);

                    fragment.setArguments(args);

                    ft.replace(android.R.id.content, fragment);
                    // commitAllowingStateLoss lets the replace go through even after the activity
                    // state has been saved. The cost is that this transaction is lost if that
                    // saved state is later restored.
                    ft.commitAllowingStateLoss();

                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }

            } else if (set != null && set.getRememberStatus() > 0) {

                // Either a shared file path or shared text sends the user straight to picking a
                // contact. finish() removes this launcher so Back does not return to it.
                if ((shareFilePath != null && !shareFilePath.equals(""))
                        || (shareText != null && !shareText.equals(""))) {
                    Intent intent = new Intent(this, ContactTabsActivity.class);
                    intent.putExtra(getString(R.string.share_file_path), shareFilePath);
                    intent.putExtra(getString(R.string.share_mime_type), mimeType);
                    intent.putExtra(getString(R.string.share_text), shareText);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, MainTabsActivity.class);
                    intent.putExtra(getString(R.string.share_file_path), shareFilePath);
                    intent.putExtra(getString(R.string.share_mime_type), mimeType);
                    intent.putExtra(getString(R.string.share_text), shareText);
                    startActivity(intent);
                    finish();
                }
            } else {
                // This is the same LoginFragment hand-off as the blank-id case, reached when
                // remember-me is off or no settings are stored.
                try {
                    Fragment fragment = new LoginFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    Bundle args = new Bundle();
                    args.putString(getString(R.string.share_file_path), shareFilePath);
                    args.putString(getString(R.string.share_mime_type), mimeType);
                    args.putString(getString(R.string.share_text), shareText);

                    fragment.setArguments(args);

                    ft.replace(android.R.id.content, fragment);
                    ft.commitAllowingStateLoss();

                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        }

        // This runs on every path, including after finish() has been called. It runs again from
        // onNewIntent for intents delivered to a running instance.
        checkDeepLink(getIntent());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * Reads an ACTION_SEND intent into the share fields. Text is kept only when the type is
     * exactly text/plain and the text is non-empty. A stream extra is resolved to a filesystem
     * path by its Uri scheme. Returns true only when the stream extra is present but null; every
     * other outcome, including a caught exception, returns false.
     */
    private boolean share() {

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        String type = null;

        try {
            if (Intent.ACTION_SEND.equals(action)) {
                type = intent.getType();
                if (type != null) {
                    if (type.equals("text/plain")) {
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (text != null && text.length() != 0) {
                            shareText = text;
                        }
                    }
                }

                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {

                    Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (parcelable == null) {
                        return true;
                    }

                    Uri uri;
                    // A stream extra that is not a Uri is rebuilt from its string form. In both
                    // branches uri and parcelableUri refer to the same stream.
                    if (!(parcelable instanceof Uri)) {
                        parcelable = Uri.parse(parcelable.toString());
                        uri = (Uri) parcelable;
                    } else {
                        uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    }

                    Uri parcelableUri = (Uri) parcelable;

                    String scheme = uri.getScheme();
                    // mimeType is copied from the intent type as is, so it may be null when a
                    // stream was sent without a type.
                    mimeType = getIntent().getType();

                    // For content: Uris the provider is queried and the media DATA column of the
                    // first row is read. A null cursor leaves shareFilePath unchanged.
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {

                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                cursor.moveToFirst();
                                shareFilePath = cursor.getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            } finally {
                                cursor.close();
                            }
                        }

                    } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                        // For file: Uris, image types use the Uri path directly and other types go
                        // through Utilities.getPath. A null result shows a toast and leaves
                        // shareFilePath as it was.
                        boolean error = false;

                        if (parcelableUri != null && mimeType != null
                                && mimeType.startsWith("image/")) {
                            shareFilePath = parcelableUri.getPath();

                        } else {
                            String filePath = Utilities.getPath(parcelableUri);
                            if (filePath != null) {
                                if (filePath.startsWith("file:")) {
                                    filePath = filePath.replace("file://", "");
                                }
                                if (mimeType != null && mimeType.startsWith("video/")) {
                                    shareFilePath = filePath;
                                } else {
                                    shareFilePath = filePath;
                                }
                            } else {
                                error = true;
                            }
                        }

                        if (error) {
                            Toast.makeText(this, "Unsupported content", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Any other scheme is queried with a projection limited to the image DATA
                        // column.
                        Cursor cursor = getContentResolver()
                                .query(uri, new String[]{MediaStore.Images.ImageColumns.DATA},
                                        null, null, null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                                cursor.moveToFirst();
                                shareFilePath = cursor.getString(column_index);
                            } finally {
                                cursor.close();
                            }
                        }
                    }

                    // This runs after every scheme branch, so a path inside the app's own data
                    // directory is dropped however it was resolved.
                    if (isAppPrivatePath(shareFilePath)) {
                        shareFilePath = "";
                        Toast.makeText(this, "Unsupported content", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return false;
    }

    /**
     * Both paths are canonicalised before comparing, which resolves "." and ".." segments and
     * symbolic links, so "/data/x/app/../app/db" counts as inside "/data/x/app". The separator is
     * appended so a sibling path such as "/data/x/app2/f" does not match. Null or blank paths
     * return false. A path that cannot be canonicalised returns true, so it is rejected.
     */
    private boolean isAppPrivatePath(String path) {
        if (path == null || path.trim().equals("")) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    @Override
    public void onBackPressed() {
        // While a listener is set, the default back handling is skipped entirely.
        if (onBackPressedListener != null)
            onBackPressedListener.doBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from a launch carrying an embedded intent goes to the home screen
            if (getIntent() != null && getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                // The idle timer is stopped before leaving. Returning true after starting the home
                // intent keeps the system from also processing the key.
                ControlMessageOptions.getInstance().stopIdleTimer();
                Intent homeintent = new Intent(Intent.ACTION_MAIN);
                homeintent.addCategory(Intent.CATEGORY_HOME);
                homeintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeintent.putExtra("EXIT", true);
                startActivity(homeintent);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only one listener is held, so a new registration replaces the previous one.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.onBackPressedListener = listener;
    }

    public void removeOnBackPressedListener() {
        this.onBackPressedListener = null;
    }

    /**
     * Turns {"device_accounts":[{"username":"a"},null,{"username":"b"}]} into ["a","b"], skipping
     * null entries. On a JSONException, such as an entry without username, it returns the names
     * collected before the failure. That list is empty when the key itself is missing.
     */
    public ArrayList<String> getCashewnutIdForThisDevice(String result) {
        ArrayList<String> listCashewnutIds = new ArrayList<String>();
        try {

            JSONObject json = new JSONObject(result);

            JSONArray jArray = (JSONArray) json.get("device_accounts");
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    if (!jArray.isNull(i)) {
                        String cashewIdFromJson = jArray.getJSONObject(i).getString("username");
                        listCashewnutIds.add(cashewIdFromJson);
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

        return listCashewnutIds;
    }

    /**
     * Same parsing as getCashewnutIdForThisDevice, but over the "other_accounts" array.
     */
    public ArrayList<String> getCashewnutIdForOtherDevice(String result) {
        ArrayList<String> listCashewnutIds = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject(result);
            JSONArray jArray = (JSONArray) json.get("other_accounts");
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {

                    if (!jArray.isNull(i)) {
                        String cashewIdFromJson = jArray.getJSONObject(i).getString("username");
                        listCashewnutIds.add(cashewIdFromJson);
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

        return listCashewnutIds;
    }

    /**
     * Fetches the account list for a user id off the main thread and picks a fragment from it.
     * onPreExecute shows a progress dialog, and onPostExecute dismisses it whether or not the
     * result was usable.
     */
    private class AccountActivityTask extends AsyncTask<String, Void, String> {

        private String _userId;
        protected ProgressDialog _pd;

        /**
         * Only the first argument is used as the user id, so execute() needs at least one
         * argument.
         */
        protected String doInBackground(String... uinqueKey) {
            _userId = uinqueKey[0];
            return AccountHandler.getInstance().getAccountsForValidUser(_userId);
        }

        protected void onPostExecute(String result) {
            // A null or blank response changes no fragment and only closes the dialog.
            if (result != null && !result.trim().equals("")) {
                ArrayList<String> listCashewnutIds = new ArrayList<String>();
                ArrayList<String> listOtherCashewnutIds = new ArrayList<String>();

                Bundle arguments = new Bundle();
                arguments.putString("EMAIL", torrevexDataModel.getUsername());

                listCashewnutIds = getCashewnutIdForThisDevice(result);
                listOtherCashewnutIds = getCashewnutIdForOtherDevice(result);

                // If any id exists for this device or for other devices, AddAccountFragment gets
                // both lists under "self" and "other". When both lists are empty, the user goes to
                // SignUpCashewIdFragment with only the email.
                if ((listCashewnutIds != null && listCashewnutIds.size() > 0)
                        || (listOtherCashewnutIds != null && listOtherCashewnutIds.size() > 0)) {
                    arguments.putStringArrayList("self", listCashewnutIds);
                    arguments.putStringArrayList("other", listOtherCashewnutIds);

                    Fragment fragment = new AddAccountFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    fragment.setArguments(arguments);
                    ft.replace(android.R.id.content, fragment);
                    ft.commitAllowingStateLoss();

                } else {

                    Fragment fragment = new SignUpCashewIdFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    Bundle args = new Bundle();
                    args.putString("EMAIL", torrevexDataModel.getUsername());

                    fragment.setArguments(args);

                    ft.replace(android.R.id.content, fragment);
                    ft.commitAllowingStateLoss();
                }
            }
            _pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Resources res = getResources();
            String loading = res.getString(R.string.dlg_login);
            // The dialog is shown on CashewnutActivity.context rather than this activity. The last
            // two arguments make it indeterminate and not cancelable.
            _pd = ProgressDialog.show(CashewnutActivity.context, "", loading, true, false);
        }
    }

    /**
     * When a running instance is reused, the new intent reaches only the deep-link check. share()
     * and the routing in onCreate are not re-run, and getIntent() still returns the original
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkDeepLink(intent);
    }

}
