/*
 * Shows the user's contacts in a sticky-header list under two fixed rows, one of which opens
 * pending requests and shows their count. From the list the user can open a chat, add a contact by
 * id, open suggestions, or multi-select contacts to start a group chat. All rows live in one list
 * that the fragment and its adapter share. Database reads, notification callbacks and a server
 * refresh rebuild that list, and work done off the UI thread hands its list changes back by
 * posting to the list view. A set of ids already added keeps a contact from appearing twice, and a
 * separate backup copy lets search filter the shared list in place and then restore it. Observers
 * are registered in onCreateView and removed in onDestroy, and the floating action menu is
 * collapsed on resume and whenever the tab is hidden.
 */
package net.torrevex.partner.ap.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.MainTabsActivity;
import net.torrevex.partner.ap.activities.RequestsActivity;
import net.torrevex.partner.ap.activities.SuggestionsActivity;
import net.torrevex.partner.ap.activities.list.ConversationViewActivity;
import net.torrevex.partner.ap.activities.list.NewMessageActivity;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.contacts.ui.SingleContactSearch;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.util.ContactPhotoHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;
import net.torrevex.partner.ap.util.ProgressController;
import net.torrevex.partner.ap.util.ThreadIdGenerator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, NotificationCenter.NotificationCenterDelegate {
    private static String TAG = "ContactsFragment";
    /**
     * Built over resultItems itself, so the adapter's own list and resultItems are one object. Any
     * change the adapter makes, such as filter clearing and refilling, changes the rows the
     * fragment indexes, and every change needs notifyDataSetChanged on the UI thread.
     */
    ContactsFragmentAdapter listAdapter;
    /**
     * Rows in display order: the requests row (type 2), the contacts row (type 3) and contacts
     * (type below 1). Click and selection positions reported by the list view index straight into
     * this list.
     */
    ArrayList<ContactsModel> resultItems = new ArrayList<>();
    StickyListHeadersListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    AlphabetIndexer alphaIndexer;
    /**
     * Own account id, plus the credentials sent with server calls. onCreateView loads them once,
     * and they stay empty if that setup throws before reaching them.
     */
    private String cashewnutId = "", torrevexId = "", password = "";
    /**
     * Share or forward payload taken from the host activity's intent. It is passed on to whichever
     * conversation screen this fragment opens.
     */
    String filePath = "";
    String mimeType = "";
    String msg = "";
    String forwarded_attchment = "";
    Context context = null;
    /**
     * Header rows that setStaticListItems rebuilds as fresh objects. Every reset puts these exact
     * instances back into resultItems.
     */
    ContactsModel Requests;
    ContactsModel CashewContacts;
    ArrayList<ContactsModel> contactList;
    /**
     * Search backup, separate from the adapter's list of the same name. It is filled from
     * resultItems on the first non-empty query and emptied when the query is cleared, so an empty
     * backup means no search is active.
     */
    ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
    public Dialog dialog;
    private FloatingActionButton fab, fab1, fab2, fab3;
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    /**
     * True while the three mini buttons are expanded. animateFAB flips it, while onResume and
     * hiding the tab force it back to false.
     */
    private Boolean isFabOpen = false;
    LinearLayout phoneEmailLayout, suggestionLayout, idLayout;
    View rootView = null;

    /**
     * Ids of contacts already queued for display. Set.add returns false for an id already present,
     * which is how updateContactItem and addToList skip duplicates. It is cleared on every rebuild
     * so the same contacts can be added again.
     */
    Set<String> contactIdSet = new HashSet<String>();
    /**
     * Non-null only while multi-select is active. Click handling branches on it, and
     * onDestroyActionMode sets it back to null.
     */
    public ActionMode mActionMode;

    /**
     * Number of rows the request query last returned. getView reads it when drawing the requests
     * row.
     */
    int reqCount = 0;
    SearchView sv = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_fragment_list_new, container, false);
        // Needed so the host calls onCreateOptionsMenu, which installs the search view.
        setHasOptionsMenu(true);

        try {
            listView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
            listView.getDrawingCache(false);
            contactList = new ArrayList<>();
            context = getActivity();
            // When the intent has no extras an empty Bundle is used, so each lookup below returns
            // its "" default instead of failing.
            Bundle shared = getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras() : new Bundle();
            filePath = shared.getString(getString(R.string.share_file_path), "");
            // The literal "mimeType" key is read first; the key named by the string resource is
            // used only when that one is absent.
            mimeType = shared.getString("mimeType", shared.getString(getString(R.string.share_mime_type), ""));
            msg = shared.getString(getString(R.string.share_text), "");
            forwarded_attchment = shared.getString("forwarded_attchment", "");
            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab1 = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_suggestion);
            fab2 = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_phone_email);
            fab3 = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_id);

            phoneEmailLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_phone_email_layout);
            suggestionLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_suggestion_layout);
            idLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_id_layout);
            fab_open = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
            fab_close = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);
            // The label layouts start hidden so they match isFabOpen being false.
            phoneEmailLayout.setVisibility(View.GONE);
            suggestionLayout.setVisibility(View.GONE);
            idLayout.setVisibility(View.GONE);

            rotate_forward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_forward);
            rotate_backward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_backward);

            fab.setOnClickListener(this);
            fab1.setOnClickListener(this);
            fab2.setOnClickListener(this);
            fab3.setOnClickListener(this);

            // Credentials are cached here once; CheckIdOnServer and ContactsUpdateTask later read
            // these fields rather than the stores.
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            TorrevexDataModel lm = ProfileStore.getInstance().getTorrevexData();
            torrevexId = lm.getTorrevexId();
            password = lm.getPassword();
            listAdapter = new ContactsFragmentAdapter(getActivity(), resultItems);
            // Each of these three registrations has a matching removeObserver in onDestroy. Adding
            // a notification id here needs the same id removed there.
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.addContact);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateRequests);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.resetAllData);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(this);
            // A long press toggles selection of the row and may start action mode. Returning true
            // consumes the press, so the normal item click is not delivered as well.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemSelect(position);
                    return true;
                }
            });
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            // Pull to refresh. When offline the spinner is stopped at once; when online the stored
            // id list goes to ContactsUpdateTask, whose onPostExecute stops the spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        if (CashewnutApplication.isNetworkConnected()) {

                            ArrayList<String> CashewnutIdList = new ArrayList<String>();
                            CashewnutIdList = (ArrayList<String>) DBContactsMapper.getInstance().getCashewIdList();
                            ContactsUpdateTask task = new ContactsUpdateTask();
                            task.execute(CashewnutIdList);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        //Close ActionMode
        if (mActionMode != null) {
            mActionMode.finish();
        }
        return rootView;
    }

    /**
     * Shows the dialogbox layout with no title over a transparent window. A touch outside or a tap
     * on the cross view dismisses it, and the dialog is kept in the public field so other code can
     * close it.
     */
    public void CustomDialog() {

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void didReceivedNotification(final int id, Object... args) {
        try {
            // Reset: on the UI thread the list goes back to just the two static rows. The id set
            // is cleared too, so later addContact notifications can add the same contacts again.
            if (id == NotificationCenter.resetAllData) {
                try {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            resultItems.clear();
                            contactIdSet.clear();
                            setStaticListItems();
                            resultItems.add(Requests);
                            resultItems.add(CashewContacts);
                            listAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            } else {
                // A ContactMessageModel payload only refreshes the request count. Any other
                // payload is treated as a ContactsModel.
                if (args[0] instanceof ContactMessageModel) {
                    getRequestCount();
                } else {
                    final ContactsModel contactsModel = (ContactsModel) args[0];
                    // Only contacts with a non-empty first name that is not the welcome id go
                    // further. The duplicate check runs on a new thread, and the list change
                    // itself is posted back to the UI thread.
                    if (contactsModel != null && contactsModel.getFirstName() != null && !contactsModel.getFirstName().equals("") && !contactsModel.getFirstName().equalsIgnoreCase(AppConfiguration.WELCOME_MESSAGE_ID)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateContactItem(id, contactsModel);
                            }
                        }).start();
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Acts only on addContact notifications. Set.add both checks and records the id, so a second
     * notification for "ana" returns false and is skipped. Own and welcome ids are recorded but
     * never shown. A new contact gets its photo, is appended, and the list is re-sorted and
     * redrawn on the UI thread.
     */
    private void updateContactItem(final int id, final ContactsModel contactsModel) {
        try {
            if (id == NotificationCenter.addContact) {

                if (contactIdSet.add(contactsModel.getCashewnutId())) {
                    if (!contactsModel.getCashewnutId().equals(cashewnutId) && !contactsModel.getCashewnutId().equalsIgnoreCase(AppConfiguration.WELCOME_MESSAGE_ID)) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                ContactPhotoHandler cph = new ContactPhotoHandler();
                                contactsModel.setContactPicture(cph.getContactProfilePicture(getContext(), contactsModel.getPhone(),contactsModel.getFirstName()));
                                resultItems.add(contactsModel);
                                // Only pairs of contacts are ordered, by lower-cased first name,
                                // so "anil" sorts before "Ravi". Any pair that includes a static
                                // row compares as equal.
                                Collections.sort(resultItems, new Comparator<ContactsModel>() {
                                    @Override
                                    public int compare(ContactsModel lhs, ContactsModel rhs) {
                                        if (lhs.getListItemType() < 1 && rhs.getListItemType() < 1) {
                                            return lhs.getFirstName().toLowerCase().compareTo(rhs.getFirstName().toLowerCase());
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Creates new header objects on every call, each with an empty first name. Type 2 is the
     * requests row, which getView draws with the count and onItemClick opens. Type 3 is the single
     * contacts row. Because the objects are new, callers must put these fields into resultItems
     * again, as both reset runnables do.
     */
    private void setStaticListItems() {
        Requests = new ContactsModel();
        Requests.setFirstName("");
        Requests.setListItemType(2);

        CashewContacts = new ContactsModel();
        CashewContacts.setFirstName("");
        CashewContacts.setListItemType(3);
    }

    /**
     * Toggles the mini-button menu. Labels are made visible before the open animation runs and
     * hidden after the close animation starts, and the mini buttons are clickable only while the
     * menu is open.
     */
    public void animateFAB() {

        if (isFabOpen) {

            fab.startAnimation(rotate_backward);
            fab1.startAnimation(fab_close);
            fab2.startAnimation(fab_close);
            fab3.startAnimation(fab_close);
            fab1.setClickable(false);
            fab2.setClickable(false);
            fab3.setClickable(false);
            isFabOpen = false;
            phoneEmailLayout.setVisibility(View.GONE);
            suggestionLayout.setVisibility(View.GONE);
            idLayout.setVisibility(View.GONE);

        } else {
            phoneEmailLayout.setVisibility(View.VISIBLE);
            suggestionLayout.setVisibility(View.VISIBLE);
            idLayout.setVisibility(View.VISIBLE);

            fab.startAnimation(rotate_forward);
            fab1.startAnimation(fab_open);
            fab2.startAnimation(fab_open);
            fab3.startAnimation(fab_open);
            fab1.setClickable(true);
            fab2.setClickable(true);
            fab3.setClickable(true);
            isFabOpen = true;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                animateFAB();
                break;
            case R.id.fab_add_by_phone_email:
                animateFAB();
                Bundle trackCustomEventFAB2 = new Bundle();
                trackCustomEventFAB2.putString(FirebaseAnalytics.Param.ITEM_ID, "fab_id_add_contact_by_phone_email");
                trackCustomEventFAB2.putString(FirebaseAnalytics.Param.ITEM_NAME, "addContact phone_email");
                trackCustomEventFAB2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fabButton");
                CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, trackCustomEventFAB2);
                Intent phoneEmailIntent = new Intent(getActivity(), SingleContactSearch.class);
                startActivityForResult(phoneEmailIntent, CashewnutActivity.SINGLECONTACTSEARCH);
                break;
            case R.id.fab_add_by_id:
                try {
                    animateFAB();
                    Bundle trackCustomEventFAB3 = new Bundle();
                    trackCustomEventFAB3.putString(FirebaseAnalytics.Param.ITEM_ID, "fab_id_add_contact_by_id");
                    trackCustomEventFAB3.putString(FirebaseAnalytics.Param.ITEM_NAME, "addContact cashewnutId");
                    trackCustomEventFAB3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fabButton");
                    CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, trackCustomEventFAB3);
                    addContact();
                    listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            case R.id.fab_add_by_suggestion:
                animateFAB();
                // Suggestions need a stored consent flag, which defaults to false. Until the user
                // agrees in the alert, this branch always asks first.
                if (isSuggestionsPermitted()) {
                    navigationTosuggestions();
                } else {
                    alertForContactAccess();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        try {
            if (isVisible()) {

                if (isVisibleToUser) {
                    // Reloads from the database only when the list is small: two static rows plus
                    // 8 contacts (10 rows) reloads, but 11 rows does not. On Honeycomb and later,
                    // execute() runs tasks one after another, so the thread pool executor keeps
                    // this load from waiting behind other AsyncTasks.
                    if (resultItems.size() <= 10) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new GetMessagesFromDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                            } else {
                                new GetMessagesFromDBTask().execute("-1", true);
                            }
                        } catch (Exception e) {
                            TorrevexLog.i(TAG + e.getMessage());
                        }
                    }
                }

                //CLOSE Action Mode
                if (!isVisibleToUser) {
                    if (listView != null) {
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                    }
                }

                // When hidden, the menu is forced closed with the same steps onResume uses,
                // whatever state isFabOpen was in.
                if (!isVisibleToUser) {
                    fab.startAnimation(rotate_backward);
                    fab1.startAnimation(fab_close);
                    fab2.startAnimation(fab_close);
                    fab3.startAnimation(fab_close);
                    fab1.setClickable(false);
                    fab2.setClickable(false);
                    fab3.setClickable(false);
                    isFabOpen = false;
                    phoneEmailLayout.setVisibility(View.GONE);
                    suggestionLayout.setVisibility(View.GONE);
                    idLayout.setVisibility(View.GONE);

                }
            }

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Removes the three observers registered in onCreateView, before the fragment goes away.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.addContact);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateRequests);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.resetAllData);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        try {
            // Inflate the menu items
            getActivity().getMenuInflater().inflate(R.menu.new_contacts_menu, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            MenuItem contact_sync = menu.findItem(R.id.contacts_sync);
            contact_sync.setVisible(false);


            // The search view uses the action bar's themed context, which requires the host to be
            // MainTabsActivity. Any other host throws here, the exception is caught and logged,
            // and the menu is left without a search view.
            sv = new SearchView(((MainTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
            MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItemCompat.setActionView(searchItem, sv);
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


                public boolean onQueryTextSubmit(String query) {
                    System.out.println("search query submit");

                    return false;
                }


                public boolean onQueryTextChange(String newText) {
                    try {
                        // The first non-empty text snapshots the full list. Each later change
                        // refilters from that snapshot, not from the previous result, so typing
                        // "raj" after "ra" still searches all rows. Clearing the text copies the
                        // snapshot back and empties it.
                        if (newText.length() > 0) {
                            if (arraylist.size() == 0) {
                                arraylist.addAll(resultItems);
                            }
                            listAdapter.filter(arraylist, newText);
                            listAdapter.notifyDataSetChanged();
                        } else {
                            if (arraylist.size() > 0) {
                                resultItems.clear();
                                resultItems.addAll(arraylist);
                                listAdapter.notifyDataSetChanged();
                                arraylist.clear();
                            }

                        }
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that break, contacts_add and contacts_sync, fall through to the server refresh
        // below. Home, new message and unknown items return early without refreshing.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // Sends RESULT_OK back to whoever started the host activity, then closes it.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return true;
            case R.id.contacts_add:
                try {
                    addContact();
                    listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            case R.id.contacts_new:
                try {
                    Intent msgView = new Intent(getActivity(), NewMessageActivity.class);
                    msgView.putExtra("filePath", filePath);
                    msgView.putExtra("mimeType", mimeType);
                    msgView.putExtra("forwarded_message", msg);
                    msgView.putExtra("forwarded_attchment", forwarded_attchment);
                    // Started through the activity, so the result goes to the activity rather than
                    // to this fragment. The host is finished right after, leaving the new-message
                    // screen in its place.
                    getActivity().startActivityForResult(msgView, 100);
                    getActivity().finish();
                    return true;
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                    return true;
                }
            case R.id.contacts_sync:
                break;
            default:
                return true;
        }
        try {
            // Refreshes only when online. The swipe spinner is not involved here;
            // ContactsUpdateTask stops it in onPostExecute, which has no effect when it is not
            // spinning.
            if (CashewnutApplication.isNetworkConnected()) {
                ArrayList<String> CashewnutIdList = new ArrayList<String>();
                CashewnutIdList = (ArrayList<String>) DBContactsMapper.getInstance().getCashewIdList();
                ContactsUpdateTask task = new ContactsUpdateTask();
                task.execute(CashewnutIdList);
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return true;
    }

    /**
     * Yes stores consent and opens suggestions. Cancel only dismisses, so the same alert appears
     * on the next tap.
     */
    private void alertForContactAccess() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.acessStringAlert);
        alert.setMessage(R.string.suggestionAcceptString);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                saveUserSuggestionRequest(true);
                navigationTosuggestions();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.create().show();

    }

    public void saveUserSuggestionRequest(boolean enable) {
        SharedPreferences sharedPrefs = CashewnutApplication.app.getSharedPreferences("suggestions_user_request", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean("suggestions_user_request", enable);
        // commit writes synchronously, so the consent flag is stored before the navigation that
        // follows in alertForContactAccess.
        edit.commit();
    }

    public boolean isSuggestionsPermitted() {
        SharedPreferences sharedPrefs = CashewnutApplication.app.getSharedPreferences("suggestions_user_request", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("suggestions_user_request", false);
    }

    /**
     * Logs an analytics select event, then opens suggestions with request code 107.
     */
    public void navigationTosuggestions() {
        Bundle trackCustomEventFAB1 = new Bundle();
        trackCustomEventFAB1.putString(FirebaseAnalytics.Param.ITEM_ID, "fab_id_add_contact_suggestion");
        trackCustomEventFAB1.putString(FirebaseAnalytics.Param.ITEM_NAME, "addContactFromSuggestion");
        trackCustomEventFAB1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fabButton");
        CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, trackCustomEventFAB1);
        Intent suggestView = new Intent(getActivity(), SuggestionsActivity.class);
        startActivityForResult(suggestView, 107);
    }

    /**
     * Input is trimmed before validation. Invalid input shows a toast and returns before dismiss,
     * which leaves the dialog open for correction; every other path closes it. An id already in
     * the list, or equal to the user's own id (ignoring case), is refused. Otherwise the
     * lower-cased id goes to the server lookup.
     */
    public void addContact() {
        try {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.add_contact);
            dialog.setTitle(getString(R.string.add_by_cashew_id));
            final EditText addContact = (EditText) dialog.findViewById(R.id.add_contact);
            Button button = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String editable = addContact.getText().toString().trim();
                    if (!validate(editable)) {
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.valid_cashewnut_id));
                        return;
                    }
                    if (CashewnutApplication.isNetworkConnected()) {
                        if (!isContactExists(addContact.getText().toString().trim()) && (!cashewnutId.equalsIgnoreCase(addContact.getText().toString().trim()))) {
                            new CheckIdOnServer().execute(torrevexId, password, addContact.getText().toString().toLowerCase().trim());
                        } else {
                            CashewnutApplication.showShortToast(getActivity(), getString(R.string.already_added_contact));
                        }
                    } else {
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
                    }
                    dialog.dismiss();
                }
            });

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }


    /**
     * Linear, case-insensitive scan of the displayed rows. On a match it shows the already-added
     * toast itself before returning true.
     */
    private boolean isContactExists(String cashewID) {

        for (ContactsModel CM : resultItems) {
            if (CM.getCashewnutId().equalsIgnoreCase(cashewID)) {
                CashewnutApplication.showShortToast(getActivity(), getString(R.string.already_added_contact));
                return true;
            }
        }
        return false;
    }

    /**
     * Needs more than 2 characters: letters or digits, optionally split once by a single dot or
     * underscore, with characters on both sides. So "abc", "a.b" and "ab_cd" match, while
     * "ab..cd", ".abc" and "ab_" fail.
     */
    public boolean validate(String cashewnutId) {
        if (cashewnutId != null && !cashewnutId.trim().equals("") && cashewnutId.length() > 2) {
            String regex = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(cashewnutId);
            return matcher.matches();
        }
        return false;
    }


    /**
     * Called on a background thread by `GetMessagesFromDBTask` and on the UI thread by
     * `ContactsUpdateTask.onPostExecute`. The id set is cleared and a posted runnable resets the
     * list to the two static rows before the contacts re-read from the database are posted.
     */
    void addToList() {
        try {
            setStaticListItems();
            contactIdSet.clear();
            //Adding UI thread
            listView.post(new Runnable() {
                @Override
                public void run() {
                    resultItems.clear();
                    resultItems.add(Requests);
                    resultItems.add(CashewContacts);
                    getRequestCount();
                    listAdapter.notifyDataSetChanged();
                }
            });
            // The database is read on the calling thread. Runnables posted from one thread run in
            // the order posted, so the reset above always runs before these additions. Contacts
            // are appended in the order the mapper returns them; nothing here sorts them. Own and
            // welcome ids are skipped.
            contactList = DBContactsMapper.getInstance().getContactNameAndIDList();
            if (contactList != null) {
                for (int i = 0; i < contactList.size(); i++) {
                    final ContactsModel ccm = contactList.get(i);
                    if(!contactIdSet.contains(ccm.getCashewnutId()) && !ccm.getCashewnutId().equals(cashewnutId) && !ccm.getCashewnutId().equalsIgnoreCase(AppConfiguration.WELCOME_MESSAGE_ID)){
                        contactIdSet.add(ccm.getCashewnutId());
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                //Adding UI thread
                                resultItems.add(ccm);
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Serves rows from the list it is given (resultItems) and supplies sticky headers by first
     * letter. It tracks two separate selections: action-mode selection by position, and per-model
     * checkbox flags.
     */
    public class ContactsFragmentAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        Context ctx;
        LayoutInflater lInflater;
        ArrayList<ContactsModel> arraylist;
        ContactPhotoHandler cph = new ContactPhotoHandler();

        /**
         * Positions selected in action mode. Deselection deletes the entry, so only true values
         * remain and the array's size is the selected count.
         */
        private SparseBooleanArray mSelectedItemsIds;

        public ContactsFragmentAdapter(Context context, ArrayList<ContactsModel> arrayList) {
            ctx = context;
            this.arraylist = arrayList;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectedItemsIds = new SparseBooleanArray();

        }

        public void toggleSelection(int position) {
            // Flips the position's state; selectView ignores static rows, so long-pressing a
            // header row selects nothing.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        public void removeSelection() {
            // Replaces the array rather than clearing it, then redraws so every highlight
            // disappears.
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public void selectView(int position, boolean value) {
            if (arraylist.get(position).listItemType < 1) {
                if (value)
                    mSelectedItemsIds.put(position, value);
                else
                    mSelectedItemsIds.delete(position);
                notifyDataSetChanged();
            }
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            // The live array is returned. Because removeSelection swaps in a new array, a
            // reference taken earlier keeps the old positions.
            return mSelectedItemsIds;
        }

        @Override
        public int getCount() {
            return arraylist.size();
        }

        @Override
        public ContactsModel getItem(int position) {
            return arraylist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            try {
                HeaderViewHolder holder;
                if (convertView != null) {
                    holder = (HeaderViewHolder) convertView.getTag();
                } else {
                    holder = new HeaderViewHolder();
                    convertView = lInflater.inflate(R.layout.header, parent, false);
                    holder.text = (TextView) convertView.findViewById(R.id.text1);
                    convertView.setTag(holder);
                }
                if (arraylist.get(position).getListItemType() == 0) {
                    char headerChar = arraylist.get(position).getFirstName().subSequence(0, 1).charAt(0);
                    String head = "" + headerChar;
                    holder.text.setText(head);
                    holder.text.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Header id is the first letter's char code. "Maya" gives 'M' (77), so adjacent rows
            // starting with 'M' share one header. Ids are case-sensitive: "maya" gives 109, a
            // separate header. Static rows all return 0.
            if (arraylist.get(position).getListItemType() == 0) {
                char headerChar = arraylist.get(position).getFirstName().subSequence(0, 1).charAt(0);
                return headerChar;
            }
            return 0;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            ViewHolder viewholder;
            StaticViewHolder staticHolder;
            ContactsModel cm = getselectedposition(position);
            if (cm != null && cm.getContactPicture() == null) {
                cm.setContactPicture(cph.getContactProfilePicture(getContext(), cm.getPhone(),cm.getFirstName()));
            }

            if (cm.getListItemType() > 0) {
                //Static Item
                view = null;
                if (cm.getListItemType() == 3) {
                    view = lInflater.inflate(R.layout.contact_item_single, parent, false);
                    view.findViewById(R.id.single_contact_names);
                } else if (cm.getListItemType() == 2) {
                    //Static Requests
                    view = lInflater.inflate(R.layout.contacts_static_list_item, parent, false);
                    staticHolder = new StaticViewHolder();
                    staticHolder.name = (TextView) view.findViewById(R.id.static_contact_names);
                    staticHolder.requestCountView = (TextView) view.findViewById(R.id.request_count);
                    view.setTag(staticHolder);
                    // A count of 3 shows "3"; zero shows the none string. The count view is
                    // visible in both cases.
                    if (reqCount > 0) {
                        staticHolder.requestCountView.setVisibility(View.VISIBLE);
                        staticHolder.requestCountView.setText(reqCount + "");
                    } else {
                        staticHolder.requestCountView.setVisibility(View.VISIBLE);
                        staticHolder.requestCountView.setText(R.string.none);
                    }
                }
            } else {
                //Individual contacts
                view = lInflater.inflate(R.layout.contact_list_itemnew, parent, false);
                viewholder = new ViewHolder();
                viewholder.icon = (ImageView) view.findViewById(R.id.icon);
                viewholder.name = (TextView) view.findViewById(R.id.name);
                viewholder.cashewnutID = (TextView) view.findViewById(R.id.cashewnutid);
                viewholder.chkbox = (CheckBox) view.findViewById(R.id.cbBox);
                view.setTag(viewholder);
                viewholder = (ViewHolder) view.getTag();
                viewholder.icon.setImageBitmap(cm.getContactPicture());
                viewholder.name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
                viewholder.name.setText("" + cm.getFirstName());
                viewholder.cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
                viewholder.cashewnutID.setText("" + cm.getCashewnutId());
                // The listener is attached before setChecked, so that call only writes the model's
                // own value back. The position in the tag is how the shared listener finds which
                // model to update.
                viewholder.chkbox.setOnCheckedChangeListener(myCheckChangList);
                viewholder.chkbox.setTag(position);
                viewholder.chkbox.setChecked(cm.ischeckedflag);

                // Highlights rows selected in action mode; all other rows get a transparent
                // background.
                view.setBackgroundColor(mSelectedItemsIds.get(position) ? AppConfiguration.ACTIONMODE_SELECTIONCOLOR : Color.TRANSPARENT);
            }
            if (view != null) {
                return view;
            }
            return null;
        }

        ContactsModel getselectedposition(int position) {
            return getItem(position);
        }

        /**
         * Copies a checkbox's new state onto the model at the position stored in the checkbox tag.
         */
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getselectedposition((Integer) buttonView.getTag()).ischeckedflag = isChecked;
            }
        };

        /**
         * Collects models whose checkbox is ticked, in list order. This is independent of the
         * action-mode selection used for groups.
         */
        public ArrayList<ContactsModel> getcheckedposition() {
            ArrayList<ContactsModel> selected = new ArrayList<ContactsModel>();
            for (ContactsModel contactsModel : arraylist) {
                if (contactsModel.ischeckedflag) {
                    selected.add(contactsModel);
                }
            }

            return selected;
        }

        /*To filter item from list*/
        public void filter(ArrayList<ContactsModel> items, String newText) {
            if (items == null) {
                return;
            }
            try {

                newText = newText.toLowerCase(Locale.getDefault());
                if (newText.trim().length() > 0) {
                    arraylist.clear();
                    for (ContactsModel item : items) {
                        String firstName = item.getFirstName();
                        String cashewnutID = item.getCashewnutId();
                        if (item.listItemType < 1) {
                            if (firstName.toLowerCase(Locale.getDefault()).contains(newText) || cashewnutID.toLowerCase(Locale.getDefault()).contains(newText)) {
                                arraylist.add(item);
                            }
                        }
                    }
                } else {
                    arraylist.clear();
                    arraylist.addAll(items);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }

        }

        private class HeaderViewHolder {
            TextView text;
        }

        private class ViewHolder {
            ImageView icon;
            TextView name;
            TextView cashewnutID;
            CheckBox chkbox;

        }

        private class StaticViewHolder {
            TextView name;
            TextView requestCountView;
        }
    }

    /**
     * Drives multi-select: the menu offers group creation from the selected rows, and ending the
     * mode clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contacts_actionmode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not need updating.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.createpGroup:
                    ArrayList<ContactsModel> selectedcontact = new ArrayList<>();
                    try {
                        SparseBooleanArray selected = listAdapter.getSelectedIds();
                        // Walks the selection from the last key to the first, so selectedcontact
                        // ends up in descending position order. Group members after the user's own
                        // id follow that order.
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                ContactsModel selecteditem = listAdapter.getItem(selected.keyAt(i));
                                selectedcontact.add(selecteditem);
                            }
                        }

                        GroupCreateTask task = new GroupCreateTask();
                        task.execute(selectedcontact);
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and nulling the field lets the next long press start a new
            // action mode.
            listAdapter.removeSelection();
            mActionMode = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> c, View v, int position, long arg3) {
        try {
            if (mActionMode == null) {
                ContactsModel cm = resultItems.get(position);
                /*send single*/
                if (cm.getListItemType() < 1) {
                    Intent msgView = new Intent(getActivity(), ConversationViewActivity.class);
                    Vector<String> toIDList = new Vector<>();
                    toIDList.add(cm.getCashewnutId());
                    // The thread id comes from the user's own id and a one-element recipient list.
                    String threadIdRef = ThreadIdGenerator.getThreadId(cashewnutId, toIDList);
                    msgView.putExtra("from", cashewnutId);
                    msgView.putExtra("to", cm.getCashewnutId());
                    msgView.putExtra("threadId", threadIdRef);
                    msgView.putExtra("groupId", "");

                    // The forward extras are attached only when something is shared or forwarded.
                    if (!(filePath + msg + forwarded_attchment).equals("")) {
                        msgView.putExtra("filePath", filePath);
                        msgView.putExtra("mimeType", mimeType);
                        msgView.putExtra("forwarded_message", msg);
                        msgView.putExtra("forwarded_attchment", forwarded_attchment);
                    }
                    startActivityForResult(msgView, 100);
                } else if (cm.getListItemType() == 1) {
                    /*open suggestions*/
                    Intent adView = new Intent(getActivity(), SuggestionsActivity.class);
                    startActivityForResult(adView, 100);

                } else if (cm.getListItemType() == 2) {
                    // The count is read fresh from the database at tap time, so requests that
                    // arrived since the last redraw still open the requests screen.
                    int counter = getRequestCount();

                    if (counter > 0) {
                        Intent requstView = new Intent(getActivity(), RequestsActivity.class);
                        startActivityForResult(requstView, 100);
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.norequests)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }

                }
            } else {
                onListItemSelect(position);
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Toggles the row, then only for contact rows starts the mode on the first selection or ends
     * it when none remain. The title shows the count, for example "2 " followed by the selected
     * string.
     */
    private void onListItemSelect(int position) {
        try {
            listAdapter.toggleSelection(position);
            boolean hasCheckedItems = listAdapter.getSelectedCount() > 0 ? true : false;
            if (resultItems.get(position).getListItemType() < 1) {
                if (hasCheckedItems && mActionMode == null)
                    // there are some selected items, start the actionMode
                    mActionMode = getActivity().startActionMode(new ActionModeCallback());
                else if (!hasCheckedItems && mActionMode != null)
                    mActionMode.finish();
                if (mActionMode != null) {
                    String strSelected = String.valueOf(listAdapter.getSelectedCount()) + " " + getString(R.string.conversation_view_selected);
                    mActionMode.setTitle(strSelected);
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Position of the first type-2 row, or -1 when the adapter is missing or no such row exists.
     */
    private int getIndex() {
        if (listAdapter == null) {
            return -1;
        }
        for (int i = 0; i < listAdapter.getCount(); i++) {
            ContactsModel cm = resultItems.get(i);
            if (cm.getListItemType() == 2) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Can run on a background thread through notifications. The sort happens on the calling thread
     * and only the redraw is posted. The cursor is closed in finally. If the query throws or
     * returns null, the previous reqCount is returned unchanged.
     */
    public int getRequestCount() {
        Cursor c = null;
        try {
            c = ContactMessageMapper.getInstance().getRequestMessageList(0);
            if (c != null) {
                reqCount = c.getCount();
                Collections.sort(resultItems, new Comparator<ContactsModel>() {
                    @Override
                    public int compare(ContactsModel lhs, ContactsModel rhs) {
                        if (lhs.getListItemType() < 1 && rhs.getListItemType() < 1) {
                            return lhs.getFirstName().toLowerCase().compareTo(rhs.getFirstName().toLowerCase());
                        } else {
                            return 0;
                        }
                    }
                });

                //Adding UI thread
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        }
        return reqCount;
    }

    /**
     * Shows a progress dialog, builds and sends the group in the background, then dismisses the
     * dialog and opens the group chat if the fragment is still attached.
     */
    private class GroupCreateTask extends AsyncTask<Object, Void, Intent> {

        @Override
        protected void onPreExecute() {
            ProgressController.showProgressDialog(getActivity());
        }

        @Override
        protected Intent doInBackground(Object... params) {
            return create((ArrayList<ContactsModel>) params[0]);
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);
            ProgressController.dismissProgressDialog();

            if (result != null) {
                try {
                    if (ContactsFragment.this.getActivity() != null) {
                        startActivityForResult(result, 100);
                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        }

        private Intent create(ArrayList<ContactsModel> selectedcontact) {
            try {
                // Offline, a toast is shown on the UI thread and null is returned, so
                // onPostExecute opens nothing.
                if (!CashewnutApplication.isNetworkConnected()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CashewnutApplication.showShortToast(context, getString(R.string.sender_network_unavailable));
                            }
                        });
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                    return null;
                }
                // Names the group by its size, so three selected contacts give "3 Recipients".
                String groupName = selectedcontact.size() + " Recipients";
                if (groupName.equals("") || selectedcontact == null || selectedcontact.size() < 1) {
                    return null;
                }
                JSONArray members = new JSONArray();
                // The user's own id comes first and duplicates are skipped. With own id "a" and
                // selection ["b","a"], members become ["a","b"].
                members.put(cashewnutId);
                for (int i = 0; i < selectedcontact.size(); i++) {
                    if (getStringIndexOfJSONArray(members, selectedcontact.get(i).getCashewnutId()) < 0) {
                        members.put(selectedcontact.get(i).getCashewnutId());
                    }

                }

                GroupModel gm = new GroupModel();
                gm.setGroupName(groupName);
                gm.setOwner(cashewnutId);
                gm.setMembers(members);

                // The local row id becomes the group id that is sent and that the loop below polls
                // with.
                int groupId = (int) DBGroupsMapper.getInstance().insert(gm);

                gm.setGroupId(groupId);
                gm.setOperation(0);

                SenderHandler.getInstance().sendGroup(gm);

                int count = 0;
                String newGroupId;

                // wait until the server group id has been stored locally
                while (true) {
                    Thread.sleep(2000);
                    newGroupId = getGroupDetails(groupId + "");
                    if (newGroupId != null && !newGroupId.equals("")) {
                        break;
                    }
                    if (count++ >= 8) {
                        break;
                    }
                }
                // If no server group id was ever stored, null is returned and no conversation
                // opens.
                if (newGroupId == null || newGroupId.equals("")) {
                    return null;
                }
                // The server group id serves as both thread and group id. Share extras are always
                // attached here, even when they are empty.
                Intent userView = new Intent(context, ConversationViewActivity.class);
                userView.putExtra("from", cashewnutId);
                userView.putExtra("to", "");
                userView.putExtra("threadId", newGroupId);
                userView.putExtra("groupId", newGroupId);
                userView.putExtra("filePath", filePath);
                userView.putExtra("mimeType", mimeType);
                userView.putExtra("forwarded_message", msg);
                userView.putExtra("forwarded_attchment", forwarded_attchment);
                return userView;

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return null;
        }

        /**
         * Linear search by String.equals. It returns the first index, or -1 when absent; an
         * element that throws JSONException is logged and skipped.
         */
        int getStringIndexOfJSONArray(JSONArray arr, String str) {

            for (int i = 0; i < arr.length(); i++) {
                try {
                    if (str.equals(arr.get(i))) {
                        return i;
                    }
                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
            return -1;
        }

        /**
         * Looks the group up by its local id as text and returns its server id, or null while that
         * id is blank.
         */
        private String getGroupDetails(String groupId) {
            if (groupId == null || groupId.trim().equalsIgnoreCase("")) {
                return null;
            }

            GroupModel gm = DBGroupsMapper.getInstance().getGroup(groupId, false);
            if (gm.getServerGroupId() == null || gm.getServerGroupId().equals("")) {
                return null;
            }
            return gm.getServerGroupId();
        }
    }

    /**
     * Offline, nothing happens. Online, the request is stored first and sent only when the insert
     * returns a row id of 0 or more.
     */
    public void sendRequest(ContactMessageModel cmm) {
        if (CashewnutApplication.isNetworkConnected()) {
            try {
                int messageId = (int) ContactMessageMapper.getInstance().insert(cmm);
                if (messageId > -1) {
                    SenderHandler.getInstance().sendContact(cmm, messageId);
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }

    /**
     * Expects three parameters in this order: torrevex id, password, recipient id. The recipient id
     * is passed lower-cased by `addContact`.
     */
    private class CheckIdOnServer extends AsyncTask<String, Void, String> {
        /**
         * Parameters are kept in fields because onPostExecute needs recipientID to store the
         * profile.
         */
        String torrevexID = "", recipientID = "", password = "";
        protected ProgressDialog _pd;

        @Override
        protected void onPreExecute() {
            // An indeterminate, non-cancelable wait dialog; onPostExecute dismisses it.
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String serverResponse = "";
            torrevexID = params[0];
            password = params[1];
            recipientID = params[2];
            try {
                // Both ids are placed directly in the URL path, and the password travels as a form
                // field in the POST body.
                String apiURL = AppConfiguration.STHITHIAPI + "/user/" + torrevexID + "/otheruser/cashewnut/" + recipientID + "/getprofile/";

                TorrevexHttpConnection sConnect = new TorrevexHttpConnection();
                serverResponse = sConnect.sendPost(apiURL, new ArrayList<>(Arrays.asList(
                        new BasicNameValuePair[]{new BasicNameValuePair("password", password)})));
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            // Any exception leaves the response as "", which onPostExecute treats as failure and
            // answers with a try-again toast.
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String serverResponse) {

            if (serverResponse != null && !serverResponse.equals("")) {
                try {
                    JSONObject json = new JSONObject(serverResponse);
                    if (json != null) {
                        Integer statusCode = (Integer) json.get("status");
                        if (statusCode == 0) {
                            String displayName = json.getString("name");
                            String phoneNo = json.getString("phone");
                            String email = json.getString("email");
                            DBContactsMapper cdb = DBContactsMapper.getInstance();

                            ContactsModel cm = cdb.getContact(recipientID);
                            // A stored contact with a blank first name counts as new, so the
                            // profile is inserted; otherwise the existing row is updated with the
                            // server's name, phone and email.
                            if (cm.getFirstName() == null || cm.getFirstName().trim().length() < 1) {
                                cdb.insert(recipientID, displayName, phoneNo, email);
                            } else {
                                cdb.update(recipientID, displayName, phoneNo, email);
                            }

                        } else if (statusCode == 30002) {
                            CashewnutApplication.showShortToast(getActivity(), getString(R.string.message_compose_not_exist));
                        }
                    }
                    _pd.dismiss();
                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                    _pd.dismiss();
                }
            } else {
                _pd.dismiss();
                CashewnutApplication.showShortToast(getActivity(), getString(R.string.please_try_again));
            }
        }
    }

    /**
     * Sends the stored id list with the cached credentials. A true result rebuilds the list from
     * the database, and the swipe spinner is stopped afterwards.
     */
    private class ContactsUpdateTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        protected ProgressDialog _pd;
        ArrayList<String> CashewnutIdList = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            boolean result;
            CashewnutIdList = params[0];
            try {
                result = AccountHandler.getInstance().getAllContactsFromSthithi(torrevexId, password, CashewnutIdList);
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
                // An exception counts as success, so the list is still rebuilt from what the
                // database holds.
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The list is rebuilt only on a true result; the indicator is stopped either way.
            if (result) {
                addToList();

            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs addToList off the UI thread. addToList posts its own list changes, which leaves
     * onPostExecute with nothing to do.
     */
    private class GetMessagesFromDBTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {

            addToList();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getRequestCount();
        //CLOSE Action Mode
        if (mActionMode != null) {
            mActionMode.finish();
        }
        fab.startAnimation(rotate_backward);
        fab1.startAnimation(fab_close);
        fab2.startAnimation(fab_close);
        fab3.startAnimation(fab_close);
        fab1.setClickable(false);
        fab2.setClickable(false);
        fab3.setClickable(false);
        isFabOpen = false;
        phoneEmailLayout.setVisibility(View.GONE);
        suggestionLayout.setVisibility(View.GONE);
        idLayout.setVisibility(View.GONE);

    }
}
