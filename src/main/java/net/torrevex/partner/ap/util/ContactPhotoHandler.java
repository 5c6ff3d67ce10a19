/*
 * Builds circular bitmaps for contacts and groups. getContactProfilePicture looks a phone number
 * up in the device contacts, decodes that contact's photo, and falls back to the initials tile
 * from Utilities.getBitmap. getRoundedShape crops either result to a circle.
 * setGroupProfilePicture reads the JPEG stored under an id and puts its round copy into the
 * application's memory cache.
 */
package net.torrevex.partner.ap.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;

import java.io.File;
import java.io.InputStream;

/**
 * Round contact pictures: the device contact's photo for a phone number, else the initials tile.
 */
public class ContactPhotoHandler {

    /**
     * Never throws: without a phone number, a matching contact or the contacts permission the
     * initials tile is returned.
     */
    public Bitmap getContactProfilePicture(Context context, String phone, String firstName) {
        Bitmap photo = null;
        // A null or blank number skips the lookup and goes straight to the tile.
        if (phone != null && !phone.trim().equals("")) {
            Cursor cursor = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                // The number is URI-encoded so characters such as '+' and spaces survive as one
                // path segment.
                Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
                cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
                // Only the first matching contact is used.
                if (cursor != null && cursor.moveToFirst()) {
                    Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                    // Gives null for a contact without a photo; decodeStream may also give null
                    // for unreadable data, and either way the tile is used.
                    InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
                    if (in != null) {
                        photo = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                }
            } catch (Exception e) {
                // Includes the failure raised without contacts permission; it is logged and the
                // tile is used instead.
                TorrevexLog.i(e.getMessage());
            } finally {
                if (cursor != null) {
                    // The cursor is closed on every path, including exceptions.
                    cursor.close();
                }
            }
        }
        if (photo == null) {
            photo = Utilities.getBitmap(firstName);
        }
        return getRoundedShape(photo);
    }

    public Bitmap getRoundedShape(Bitmap bitmap) {
        // The crop is a square of the shorter side, taken from the top-left corner because the
        // shader draws the bitmap unscaled at the origin; for example, 120×80 gives an 80×80
        // circle from the left 80 columns.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The pixels outside the circle stay transparent, since a new ARGB_8888 bitmap starts
        // fully transparent.
        new Canvas(rounded).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return rounded;
    }

    /**
     * Caches the round copy of the picture stored for this id.
     */
    public void setGroupProfilePicture(String cashewid) {
        File file = new File(Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS) + cashewid + ".jpg");
        // decodeFile gives null for a missing or unreadable file, and then nothing is cached.
        Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (picture != null) {
            CashewnutApplication.addBitmapToMemoryCacheFiles(cashewid, getRoundedShape(picture));
        }
    }
}
