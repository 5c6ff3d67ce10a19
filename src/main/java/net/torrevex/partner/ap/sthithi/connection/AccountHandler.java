/*
 * Wraps the remote user API behind one shared instance. Most network methods build a URL from
 * AppConfiguration.STHITHIAPI plus user, device or contact ids, send a form POST or a GET through
 * a new TorrevexHttpConnection, and read the reply's integer "status", taking 0 as the success
 * path. Successful login, device, account and contact replies are written to local stores
 * (ProfileStore, DBAccountsMapper, DBContactsMapper, ContactMessageMapper); getAuthKey later reads
 * what login and addAccount stored. Failures are logged and mapped to a default result (-1, false,
 * an empty string or null). In register and registerNew, only JSONException is caught. getDeviceID
 * supplies the device identity used in many paths and in the auth key.
 */
package net.torrevex.partner.ap.sthithi.connection;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.util.Base64;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request fields: every call opens its own connection. The synchronized keyword on
 * the three contact-profile lookups serializes them only against each other on the shared
 * instance, not against the other methods.
 */
public class AccountHandler {

    /**
     * Prefix for every log line here. It is joined to the exception message with no separator, so
     * a null message logs as "AccountHandlernull".
     */
    private static String TAG = "AccountHandler";

    /**
     * Serves both as a request parameter name in register and registerNew and as the response key
     * isValidUser reads the phone number from.
     */
    public static final String PRIMARY_MOBILE_NUMBER = "primary_mobile_number";

    public static final String PRIMARY_EMAIL = "primary_email";

    /**
     * Holds the same key text as COUNTRY_ABBR; the registration requests here send the country
     * under COUNTRY_ABBR.
     */
    public static final String COUNTRY_CODE = "country_abbrev";

    public static final String COUNTRY_ABBR = "country_abbrev";

    /**
     * Form key for the password in registration, purchase update and contact search; the login and
     * profile calls spell out "password" directly.
     */
    public static final String PASSWORD = "password";

    public static final String USERNAME = "name";

    /**
     * Key under which AppConfiguration.PARTNERID is sent with both registration requests.
     */
    public static final String PARTNER = "partner";

    /**
     * Form field carrying the search payload in both getCashewId overloads.
     */
    public static final String CONTACTSJSON = "contact";

    /**
     * Created by the first getInstance call and reused afterwards; methods here also reach their
     * siblings through it.
     */
    private static AccountHandler _instance;

    private AccountHandler() {

    }

    /**
     * Creates the shared instance lazily on first use; every later call returns that same object.
     */
    public static AccountHandler getInstance() {
        if (_instance == null) {
            _instance = new AccountHandler();
        }
        return _instance;
    }

    /**
     * Returns true on every call without consulting any state.
     */
    public boolean hasActiveLicense() {
        return true;
    }

    /**
     * Posts the password to the user's authenticate endpoint and returns the server status, or -1
     * when the reply is missing, is not a JSON object, lacks "status" or fails to parse. On status
     * 0 the returned profile goes into ProfileStore. The login name is used as both username and
     * email, and the reply's country as both country and abbreviation.
     */
    public int isValidUser(String loginName, String loginPassword) {
        Integer status = -1;

        try {
            String LOGIN_URL = AppConfiguration.STHITHIAPI + "/user/" + loginName + "/authenticate";

            DataConnection con = new TorrevexHttpConnection();

            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("password", loginPassword)));

            // The cast succeeds because params was built as an ArrayList, which sendPost requires;
            // the same pattern recurs below.
            String connResponse = con.sendPost(LOGIN_URL, (ArrayList<NameValuePair>) params);

            // isValidJson only screens the text, so new JSONObject can still throw and land in the
            // JSONException handler.
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                if (responseJson != null && responseJson.has("status")) {
                    // The cast needs the server to send status as a JSON integer. A string such as
                    // "0" throws ClassCastException, which the generic handler catches, and the
                    // method then returns -1.
                    status = (Integer) responseJson.get("status");

                    String response = responseJson.toString();

                    // Only a zero status stores the profile; any other code is handed back to the
                    // caller unchanged.
                    if (status == 0) {

                        String cashewnutUsername = responseJson.getString("name");
                        String country = responseJson.getString("country");
                        String torrevex_id = responseJson.getString("userid");
                        String primary_mobile_number = responseJson.getString(PRIMARY_MOBILE_NUMBER);
                        String primary_email = loginName;
                        String username = loginName;
                        String password = loginPassword;
                        String country_code_abbrv = country;

                        ProfileStore store = ProfileStore.getInstance();
                        TorrevexDataModel torrevex_data = new TorrevexDataModel(cashewnutUsername, password, username,
                                primary_email, primary_mobile_number, country_code_abbrv, country, torrevex_id);

                        // getAuthKey later reads the torrevex id and password from this store.
                        store.insert(torrevex_data);
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());
        }
        return status;
    }

    /**
     * Cheap pre-check used before parsing. It returns true only for non-null, non-blank text whose
     * trimmed form starts with "{": "  {\"status\":0}" passes, while "[1]", "" and null fail. It
     * does not parse, so text like "{oops" still passes and makes the caller's parse throw.
     */
    private boolean isValidJson(String connResponse) {

        if (connResponse != null && !connResponse.trim().equals("") && connResponse.trim().startsWith("{")) {
            return true;
        }
        return false;
    }

    /**
     * Fetches one contact's profile by id and stores it locally, returning true only for status 0.
     */
    public synchronized boolean getNameFromSthithi(String loginName, String password, String sthihiId) {

        try {

            String getOtherUserURL = AppConfiguration.STHITHIAPI + "/user/" + loginName + "/otheruser/cashewnut/"
                    + sthihiId + "/getprofile/";

            DataConnection con = new TorrevexHttpConnection();

            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("password", password)));

            JSONObject responseJson;
            String connectionResponse = con.sendPost(getOtherUserURL, (ArrayList<NameValuePair>) params);

            if (isValidJson(connectionResponse)) {
                responseJson = new JSONObject(connectionResponse);
                if (responseJson != null) {
                    // Unlike isValidUser, this does not check has("status"). A reply without
                    // "status" throws JSONException and the method returns false.
                    Integer status = (Integer) responseJson.get("status");
                    String response = responseJson.toString();

                    if (status == 0) {

                        String serverName = responseJson.getString("name");
                        String phone = responseJson.getString("phone");
                        String email = responseJson.getString("email");

                        DBContactsMapper contactsMapper = DBContactsMapper.getInstance();
                        ContactsModel ex_model = contactsMapper.getContact(sthihiId);
                        // An existing contact with a non-blank first name is updated. Otherwise
                        // insert is used, including when the stored first name is blank or null.
                        if (ex_model.getFirstName() != null && ex_model.getFirstName().trim().length() >= 1) {
                            contactsMapper.update(sthihiId, serverName, phone, email);
                        } else {
                            contactsMapper.insert(sthihiId, serverName, phone, email);
                        }

                        return true;
                    } else if (status == 30002) {
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());

        }
        return false;
    }

    /**
     * Queries the other party of a message and, on status 0, stores that party's server name on
     * the message. Any reply that passes isValidJson is returned as the raw body whatever its
     * status; otherwise the method returns an empty string.
     */
    public synchronized String getOnlyNameFromSthithi(final String loginName, final String password,
                                                      final String user_id, ContactMessageModel message) {
        try {
            // Picks the side that is not the current user. With user_id "A", a message from A to B
            // queries B, and a message from B to A also queries B. If user_id matches neither
            // side, getFrom is used.
            String other_user_id = user_id.equals(message.getFrom()) ? message.getTo() : message.getFrom();
            String getOtherUserURL = AppConfiguration.STHITHIAPI + "/user/" + loginName + "/otheruser/cashewnut/"
                    + other_user_id + "/getprofile/";

            DataConnection con = new TorrevexHttpConnection();

            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("password", password)));

            JSONObject responseJson;
            String connectionResponse = con.sendPost(getOtherUserURL, (ArrayList<NameValuePair>) params);

            if (isValidJson(connectionResponse)) {
                responseJson = new JSONObject(connectionResponse);
                if (responseJson != null) {
                    Integer status = (Integer) responseJson.get("status");

                    if (status == 0) {

                        String serverName = responseJson.getString("name");
                        message.setServerName(serverName);
                        // Writes the message back under its server id after the name is set.
                        ContactMessageMapper.getInstance().update(message, message.getServerId(), false);

                    }
                }
                // Reached for every parsed reply, so callers get the body even for a non-zero
                // status and must check it themselves.
                return connectionResponse;
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());

        }
        return "";
    }

    /**
     * Fetches several contact profiles in one request and bulk-updates them locally. It returns
     * true only when the status is 0 and every requested id appears in the reply's data object.
     */
    public synchronized boolean getAllContactsFromSthithi(String loginName, String password,
                                                          ArrayList<String> sthihiIdsList) {
        ArrayList<ContactsModel> contactsToupdate = new ArrayList<ContactsModel>();
        try {

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("password", password));
            // The id list is sent as JSON array text, so ids a and b become ["a","b"].
            JSONArray array = new JSONArray(sthihiIdsList);
            params.add(new BasicNameValuePair("cashewnut_ids", array.toString()));

            String getOtherUserURL = AppConfiguration.STHITHIAPI + "/user/" + loginName
                    + "/otheruser/cashewnut/new/getprofile/";

            DataConnection con = new TorrevexHttpConnection();

            JSONObject responseJson;
            String connectionResponse = con.sendPost(getOtherUserURL, params);

            if (isValidJson(connectionResponse)) {
                responseJson = new JSONObject(connectionResponse);
                if (responseJson != null) {
                    Integer status = (Integer) responseJson.get("status");

                    if (status == 0) {
                        JSONObject contactDataJson = new JSONObject();
                        contactDataJson = responseJson.getJSONObject("data");

                        // Iterates the requested ids, not the keys of data. An id missing from
                        // data makes getJSONObject throw, which abandons the whole batch before
                        // the bulk update and returns false.
                        for (String contactId : sthihiIdsList) {
                            JSONObject contactObject = contactDataJson.getJSONObject(contactId);
                            ContactsModel model = new ContactsModel();
                            model.setCashewnutId(contactId);
                            // optString gives an empty string for an absent field, so a missing
                            // name, email or phone is set to "" on the model rather than failing
                            // the batch.
                            model.setFirstName(contactObject.optString("name"));
                            model.setEmailId(contactObject.optString("email"));
                            model.setPhone(contactObject.optString("phone"));
                            contactsToupdate.add(model);

                        }
                    }
                    // Also runs for a non-zero status; the list is then empty.
                    DBContactsMapper contactsMapper = DBContactsMapper.getInstance();
                    contactsMapper.bulkUpdateOfContacts(contactsToupdate);

                    return status == 0;
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());

        }

        return false;
    }

    /**
     * Registers a user with name, password, phone, email, country and partner id, returning the
     * server status or -1 when the reply is not JSON.
     */
    public int register(String loginName, String loginPassword, String country, String primary_mobile_number,
                        String primary_email) {
        Integer status = -1;

        // Only JSONException is caught, so a ClassCastException from the status cast or any other
        // runtime error reaches the caller.
        try {

            String REGISTER_URL = AppConfiguration.STHITHIAPI + "/user/register";

            DataConnection con = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(

                            new BasicNameValuePair("name", loginName), new BasicNameValuePair(PASSWORD, loginPassword),
                            new BasicNameValuePair(PRIMARY_MOBILE_NUMBER, primary_mobile_number),
                            new BasicNameValuePair(PRIMARY_EMAIL, primary_email),
                            new BasicNameValuePair(COUNTRY_ABBR, country),
                            new BasicNameValuePair(PARTNER, AppConfiguration.PARTNERID)

                    )
            );
            String connResponse = con.sendPost(REGISTER_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                String response = responseJson.toString();
                status = (Integer) responseJson.get("status");

                if (status == 0) {

                } else {

                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());

        }
        return status;
    }

    /**
     * Registers an account name for the user on this device. On status 0 it records the name in
     * DBAccountsMapper, where getAuthKey later reads the cashewnut id.
     */
    public boolean addAccount(String cashewNutName, String userId) {
        try {

            String platform = AccountHandler.getInstance().getPlatform();
            String os = AccountHandler.getInstance().getOS();
            platform.equalsIgnoreCase("android");
            // The device segment is the same getDeviceID value that getAccountsForValidUser and
            // activateDevice put in their paths.
            String ACCOUNT_ADD_URL = AppConfiguration.STHITHIAPI + "/user/" + userId + "/product/cashewnut/device/"
                    + getInstance().getDeviceID() + "/accounts/new/";

            DataConnection con = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("cashewnut_username", cashewNutName)

                    ));
            String connResponse = con.sendPost(ACCOUNT_ADD_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                Integer status = (Integer) responseJson.get("status");
                if (status == 0) {
                    DBAccountsMapper store = DBAccountsMapper.getInstance();
                    AccountsModel account = new AccountsModel();
                    account.setCashewnutId(cashewNutName);
                    store.insert(account);
                    return true;

                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());
        }
        return false;
    }

    /**
     * Registers this device for the user and stores the server's device id and name in
     * ProfileStore. Status 20102 switches to a GET of the existing registration. Either path
     * returns true only after storing data from a status-0 reply.
     */
    public boolean addDevice(String AP_Id) {
        try {

            String platform = AccountHandler.getInstance().getPlatform();
            String os = AccountHandler.getInstance().getOS();
            String deviceName = AccountHandler.getInstance().getDeviceName();
            platform.equalsIgnoreCase("android");
            String deviceIdentifier = AccountHandler.getInstance().getDeviceID();
            String DEVICE_URL = AppConfiguration.STHITHIAPI + "/user/" + AP_Id + "/device/new";

            DataConnection connection = new TorrevexHttpConnection();
            // device_type_id is sent as the literal "1". The device is identified by getDeviceID
            // and named by getDeviceName.
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("device_identifier", deviceIdentifier),
                            new BasicNameValuePair("device_type_id", 1 + ""),
                            new BasicNameValuePair("operating_system", os),
                            new BasicNameValuePair("device_name", deviceName)));
            String connResponse = connection.sendPost(DEVICE_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {
                JSONObject responseJson = null;

                responseJson = new JSONObject(connResponse);

                Integer status = (Integer) responseJson.get("status");
                if (status == 0) {
                    String deviceId = responseJson.getString("device_id");
                    String deviceName_ = responseJson.getString("device_name");
                    ProfileStore store = ProfileStore.getInstance();

                    store.updateTorrevexData(new TorrevexDataModel(AP_Id, deviceId, deviceName_));
                    return true;
                } else if (status == 20102) {
                    // Device already registered: look it up instead
                    String DEVICE_POST_URL = AppConfiguration.STHITHIAPI + "/user/" + AP_Id + "/device/"
                            + deviceIdentifier;
                    // This reply is not screened by isValidJson; a body that is not a JSON object
                    // makes the parse throw and the method return false.
                    String connRes = connection.sendGetRequest(DEVICE_POST_URL, null);
                    responseJson = new JSONObject(connRes);
                    status = (Integer) responseJson.get("status");

                    if (status == 0) {
                        JSONArray deviceArray = (JSONArray) responseJson.get("devices");
                        // Only the first entry of devices is used, and its name is read under
                        // "name" rather than "device_name". An empty array throws JSONException
                        // and yields false.
                        JSONObject deviceObject = deviceArray.getJSONObject(0);
                        String deviceId = deviceObject.getString("device_id");
                        String deviceName_ = deviceObject.getString("name");
                        ProfileStore store = ProfileStore.getInstance();

                        store.updateTorrevexData(new TorrevexDataModel(AP_Id, deviceId, deviceName_));
                        return true;
                    }
                }

                if (status == 0) {
                    return true;
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());
        }
        return false;
    }

    /**
     * Method to fetch user entry purchase data
     */
    public JSONObject fetchPurchaseData(String accountId) {

        try {
            // The product segment is fixed at 3 here, while other endpoints use "cashewnut" or
            // AppConfiguration.PRODUCT_ID.
            String PURCHASE_URL = AppConfiguration.STHITHIAPI + "/user/" + accountId + "/product/3/device/"
                    + getInstance().getDeviceID() + "/playstore/purchase";

            DataConnection con = new TorrevexHttpConnection();

            String response = con.sendGetRequest(new String(PURCHASE_URL), null);
            // Any non-empty body is parsed and returned whatever its status, so the caller reads
            // the status. null means an empty reply or a failure.
            if (response != null && !response.equals("")) {

                return new JSONObject(response);
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return null;
    }

    /**
     * Method to update entry purchase data
     */
    public JSONObject updatePurchaseData(String accountId, String billId, String storeResp, String password) {

        // Posts the bill id, the raw store response and the password to the same path that
        // fetchPurchaseData reads with GET.
        try {
            String PURCHASE_UPDATE_URL = AppConfiguration.STHITHIAPI + "/user/" + accountId + "/product/3/device/"
                    + getInstance().getDeviceID() + "/playstore/purchase";

            DataConnection con = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(

                            new BasicNameValuePair("bill-id", billId), new BasicNameValuePair("store-response", storeResp),
                            new BasicNameValuePair(PASSWORD, password)

                    )
            );
            String response = con.sendPost(new String(PURCHASE_UPDATE_URL), (ArrayList<NameValuePair>) params);
            // Same return rule as fetchPurchaseData: the parsed body for any non-empty reply,
            // otherwise null.
            if (response != null && !response.equals("")) {

                return new JSONObject(response);
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return null;
    }

    /**
     * Method to get the device list of the user
     */
    public JSONObject getDeviceList(String accountId, String cashewnutId) {
        try {
            // The path ends with AppConfiguration.PRODUCT_ID followed by the cashewnut id.
            String DEVICELIST_URL = AppConfiguration.STHITHIAPI + "/user/" + accountId + "/device/"
                    + URLEncoder.encode("", "UTF-8") + "/" + AppConfiguration.PRODUCT_ID + "/" + cashewnutId;
            DataConnection connection = new TorrevexHttpConnection();
            String response = connection.sendGetRequest(DEVICELIST_URL, null);
            // Returns the parsed body for any non-empty reply, and null for an empty reply or any
            // exception, including an encoding failure.
            if (response != null && !response.equals("")) {

                return new JSONObject(response);
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return null;
    }

    /**
     * This method is used to get the remote wipe information of a device
     */
    public JSONObject getRemoteWipe(String accountId, String deviceID) {
        try {
            String REMOTEWIPE_URL = AppConfiguration.STHITHIAPI + "/user/" + accountId + "/device/" + deviceID
                    + "/wipeout";
            DataConnection connection = new TorrevexHttpConnection();
            String response = connection.sendGetRequest(REMOTEWIPE_URL, null);
            // The wipe-out reply is returned as parsed, status included; null stands for no reply
            // or a parse error.
            if (response != null && !response.equals("")) {
                return new JSONObject(response);
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return null;
    }

    /**
     * Method to deactivate the unauthorized devices
     */
    public JSONObject deviceDeactivate(String accountId, String deviceID) {
        try {
            // The id is wrapped in square brackets and URL-encoded: 42 becomes [42] and then
            // %5B42%5D.
            String UNAUTHORIZED_DEVICES = AppConfiguration.STHITHIAPI + "/user/" + accountId + "/device/"
                    + URLEncoder.encode("[" + deviceID + "]", "UTF-8") + "/deactivate";
            DataConnection connection = new TorrevexHttpConnection();
            // Posts with no form parameters. The reply is parsed without an emptiness check, so an
            // empty or non-JSON reply ends in the catch and returns null.
            String response = connection.sendPost(UNAUTHORIZED_DEVICES, null);

            return new JSONObject(response);
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return null;
    }

    /**
     * Posts the getAuthKey value as "key" to the message statistics URL and returns the parsed
     * reply, or null on any failure. When account data is missing the key is empty, and the
     * request is still sent.
     */
    public JSONObject messagesCount() {
        try {
            DataConnection connection = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("key", getAuthKey()))
            );

            String response = connection.sendPost(AppConfiguration.MESSAGES_STATATICS_URL,
                    (ArrayList<NameValuePair>) params);
            return new JSONObject(response);
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return null;
    }

    /**
     * Fetches all accounts for the user on this device. It returns the raw reply for status 0 or
     * 20004 and an empty string otherwise. Status 20003 triggers device activation; if that
     * succeeds, the request is repeated by a recursive call whose result is returned as is.
     */
    public String getAccountsForValidUser(String accountId) {
        try {
            String ACCOUNTS_URL = AppConfiguration.STHITHIAPI + "/user/" + accountId + "/product/cashewnut/device/"
                    + getInstance().getDeviceID() + "/accounts/all";

            DataConnection connection = new TorrevexHttpConnection();
            String response = connection.sendGetRequest(ACCOUNTS_URL, null);
            if (isValidJson(response)) {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = (Integer) jsonObj.get("status");
                if (statusCode == 0) {
                    return response;
                } else if (statusCode == 20003) {
                    // Device not active: activate it and retry
                    response = getInstance().activateDevice(accountId);
                    // activateDevice returns a body only when its own status is 0 and an empty
                    // string otherwise, so the retry below runs only after a successful
                    // activation.
                    if (isValidJson(response)) {
                        jsonObj = new JSONObject(response);
                        statusCode = (Integer) jsonObj.get("status");
                        if (statusCode == 0) {
                            return getInstance().getAccountsForValidUser(accountId);
                        }
                    }

                } else if (statusCode == 20004) {
                    return response;
                }
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return "";
    }

    /**
     * Asks the server by GET to activate this device for the user. It returns the raw reply when
     * status is 0, otherwise an empty string.
     */
    public String activateDevice(String user_id) {
        try {
            String DEVICE_ACTIVATE_URL = AppConfiguration.STHITHIAPI + "/user/" + user_id + "/device/"
                    + getInstance().getDeviceID() + "/activate";
            DataConnection connection = new TorrevexHttpConnection();
            String response = connection.sendGetRequest(DEVICE_ACTIVATE_URL, null);
            if (isValidJson(response)) {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = (Integer) jsonObj.get("status");
                if (statusCode == 0) {
                    return response;
                }

            }
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return "";
    }

    /**
     * Returns the telephony device id. For devices without a phone radio it falls back to the
     * ANDROID_ID setting, and then to Build.HARDWARE joined to Build.DEVICE ("hw1" and "dev1" give
     * "hw1dev1"). The same fallback runs when the telephony call throws, for example a
     * SecurityException when the phone-state permission is not granted.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceID() {

        try {
            final TelephonyManager tm = (TelephonyManager) CashewnutApplication.app
                    .getSystemService(CashewnutApplication.app.TELEPHONY_SERVICE);

            String deviceId = tm.getDeviceId();
            // With a phone radio, the telephony id is returned as is, even when it is null;
            // getAuthKey checks for that null.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                deviceId = Settings.Secure.getString(CashewnutApplication.app.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (deviceId == null)
                    deviceId = Build.HARDWARE + Build.DEVICE;
            }
            return deviceId;
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());
            String deviceId = Settings.Secure.getString(CashewnutApplication.app.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (deviceId == null)
                deviceId = Build.HARDWARE + Build.DEVICE;
            return deviceId;
        }

    }

    /**
     * Searches the server with the contact payload. It returns the raw reply on status 0, and an
     * empty string for another status, a non-JSON reply or an error.
     */
    public String getCashewId(String loginName, String loginPassword, String contact) {
        try {
            String CASHEWID_URL = AppConfiguration.STHITHIAPI + "/user/" + loginName + "/contact/cashew/search/";

            DataConnection con = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair(PASSWORD, loginPassword),

                            new BasicNameValuePair(CONTACTSJSON, contact)

                    )
            );
            String connResponse = con.sendPost(CASHEWID_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                int status = (Integer) responseJson.get("status");
                if (status == 0) {

                    return connResponse;
                }
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }

        return "";
    }

    /**
     * Method to get user cashewnut id and name
     */
    public String getCashewId(String loginName, String loginPassword, JSONObject phone) {
        try {
            String CASHEWID_URL = AppConfiguration.STHITHIAPI + "/user/" + loginName + "/contact/cashew/search/";

            DataConnection con = new TorrevexHttpConnection();
            // Same search as the String overload, sending the JSONObject's toString() text. A null
            // phone is sent as the text "null" because of the string concatenation.
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair(PASSWORD, loginPassword),

                            new BasicNameValuePair(CONTACTSJSON, "" + phone)

                    )
            );
            String connResponse = con.sendPost(CASHEWID_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                int status = (Integer) responseJson.get("status");
                if (status == 0) {
                    return connResponse;
                }
            }

        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());

        }
        return "";
    }

    /**
     * Android release version string, sent as operating_system when a device is registered.
     */
    public String getOS() {
        return Build.VERSION.RELEASE;
    }

    public String getPlatform() {
        return "android";
    }

    /**
     * One-step registration that also registers the device. Besides the profile fields it sends
     * the device identifier, the OS and type "1", with device_id and device_name given as the
     * literal "new". Returns the server status, or -1 when the reply is not JSON.
     */
    public int registerNew(String loginName, String loginPassword, String countryCode, String country,
                           String primary_mobile_number, String primary_email, String cashewnut_id,
                           String promo_code) {
        Integer status = -1;

        try {

            String REGISTER_URL = AppConfiguration.STHITHIAPI + "/user/register/one/step";

            DataConnection con = new TorrevexHttpConnection();
            String platform = AccountHandler.getInstance().getPlatform();
            String os = AccountHandler.getInstance().getOS();
            platform.equalsIgnoreCase("android");
            String deviceIdentifier = AccountHandler.getInstance().getDeviceID();
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("name", loginName),
                            new BasicNameValuePair(PASSWORD, loginPassword),
                            new BasicNameValuePair(PRIMARY_MOBILE_NUMBER, primary_mobile_number),
                            new BasicNameValuePair(PRIMARY_EMAIL, primary_email),
                            new BasicNameValuePair(COUNTRY_ABBR, country),
                            new BasicNameValuePair(PARTNER, AppConfiguration.PARTNERID),
                            new BasicNameValuePair("cashew_id", cashewnut_id),
                            new BasicNameValuePair("device_id", "new"),
                            new BasicNameValuePair("device_identifier", deviceIdentifier),
                            new BasicNameValuePair("device_type_id", 1 + ""),
                            new BasicNameValuePair("device_name", "new"),
                            new BasicNameValuePair("operating_system", os),
                            new BasicNameValuePair("promo_code", promo_code)));
            String connResponse = con.sendPost(REGISTER_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                String response = responseJson.toString();
                status = (Integer) responseJson.get("status");
                if (status == 0) {
                    return status;
                }
                return status;
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());

        }
        return status;
    }

    /**
     * Renames the account. It returns true only when status is 0 and the name echoed in
     * user_details, trimmed, equals newName ignoring case: newName "Sam" with echo " sam "
     * succeeds.
     */
    public boolean editUserName(String cashewnut_id, String newName) {
        try {
            String USERNAME_EDIT_URL = AppConfiguration.STHITHIAPI + "/user/" + cashewnut_id + "/account";
            DataConnection connection = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
                    new BasicNameValuePair("name", newName)

            ));
            String connResponse = connection.sendPost(USERNAME_EDIT_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                int status = (Integer) responseJson.get("status");
                if (status == 0) {
                    JSONObject jsonSub = responseJson.getJSONObject("user_details");
                    String name = jsonSub.get("name").toString();
                    if (newName.equalsIgnoreCase(name.trim()))
                        return true;
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());
        }
        return false;
    }

    /**
     * Changes the primary mobile number, sent as countryCode followed by phoneNumber, together
     * with the country abbreviation. Success needs status 0 and a trimmed echo equal to that
     * joined value: "+1" and "5550100" are sent as "+15550100", so an echo of "+1 5550100" returns
     * false.
     */
    public boolean editPhoneNumber(String cashewnut_id, String phoneNumber, String countryCode, String countryAbbv) {
        try {
            String PHONENUMBER_EDIT_URL = AppConfiguration.STHITHIAPI + "/user/" + cashewnut_id + "/account";
            DataConnection connection = new TorrevexHttpConnection();
            List<NameValuePair> params = new ArrayList<NameValuePair>(
                    Arrays.asList(new BasicNameValuePair("primary_mobile_number", countryCode + phoneNumber),
                            new BasicNameValuePair("country_abbrev", countryAbbv)

                    ));
            String connResponse = connection.sendPost(PHONENUMBER_EDIT_URL, (ArrayList<NameValuePair>) params);
            if (isValidJson(connResponse)) {

                JSONObject responseJson = new JSONObject(connResponse);
                int status = (Integer) responseJson.get("status");
                if (status == 0) {
                    JSONObject jsonSub = responseJson.getJSONObject("user_details");
                    String mobileNumber = jsonSub.get("primary_mobile_number").toString();
                    if ((countryCode + phoneNumber).equalsIgnoreCase(mobileNumber.trim()))

                        return true;
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        } catch (Exception ex) {
            TorrevexLog.i(TAG + ex.getMessage());
        }
        return false;
    }

    /**
     * Builds a readable name from Build.MANUFACTURER and Build.MODEL. Manufacturer "acme" with
     * model "X1" gives "Acme X1"; model "acme X1" already starts with the manufacturer and gives
     * "Acme X1" alone. The prefix test is case-sensitive, so "Acme" with "ACME X1" gives "Acme
     * ACME X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. null or empty input returns an empty string, and input
     * that already starts upper-case is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Builds the Base64 key from the stored account data and the device id,
     * or returns an empty string if any part is missing.
     */
    protected String getAuthKey() {
        ProfileStore store = ProfileStore.getInstance();
        DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
        TorrevexDataModel torrevexData = store.getTorrevexData();
        AccountsModel account = accountsMapper.getAccount();
        String deviceIdentifier = getInstance().getDeviceID();
        // The torrevex id, password and cashewnut id must each be non-blank after trimming, and
        // the device id non-null. The parts are then joined untrimmed, in this fixed order, with
        // no separator.
        if (!torrevexData.getTorrevexId().trim().equals("") && !torrevexData.getPassword().trim().equals("")
                && !account.getCashewnutId().trim().equals("") && deviceIdentifier != null) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            return Base64.encode((torrevexData.getTorrevexId() + "" + torrevexData.getPassword() + ""
                    + account.getCashewnutId() + "" + deviceIdentifier).getBytes());
        }
        return "";
    }
}
