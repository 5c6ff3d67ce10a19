package net.torrevex.partner.ap.util;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutApplication;

import java.io.File;

/**
 * Folders of the app's files (created on demand) and small string helpers.
 */
public class Helper {

    /**
     * @return the folder's path under the app's files, ending in the separator
     */
    public static String getCashewnutFolderPath(String folder) {
        File base = CashewnutApplication.app.getExternalFilesDir(null);
        if (base == null) {
            base = CashewnutApplication.app.getFilesDir();
        }
        return makeFolder(new File(new File(base, AppConfiguration.FOLDER_NAME), folder));
    }

    /**
     * Restricted attachments are decrypted into the app's private storage, the others into "Media".
     */
    public static String getAttachmentDecryptFolderPath(boolean restricted) {
        if (restricted) {
            return makeFolder(new File(new File(CashewnutApplication.app.getFilesDir(), AppConfiguration.FOLDER_NAME), "Restricted"));
        }
        return getCashewnutFolderPath("Media");
    }

    public static String replace(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    private static String makeFolder(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
