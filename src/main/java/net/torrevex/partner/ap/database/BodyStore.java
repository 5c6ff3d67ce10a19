package net.torrevex.partner.ap.database;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.MessageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Store class for message bodies: one file per message, body/&lt;local header id&gt; in the app's files.
 */
public class BodyStore {

    public BodyStore() {
    }

    /** Stores the message's body text under headerId; encrypted is not used by any reader. */
    public void saveBody(MessageModel messageModel, int headerId, boolean encrypted) {
        BodyModel body = messageModel.getBodyModel();
        if (body == null || body.getBody() == null) {
            return;
        }
        File file = file(headerId);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body.getBody().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The body text, or null when there is none. */
    public String getBody(int headerId) {
        File file = file(headerId);
        try {
            return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void deleteBody(int headerId) {
        file(headerId).delete();
    }

    private File file(int headerId) {
        return new File(new File(CashewnutApplication.app.getFilesDir(), "body"), String.valueOf(headerId));
    }
}
