/*
 * Static helpers for images and media files. getBitmap draws a gray initials tile through
 * TextDrawable and convertToBitmap, and rotateBitmap applies an EXIF orientation with a Matrix.
 * getPath maps a file or content URI to a filesystem path through the MediaStore DATA column, and
 * addMediaToGallery asks the media scanner to index a file. getPath, generateProfilePicturePath
 * and addMediaToGallery log their exceptions and return null or do nothing.
 */
package net.torrevex.partner.ap.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.amulyakhare.textdrawable.TextDrawable;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;

import java.io.File;

/**
 * Bitmap and media-file helpers of the profile, gallery and suggestion screens.
 */
public class Utilities {

    /**
     * Letter tile with the initials of up to two words of the name (the profile screen's rule).
     */
    public static Bitmap getBitmap(String name) {
        // A null name leaves the initials empty, which gives a plain gray tile.
        String initials = "";
        if (name != null) {
            int count = 0;
            // The listed punctuation is removed before splitting on whitespace; for example,
            // "Anne-Marie de Vries" yields "AnneMarie", "de" and "Vries", giving "AD". A leading
            // space gives an empty first word, which is skipped.
            for (String word : name.replaceAll("[-+.^:,]", "").split("\\s+")) {
                if (!word.equals("") && count < 2) {
                    // toUpperCase uses the default locale.
                    initials += word.substring(0, 1).toUpperCase();
                    count++;
                }
            }
        }
        // The tile is 100×100 pixels whatever the screen density.
        return convertToBitmap(TextDrawable.builder().buildRect(initials, Color.GRAY), 100, 100);
    }

    /**
     * The file the profile screen reads the own picture from.
     */
    public static File generateProfilePicturePath(String cashewid) {
        try {
            // This is the same path that ContactPhotoHandler.setGroupProfilePicture reads, and
            // building it creates the folders.
            return new File(Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS) + cashewid + ".jpg");
        } catch (Exception e) {
            TorrevexLog.i(e.getMessage());
            return null;
        }
    }

    /**
     * @return the file path behind a file or media content uri, or null
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file URI gives its path directly, without a query.
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // The DATA column is queried; a provider without it gives null here or throws, and
                // both end in null.
                cursor = CashewnutApplication.app.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is used.
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                TorrevexLog.i(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public static void addMediaToGallery(String path) {
        try {
            // The scan is asynchronous and reports nothing back.
            MediaScannerConnection.scanFile(CashewnutApplication.app, new String[]{path}, null, null);
        } catch (Exception e) {
            TorrevexLog.i(e.getMessage());
        }
    }

    /**
     * Applies an EXIF orientation (ExifInterface.TAG_ORIENTATION value) to the bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // A null bitmap gives null.
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // A horizontal flip is a mirror on x only.
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is a 180° rotation followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is 90° then a mirror; transverse below is -90° then a mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // Normal, undefined and unknown values return the same bitmap, not a copy.
                return bitmap;
        }
        // The result is filtered, and the dimensions swap for the 90° cases; for example, 400×300
        // with ROTATE_90 gives 300×400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap convertToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
