/*
 * Maps contacts rows through a lazily created singleton. values() builds each write and stamps the
 * last update date with the current time; post() rebuilds a model from the same arguments for the
 * notification, so listeners see what was asked to be written. column() backs the three
 * single-column lists.
 */
package net.torrevex.partner.ap.database.mappers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.torrevex.partner.ap.model.ContactsModel;
import net.torrevex.partner.ap.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import static net.torrevex.partner.ap.database.helper.DatabaseHandler.*;

/**
 * contacts: the messenger contacts. Each single insert and update posts NotificationCenter.addContact with
 * the stored contact; the bulk update posts nothing, as the pull that calls it rebuilds the list itself.
 */
public class DBContactsMapper {

    private static DBContactsMapper instance;

    private DBContactsMapper() {
    }

    public static synchronized DBContactsMapper getInstance() {
        if (instance == null) {
            instance = new DBContactsMapper();
        }
        return instance;
    }

    /** The contact; with no row, a model holding only the id. */
    public ContactsModel getContact(String cashewnutId) {
        // Preset so an unknown id still returns a model carrying that id, with name, phone and
        // e-mail unset.
        ContactsModel m = new ContactsModel();
        m.setCashewnutId(cashewnutId);
        // If several rows share the id, the one with the highest contact id is used.
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_FIRSTNAME + ", " + KEY_PHONE + ", " + KEY_EMAIL + " FROM "
                + TABLE_CONTACTS + " WHERE " + KEY_CASHEWNUT_ID + "=? ORDER BY " + KEY_CONTACT_ID + " DESC LIMIT 1", new String[]{cashewnutId});
        try {
            if (c.moveToFirst()) {
                m.setFirstName(c.getString(0));
                m.setPhone(c.getString(1));
                m.setEmailId(c.getString(2));
            }
        } finally {
            c.close();
        }
        return m;
    }

    public long insert(String cashewnutId, String firstName, String phone, String email) {
        long id = getDatabase().insert(TABLE_CONTACTS, null, values(cashewnutId, firstName, phone, email));
        // Posted after the insert whatever its result, even when it returned -1.
        post(cashewnutId, firstName, phone, email);
        return id;
    }

    public int update(String cashewnutId, String firstName, String phone, String email) {
        int n = getDatabase().update(TABLE_CONTACTS, values(cashewnutId, firstName, phone, email),
                KEY_CASHEWNUT_ID + "=?", new String[]{cashewnutId});
        // Posted even when no row matched and n is 0.
        post(cashewnutId, firstName, phone, email);
        return n;
    }

    /** Updates each contact, or inserts it when absent, in one transaction; posts nothing. */
    public void bulkUpdateOfContacts(ArrayList<ContactsModel> contacts) {
        SQLiteDatabase db = getDatabase();
        // One transaction keeps the batch together: an exception skips setTransactionSuccessful,
        // so endTransaction rolls back every change made so far.
        db.beginTransaction();
        try {
            for (ContactsModel m : contacts) {
                ContentValues v = values(m.getCashewnutId(), m.getFirstName(), m.getPhone(), m.getEmailId());
                // Update first; 0 rows changed means the id is new, so it is inserted. E.g. with A
                // stored and B not, A is rewritten and B added.
                if (db.update(TABLE_CONTACTS, v, KEY_CASHEWNUT_ID + "=?", new String[]{m.getCashewnutId()}) == 0) {
                    db.insert(TABLE_CONTACTS, null, v);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<String> getCashewIdList() {
        return column(KEY_CASHEWNUT_ID);
    }

    /** Contacts with a first name, ordered by it. */
    public ArrayList<ContactsModel> getContactNameAndIDList() {
        ArrayList<ContactsModel> result = new ArrayList<ContactsModel>();
        // IFNULL and TRIM drop rows whose name is NULL, empty or only spaces; NOCASE makes "anna"
        // sort before "Bob".
        Cursor c = getDatabase().rawQuery("SELECT " + KEY_CASHEWNUT_ID + ", " + KEY_FIRSTNAME + ", " + KEY_PHONE + ", " + KEY_EMAIL
                + " FROM " + TABLE_CONTACTS + " WHERE TRIM(IFNULL(" + KEY_FIRSTNAME + ",'')) != '' ORDER BY " + KEY_FIRSTNAME
                + " COLLATE NOCASE", null);
        try {
            while (c.moveToNext()) {
                ContactsModel m = new ContactsModel();
                m.setCashewnutId(c.getString(0));
                m.setFirstName(c.getString(1));
                m.setPhone(c.getString(2));
                m.setEmailId(c.getString(3));
                result.add(m);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public List<String> getPhoneList() {
        return column(KEY_PHONE);
    }

    public List<String> getEmailList() {
        return column(KEY_EMAIL);
    }

    public void deleteAll() {
        getDatabase().delete(TABLE_CONTACTS, null, null);
    }

    private ArrayList<String> column(String name) {
        ArrayList<String> result = new ArrayList<String>();
        // The column name is concatenated into the SQL, so only the key constants are passed here.
        // NULL values are skipped; duplicates are kept.
        Cursor c = getDatabase().rawQuery("SELECT " + name + " FROM " + TABLE_CONTACTS + " WHERE " + name + " IS NOT NULL", null);
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private ContentValues values(String cashewnutId, String firstName, String phone, String email) {
        ContentValues v = new ContentValues();
        v.put(KEY_CASHEWNUT_ID, cashewnutId);
        v.put(KEY_FIRSTNAME, firstName);
        v.put(KEY_PHONE, phone);
        v.put(KEY_EMAIL, email);
        v.put(KEY_LAST_UPDATE_DATE, System.currentTimeMillis());
        return v;
    }

    private void post(String cashewnutId, String firstName, String phone, String email) {
        ContactsModel m = new ContactsModel();
        m.setCashewnutId(cashewnutId);
        m.setFirstName(firstName);
        m.setPhone(phone);
        m.setEmailId(email);
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.addContact, m);
    }
}
