/*
 * Defines and opens the app's single SQLite database. A shared helper hands out one writable
 * connection; on the first open, or when the version is raised, it runs the CREATE TABLE IF NOT
 * EXISTS statements, the column patch for the message table and the index statements. Every schema
 * statement is built once, when the class loads, from the table and column name constants, so all
 * statements share the same names. Column patches first probe a table with a zero-row query and
 * only then issue ALTER TABLE ADD COLUMN. Because of this, the create path can run again on a
 * filled database without failing on duplicate tables or columns.
 */
package net.torrevex.partner.ap.database.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;

/**
 * The app's SQLiteOpenHelper: holds the SQLite schema as string constants plus static helpers that
 * create tables and indexes and add missing columns. The column name strings are stored in existing database files, so
 * changing a value here does not rename an existing column; the new name is then missing from
 * older tables.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Shared helper, replaced only inside the synchronized getInstance, so the process works
     * through one helper and its one cached connection.
     */
    private static DatabaseHandler instance;
    /**
     * Always the application context, because getInstance is the only caller of the constructor.
     * getInstance compares it by reference to decide whether the cached helper still fits.
     */
    private final Context context;

    /**
     * Private, so every helper is made through getInstance. The name and version passed to
     * SQLiteOpenHelper decide which file opens and whether onCreate or onUpgrade runs on the first
     * open.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHandler getInstance(Context c) {
        // Reducing every caller's context to the application context lets Activities and Services
        // share one helper.
        Context app = c.getApplicationContext();
        // A different application context object replaces the helper. The old helper is closed
        // first, and any SQLiteDatabase obtained from it is closed with it.
        if (instance == null || instance.context != app) {
            if (instance != null) instance.close();
            instance = new DatabaseHandler(app);
        }
        return instance;
    }

    /** The app's database, opened through CashewnutApplication.app on each call. */
    public static SQLiteDatabase getDatabase() {
        // Each call passes through the synchronized getInstance. SQLiteOpenHelper keeps the opened
        // database and returns the same object until it is closed, and the first call here is
        // where onCreate or onUpgrade runs. All users share the returned object, so closing it
        // affects every holder.
        return getInstance(CashewnutApplication.app).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this inside a transaction when the file has no schema yet. Tables
        // come before indexes because each index names a message or recipient column.
        createTables(db);
        createIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns the full create path instead of migrating step by step. Every CREATE uses IF NOT
        // EXISTS, so existing tables and rows stay, missing tables and indexes are added, and
        // alterMessageTable adds its two columns if they are absent. Columns newly added to the
        // other CREATE strings do not reach tables that already exist.
        onCreate(db);
    }

    // Database Version
    public static final int DATABASE_VERSION = 1;

    // Database Name
    public static final String DATABASE_NAME = AppConfiguration.DATABASE_NAME;

    // Table Names
    public static final String TABLE_SELF_PROFILE = "self_profile";
    public static final String TABLE_PROFILE = "profile";
    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_MESSAGE = "message";
    public static final String TABLE_ATTACHMENT = "attachment";
    public static final String TABLE_RECIPIENT = "recipient";
    public static final String TABLE_SETTINGS = "settings";
    public static final String TABLE_CONTACTS = "contacts";
    public static final String TABLE_GROUPS = "groups";
    public static final String TABLE_AUTO_RESPONSE = "auto_response";
    public static final String TABLE_TORREVEX_DATA = "torrevex_data";
    public static final String TABLE_TORREVEX_USER_DATA = "torrevex_user_data";
    public static final String TABLE_INAPP_DATA = "in_app_purchase";


    // Table Columns names
    public static final String KEY_PROFILE_ID = "profile_id";
    public static final String KEY_CASHEWNUT_ID = "cashewnut_id";
    public static final String KEY_WALNUT_ID = "walnut_id";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_FIRSTNAME = "first_name";
    public static final String KEY_LASTNAME = "last_name";
    /**
     * Same string as KEY_EMAIL, so both constants address one column.
     */
    public static final String KEY_PRIMARY_EMAIL = "email";
    public static final String KEY_OWNER_TORREVEX_ID = "oner_torrevex_id";
    public static final String KEY_START_MSG_ID = "start_msg_id";
    public static final String KEY_LAST_MSG_ID = "last_msg_id";
    public static final String KEY_CREATATION_DATE = "creation_date";
    public static final String KEY_STATUS = "status";
    /**
     * Primary key of message and the linking column in attachment and recipient. createIndexes
     * spells this column out as a literal, so changing the value requires editing that index too.
     */
    public static final String KEY_LOCAL_HEADER_ID = "message_id";
    public static final String KEY_SERVER_MSGID = "server_msgid";
    /**
     * Indexed by its literal name in createIndexes.
     */
    public static final String KEY_FROM = "msg_from";
    public static final String KEY_MSG_TYPE = "msg_type";
    public static final String KEY_MSG_FOLDER = "msg_folder";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_RESTRICTED = "restricted";
    public static final String KEY_SUBJECT = "msg_subject";
    public static final String KEY_CREATION_TIME = "creation_time";
    public static final String KEY_EXPIRY_TIME = "expiry_time";
    public static final String KEY_EXPIRY_MINUTS = "expiry_minuts";
    public static final String KEY_SCHEDULE_STATUS = "schedule_status";
    public static final String KEY_SCHEDULE_TIME = "schedule_time";
    public static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    public static final String KEY_SEND_STATUS = "send_status";
    /**
     * Not final and not a compile-time constant. Its value is read once, when
     * CREATE_AUTO_RESP_TABLE is initialised further down, so a later assignment leaves that
     * statement unchanged.
     */
    private static String KEY_LOCAL_AUTO_RESP_ID = "resp_id";
    public static final String KEY_NUMBER_OF_BODYPARTS = "number_of_bodyParts";
    public static final String KEY_DELETE_STATUS = "delete_status";
    public static final String KEY_ATTACHMENT_ID = "attchment_id";
    public static final String KEY_ATTACHMENT_NAME = "attchment_name";
    public static final String KEY_ATTACHMENT_PATH = "attachment_path";
    public static final String KEY_ATTACHMENT_TYPE = "attachment_type";
    public static final String KEY_ATTACHMENT_SIZE = "attchment_size";
    public static final String KEY_ATTACHMENT_PADDING = "attchment_padding";
    public static final String KEY_ATTACHMENT_ORIGINAL_PATH = "attachment_original_path";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_MOBILE_NUMBER = "mobilenumber";

    //Recipent table
    public static final String KEY_RECIPIENT_LOCAL_ID = "rec_local_id";
    /**
     * Indexed by its literal name in createIndexes, alongside message_id.
     */
    public static final String KEY_RECIPIENT_CASHEWNUT_ID = "rec_cashewnut_id";
    public static final String KEY_REC_READ_STATUS = "rec_read_status";
    public static final String KEY_REC_ACK_STATUS = "rec_ack_status";
    public static final String KEY_REC_DELETE_STATUS = "rec_delete_status";
    public static final String KEY_RECIPIENT_FOLDER = "rec_folder";
    //Setting Table
    public static final String KEY_SETTINGS_PRIORITY = "settings_priority";
    public static final String KEY_SETTINGS_RESTRICTED = "settings_restricted";
    public static final String KEY_SETTINGS_EXPIRY_MINUTS = "settings_expiry_minuts";
    public static final String KEY_SETTINGS_EXPIRY_STATUS = "settings_expiry_status";
    public static final String KEY_SETTINGS_ACK = "settings_ack";
    public static final String KEY_SETTINGS_LANGUAGE = "settings_language";
    public static final String KEY_HIBERNATION_TIME = "hibernation_time";
    public static final String KEY_REMEMBER_ME_STATUS = "remember_me";
    public static final String KEY_AUTORESPONSE_MESSAGE = "autoresponse_message";
    public static final String KEY_AUTORESPONSE_STATUS = "autoresponse_status";

    public static final String KEY_HIBERNATION_STATUS = "hibernation_status";

    //Contacts Table
    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_CONTACT_SERVER_ID = "contact_server_id";
    public static final String KEY_CONTACT_LINKED_ID = "contact_linked_id";
    public static final String KEY_PEANUT_ID = "peanut_id";
    public static final String KEY_PHOTO_URL = "photo_url";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_LAST_UPDATE_DATE = "last_update_date";

    public final static String KEY_MSG_ACK = "ack";
    public final static String KEY_VERSION = "message_version";
    public final static String KEY_GROUP_MEMBERS = "group_members";
    /**
     * The INTEGER autoincrement key of groups, but a TEXT column in message, so the two columns
     * share a name but not a type.
     */
    public final static String KEY_GROUP_ID = "group_id";
    public final static String KEY_GROUP_NAME = "group_name";
    public final static String KEY_GROUP_CREATED_BY = "group_created_by";
    public final static String KEY_GROUP_TYPE = "group_type";
    public final static String KEY_SERVER_GROUP_ID = "server_group_id";
    public  final  static  String  KEY_GROUP_ADMINS =  "group_admins";
    public  final  static  String  KEY_GROUP_FEATURES =  "group_features";
    public final static String KEY_GROUP_EXTRAS = "group_extras";

    public final static String KEY_MSG_FROM_THIS_DEVICE = "from_this_device";

    //Auto Response
    public final static String KEY_RESP_TO = "resp_to";
    public final static String KEY_RESP_MSG = "resp_message";
    public final static String KEY_RESP_TIME = "resp_time";
    /**
     * Public and not final, yet it is read only when CREATE_AUTO_RESP_TABLE is initialised below.
     * Reassigning it afterwards does not alter the auto response schema.
     */
    public static String KEY_TEMP  = "temp";

    // Torrevex data table Reg
    public static final String KEY_TORREVEX_ID = "record1";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_STATUS_MSG = "status_msg";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_COUNTRY_CODE = "countrycode";
    public static final String KEY_COUNTRY_ABBR = "country_abbr";
    /**
     * Although listed with the torrevex data columns, alterMessageTable adds this column to the
     * message table.
     */
    public static final String KEY_NO_OF_TRIES = "no_of_tries";
    public static final String KEY_PROFILE_DATA = "record2";

    // InApp Table
    public static final String KEY_INAPP_MESSAGE_ID = "local_message_id";
    public static final String KEY_INAPP_STHITHI_BILL_ID = "sthithi_bill_id";
    public static final String KEY_INAPP_STHITHI_BILL_DATE = "sthithi_bill_date";
    public static final String KEY_INAPP_STHITHI_BILL_REQUEST_DETAILS = "sthithi_bill_request_details";
    public static final String KEY_INAPP_GOOGLE_INAPP_BILL_DETAILS = "google_inapp_billdetails";
    public static final String KEY_INAPP_FINAL_BILL_DETAILS = "sthithi_inapp_finalbilldetails";
    public static final String KEY_INAPP_GOOGLE_STATUS = "google_status";
    public static final String KEY_INAPP_STHITHI_STATUS = "sthithi_status";

    // Torrevex Subscription Info Tabel

    public static final String KEY_SUBSCRIPTION_ID = "subscription_id";
    public static final String KEY_SUBSCRIPTION_TYPE = "subscription_type";
    public static final String KEY_SUBSCRIPTION_STATUS = "subscription_status";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";


    public static final String KEY_PLAY_NOTIFICATION = "play_notification";
    public static final String KEY_VIBRATE_NOTIFICATION = "vibrate_notification";
    public static final String KEY_AUDIO_VIDEO_FEATURE = "audi_video_feature";

    public static final String KEY_CLIENT_PARAMS = "client_params";

    public static final String KEY_SIGNATURE = "signature";


    // Table Create Statements
    public static final String CREATE_AUTO_RESP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_AUTO_RESPONSE + "(" + KEY_LOCAL_AUTO_RESP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_RESP_TO
            + " TEXT," + KEY_RESP_MSG + " TEXT," + KEY_RESP_TIME + " INTEGER ," + KEY_TEMP + " TEXT" + ")";

    /**
     * Each row points at a message through message_id. The original path column is already part of
     * this statement, so alterAttachmentTable finds nothing to add on a table built from it.
     */
    public static final String CREATE_TABLE_ATTACHMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_ATTACHMENT + "(" + KEY_ATTACHMENT_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_LOCAL_HEADER_ID
            + " INTEGER," + KEY_ATTACHMENT_NAME + " TEXT," + KEY_ATTACHMENT_PATH + " TEXT, " + KEY_ATTACHMENT_TYPE + " TEXT, "
            + KEY_ATTACHMENT_SIZE
            + " INTEGER," + KEY_ATTACHMENT_PADDING + " INTEGER, " + KEY_ATTACHMENT_ORIGINAL_PATH + " TEXT," + " FOREIGN KEY(" + KEY_LOCAL_HEADER_ID + ") REFERENCES "
            + TABLE_MESSAGE + "(" + KEY_LOCAL_HEADER_ID + ")" + ")";

    /**
     * Contains version, from_this_device, group_id and group_name, which alterTable probes for,
     * but not client_params or no_of_tries. alterMessageTable appends those two right after
     * creation, so they end up as the last two columns.
     */
    public static final String CREATE_TABLE_MESSAGE = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + "(" + KEY_LOCAL_HEADER_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_SERVER_MSGID
            + " INTEGER," + KEY_FROM + " TEXT," + KEY_MSG_TYPE + " INTEGER ," + KEY_MSG_FOLDER
            + " TEXT," + KEY_PRIORITY + " INTEGER ," + KEY_RESTRICTED + " INTEGER," + KEY_MSG_ACK + " INTEGER ," + KEY_EXPIRY_MINUTS
            + " INTEGER," + KEY_EXPIRY_TIME + " INTEGER," + KEY_SCHEDULE_STATUS + " INTEGER," + KEY_SCHEDULE_TIME + " INTEGER," + KEY_SUBJECT + " TEXT ," + KEY_CREATION_TIME + " INTEGER," + KEY_LAST_UPDATE_TIME
            + " INTEGER ," + KEY_SEND_STATUS + " INTEGER,  " + KEY_NUMBER_OF_BODYPARTS + " INTEGER," + KEY_DELETE_STATUS + " INTEGER, " + KEY_VERSION + " TEXT, "
            + KEY_MSG_FROM_THIS_DEVICE + " INTEGER, " + KEY_GROUP_ID + " TEXT, " + KEY_GROUP_NAME + " TEXT )";

    /**
     * SQLite gives the DATE column numeric affinity, so date text that looks like a number is
     * stored as a number and other text stays text.
     */
    public static final String CREATE_TABLE_CONTACTS = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + "(" + KEY_CONTACT_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_CONTACT_SERVER_ID
            + " INTEGER," + KEY_CONTACT_LINKED_ID + " TEXT," + KEY_FIRSTNAME + " TEXT," + KEY_LASTNAME
            + " TEXT," + KEY_WALNUT_ID + " TEXT," + KEY_CASHEWNUT_ID + " TEXT," + KEY_PEANUT_ID + " TEXT," + KEY_PHONE
            + " TEXT," + KEY_EMAIL + " TEXT," + KEY_PHOTO_URL + " TEXT ," + KEY_PHOTO + " INTEGER ," + KEY_NOTES
            + " TEXT ," + KEY_LAST_UPDATE_DATE + " DATE" + ")";

    /**
     * Not final, so a reassignment before createTables runs changes the groups table that gets
     * created. group_id is the local integer key, while server_group_id is a separate TEXT column.
     */
    public static String CREATE_TABLE_GROUPS = "CREATE TABLE IF NOT EXISTS  " + TABLE_GROUPS + "(" + KEY_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," + KEY_SERVER_GROUP_ID + " TEXT," +
            KEY_GROUP_NAME + " TEXT," + KEY_GROUP_CREATED_BY + " TEXT," + KEY_GROUP_TYPE + " INTEGER," + KEY_GROUP_MEMBERS + " TEXT, " + KEY_GROUP_ADMINS + " TEXT, " +
            KEY_GROUP_FEATURES + " TEXT, " + KEY_CREATION_TIME + " INTEGER," + KEY_LAST_UPDATE_TIME + " INTEGER ," + KEY_GROUP_EXTRAS + " TEXT" + " )";

    /**
     * Also not final. Holds one row per recipient of a message, linked to it through message_id
     * and indexed on that column and on rec_cashewnut_id.
     */
    public static String CREATE_TABLE_RECIPIENT = "CREATE TABLE IF NOT EXISTS  " + TABLE_RECIPIENT + "(" + KEY_RECIPIENT_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," + KEY_LOCAL_HEADER_ID
            + " INTEGER," + KEY_RECIPIENT_CASHEWNUT_ID + " TEXT," + KEY_REC_READ_STATUS + " INTEGER," + KEY_REC_ACK_STATUS + " INTEGER," + KEY_REC_DELETE_STATUS + " INTEGER," +
            "FOREIGN KEY(" + KEY_LOCAL_HEADER_ID + ") REFERENCES  "
            + TABLE_MESSAGE + "(" + KEY_LOCAL_HEADER_ID + ")" + ")";

    public static final String CREATE_TORREVEX_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TORREVEX_DATA + "(" + KEY_USERNAME + " TEXT," + KEY_PASSWORD + " TEXT," + KEY_TORREVEX_ID + " TEXT,"
            + KEY_EMAIL + " TEXT," + KEY_MOBILE_NUMBER + " TEXT,"

            + KEY_COUNTRY_CODE + " TEXT," + KEY_COUNTRY_ABBR + " TEXT," + KEY_DEVICE_NAME + " TEXT," + KEY_DEVICE_ID + " TEXT,"+ KEY_USER_ID + " TEXT,"

            + KEY_SUBSCRIPTION_ID + " TEXT," + KEY_SUBSCRIPTION_TYPE + " TEXT,"
            + KEY_SUBSCRIPTION_STATUS + " TEXT," + KEY_START_DATE + " TEXT," + KEY_END_DATE + " TEXT" + ")";

    /**
     * Two TEXT columns with no key, so the table itself does not limit how many rows share one
     * record1 value.
     */
    public static final String CREATE_TORREVEX_PROFILE_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TORREVEX_USER_DATA + "(" + KEY_TORREVEX_ID + " TEXT," + KEY_PROFILE_DATA + " TEXT" + ")";

    /**
     * Declares no key column, so the schema does not restrict the settings table to a single row.
     */
    public static final String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + "(" + KEY_SETTINGS_PRIORITY + " INTEGER,"
            + KEY_SETTINGS_RESTRICTED + " INTEGER," + KEY_SETTINGS_EXPIRY_MINUTS + " INTEGER," + KEY_SETTINGS_EXPIRY_STATUS + " INTEGER,"
            + KEY_SETTINGS_ACK + " INTEGER," + KEY_SETTINGS_LANGUAGE + " TEXT," + KEY_HIBERNATION_TIME + " INTEGER," + KEY_REMEMBER_ME_STATUS
            + " INTEGER," + KEY_PLAY_NOTIFICATION + " INTEGER," + KEY_SIGNATURE + " TEXT," + KEY_AUTORESPONSE_MESSAGE + " TEXT," + KEY_AUTORESPONSE_STATUS + " INTEGER" + ")";

    public static final String CREATE_ACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + "(" + KEY_CASHEWNUT_ID + " TEXT," + KEY_CREATATION_DATE
            + " TEXT," + KEY_STATUS + " TEXT," + KEY_START_MSG_ID + " INTEGER ," + KEY_LAST_MSG_ID + " INTEGER" + ")";

    public static final String CREATE_INAPP_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_INAPP_DATA + "(" + KEY_INAPP_MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_INAPP_STHITHI_BILL_ID + " TEXT,"
            + KEY_INAPP_STHITHI_BILL_DATE + " TEXT," + KEY_INAPP_STHITHI_BILL_REQUEST_DETAILS + " TEXT," + KEY_INAPP_GOOGLE_INAPP_BILL_DETAILS
            + " TEXT," + KEY_INAPP_FINAL_BILL_DETAILS + " TEXT," + KEY_INAPP_GOOGLE_STATUS + " INTEGER," + KEY_INAPP_STHITHI_STATUS + " INTEGER" + ")";

    /**
     * Uses literal table and column names rather than constants. msg_from and creation_time match
     * KEY_FROM and KEY_CREATION_TIME only because they are spelled the same, and renaming a
     * constant does not touch this table.
     */
    public static final String CREATE_CONTACT_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS contact_message(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " server_id TEXT, msg_from TEXT, msg_to TEXT, status INTEGER, email_id TEXT, phone_number TEXT, server_name TEXT, creation_time INTEGER)";

    /**
     * Rows inserted without these values get -1 for acceptance_status and 0 for individual_status.
     */
    public static final String CREATE_CONTACT_SUGGESTION_TABLE = "CREATE TABLE IF NOT EXISTS contact_suggestion(request_id TEXT, cashew_id TEXT,"
            + " server_name TEXT, phone_number TEXT, email_id TEXT, acceptance_status INTEGER DEFAULT -1, individual_status INTEGER DEFAULT 0)";

    /**
     * Each statement tolerates an existing table, so this runs on a new or a filled database
     * alike, from onCreate and again through onUpgrade.
     */
    public static void createTables(SQLiteDatabase db) {
        Log.d("== table check ==", " Checking whether exists  the table");
        db.execSQL(CREATE_TORREVEX_PROFILE_DATA_TABLE);
        db.execSQL(CREATE_ACCOUNTS_TABLE);
        db.execSQL(CREATE_TABLE_MESSAGE);
        db.execSQL(CREATE_TABLE_ATTACHMENT);
        db.execSQL(CREATE_TABLE_RECIPIENT);
        db.execSQL(CREATE_SETTINGS_TABLE);
        db.execSQL(CREATE_TABLE_CONTACTS);
        db.execSQL(CREATE_TABLE_GROUPS);
        db.execSQL(CREATE_AUTO_RESP_TABLE);
        db.execSQL(CREATE_INAPP_DATA_TABLE);
        db.execSQL(CREATE_CONTACT_MESSAGE_TABLE);
        db.execSQL(CREATE_CONTACT_SUGGESTION_TABLE);
        // Must follow CREATE_TABLE_MESSAGE. Probing a missing table returns false, and the ALTER
        // TABLE that follows would then throw an SQLException.
        alterMessageTable(db);
    }

    /**
     * Table and column names are literals, not the KEY_ constants. IF NOT EXISTS turns a rerun
     * from onUpgrade into a no-op for indexes already present. Each index needs its table to
     * exist, so this runs after createTables.
     */
    public static void createIndexes(SQLiteDatabase db) {
        Log.d("== table check ==", " Creating Indexes for the table");
        db.execSQL("CREATE INDEX IF NOT EXISTS INDEX_MESSAHE ON message(msg_from)");
        db.execSQL("CREATE INDEX IF NOT EXISTS INDEX_RECEPIENT_MSGID ON recipient(message_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS INDEX_RECEPIENT_CASHEWNUT_ID ON recipient(rec_cashewnut_id)");
    }

    /**
     * Probes all five columns before altering any. Each ALTER appends one nullable column at the
     * end, and rows already in the table read NULL for it. On a groups table built from
     * CREATE_TABLE_GROUPS every probe returns true and no ALTER runs.
     */
    private static void alterGroupTable(SQLiteDatabase db) throws SQLException {
        boolean groupAdminsColumnExists = existsColumnInTable(db, "groups", KEY_GROUP_ADMINS);
        boolean groupFeaturesColumnExists = existsColumnInTable(db, "groups", KEY_GROUP_FEATURES);
        boolean creationTimeColumnExists = existsColumnInTable(db, "groups", KEY_CREATION_TIME);
        boolean lastUpdateColumnExists = existsColumnInTable(db, "groups", KEY_LAST_UPDATE_TIME);
        boolean groupExtrasColumnExists = existsColumnInTable(db, "groups", KEY_GROUP_EXTRAS);

        if (!groupAdminsColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + KEY_GROUP_ADMINS + " TEXT ; ");
        }

        if (!groupFeaturesColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + KEY_GROUP_FEATURES + " TEXT ; ");
        }

        if (!creationTimeColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + KEY_CREATION_TIME + " INTEGER ; ");
        }

        if (!lastUpdateColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + KEY_LAST_UPDATE_TIME + " INTEGER ; ");
        }

        if (!groupExtrasColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + KEY_GROUP_EXTRAS + " TEXT ; ");
        }

    }

    // Adds the columns that older message tables lack
    private static void alterMessageTable(SQLiteDatabase db) throws SQLException {
        boolean clientParamsExists = existsColumnInTable(db, "message", KEY_CLIENT_PARAMS);
        boolean numberOfTriesExists = existsColumnInTable(db, "message", KEY_NO_OF_TRIES);
        // A message table made by CREATE_TABLE_MESSAGE never has these two columns, so on a fresh
        // database both ALTERs run once. On any later pass both probes return true and nothing
        // changes.
        if (!clientParamsExists) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + KEY_CLIENT_PARAMS + " TEXT ; ");
        }

        if (!numberOfTriesExists) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + KEY_NO_OF_TRIES + " INTEGER ; ");

        }
    }

    /**
     * Patches the message table only. All four columns are in CREATE_TABLE_MESSAGE, so ALTERs run
     * only on a message table that lacks them, each adding a nullable column whose existing rows
     * read NULL.
     */
    private static void alterTable(SQLiteDatabase db) throws SQLException {
        boolean versionColumnExists = existsColumnInTable(db, "message", KEY_VERSION);
        boolean thisDeviceColumnExists = existsColumnInTable(db, "message", KEY_MSG_FROM_THIS_DEVICE);
        boolean groupIdColumnExists = existsColumnInTable(db, "message", KEY_GROUP_ID);
        boolean groupNameColumnExists = existsColumnInTable(db, "message", KEY_GROUP_NAME);

        if (!versionColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + KEY_VERSION + " TEXT ; ");
        }

        if (!thisDeviceColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + KEY_MSG_FROM_THIS_DEVICE + " INTEGER ; ");
        }
        if (!groupIdColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + KEY_GROUP_ID + " TEXT ; ");
        }
        if (!groupNameColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + KEY_GROUP_NAME + " TEXT ; ");
        }


    }

    /**
     * A single probe-then-ALTER for the attachment original path. Existing attachment rows read
     * NULL in the new column.
     */
    private static void alterAttachmentTable(SQLiteDatabase db) throws SQLException {
        boolean attachmentColumnExists = existsColumnInTable(db, "attachment", KEY_ATTACHMENT_ORIGINAL_PATH);

        if (!attachmentColumnExists) {
            db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + KEY_ATTACHMENT_ORIGINAL_PATH + " TEXT ; ");
        }

    }

    /**
     * Reads the column list from a query that returns no rows, so the cost does not grow with the
     * table's size. Any failure, such as a missing table, is logged and reported as false, which
     * callers treat as a missing column. inTable is inserted into the SQL text as is, so it must
     * be an existing table name.
     */
    private static boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column names
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            int columnIndex = mCursor.getColumnIndex(columnToCheck);

            // For a message table just built by CREATE_TABLE_MESSAGE, probing client_params gives
            // -1 and so false before alterMessageTable runs, and a non-negative index afterwards.
            return columnIndex != -1;

        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?
            Log.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
            return false;
        } finally {
            // Runs on the normal return and on the exception path alike, so the cursor is closed
            // either way.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    //Drop tables
    public void droptables(SQLiteDatabase db) {

        // Drops the thirteen tables listed below, skipping any that do not exist. SQLite removes
        // each table's indexes along with it. Nothing is recreated, so createTables and
        // createIndexes must run again before the tables are used.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TORREVEX_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECIPIENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTO_RESPONSE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INAPP_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TORREVEX_USER_DATA);
        db.execSQL("DROP TABLE IF EXISTS contact_message");
        db.execSQL("DROP TABLE IF EXISTS contact_suggestion");


    }

    // closing database
    public void closeDB(SQLiteDatabase db) {
        // Does nothing for null or an already closed database. Closing the object returned by
        // getDatabase makes the helper open a new one on the next getWritableDatabase, while other
        // holders of the old object keep a closed database.
        if (db != null && db.isOpen())
            db.close();
    }

}
