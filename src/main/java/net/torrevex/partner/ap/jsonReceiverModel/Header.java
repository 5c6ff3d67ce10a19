/*
 * Turns the JSON text of a pushed message into the app's models. getHeaderUpdatedFlagsData builds
 * the MessageModel with server id, sender, delete status, recipients and box type.
 * getHeaderDataAmqp starts from that model and adds the other header fields plus attachments,
 * writing each attachment's data to a new file. getBodyDataAmqp attaches the body separately. Each
 * method parses the text again, and errors are printed and swallowed, so callers get a partly
 * filled model rather than an exception.
 */
package net.torrevex.partner.ap.jsonReceiverModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import net.torrevex.partner.ap.model.AttachmentModel;
import net.torrevex.partner.ap.model.BodyModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.model.MessageModel;
import net.torrevex.partner.ap.model.RecipientModel;
import net.torrevex.partner.ap.util.Helper;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a "cashew_header" push: the header object, the top-level recipients, body and attachments, and the
 * server's sync time.
 */
public class Header {
    /**
     * The top-level key holding the body text; ATT_DATA is the key of the data inside each
     * attachment object.
     */
    public static String BODY_DATA = "body_data";
    public static String ATT_DATA = "att_data";

    /**
     * The push's "last_sync_time" ("yyyy-MM-dd HH:mm:ss"), or "".
     */
    public static String getLastMessageSyncTime(String response) {
        // A missing key and unparseable text both give "", so callers cannot tell them apart.
        try {
            return new JSONObject(response).optString("last_sync_time", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Builds a full message: flags and recipients come from getHeaderUpdatedFlagsData, and fields
     * missing from the JSON get the opt defaults of 0, 0L or "".
     */
    public MessageModel getHeaderDataAmqp(String response, String ownId) {
        MessageModel messageModel = getHeaderUpdatedFlagsData(response, ownId);
        // The same HeaderModel instance is already attached to messageModel, so the setters below
        // update the returned model.
        HeaderModel headerModel = messageModel.getHeaderModel();
        try {
            JSONObject json = new JSONObject(response);
            // getJSONObject throws when "header" is missing, which skips everything below and
            // leaves only what the flags parse filled.
            JSONObject header = json.getJSONObject("header");
            headerModel.setMessageSubject(header.optString("msg_subject"));
            headerModel.setMessageType(header.optInt("msg_type"));
            headerModel.setPriority(header.optInt("priority"));
            headerModel.setRestricted(header.optInt("restricted"));
            headerModel.setAck(header.optInt("ack"));
            headerModel.setExpiryMinuts(header.optInt("expiry_minuts"));
            headerModel.setExpiryTime(header.optLong("expiry_time"));
            // Defaults to -1, while the other times default to 0, so an absent schedule is
            // distinct from time 0.
            headerModel.setScheduleTime(header.optLong("schedule_time", -1));
            headerModel.setCreationTime(header.optLong("creation_time"));
            headerModel.setLastUpdateTime(header.optLong("last_update_time"));
            headerModel.setNumberOfBodyparts(header.optInt("number_of_bodyParts"));
            headerModel.setMessageVersion(header.optString("message_version"));
            headerModel.setGroupId(header.optString("group_id"));
            headerModel.setGroupName(header.optString("group_name"));
            JSONObject clientParams = header.optJSONObject("client_params");
            // Stores the object's JSON text, or "" when the key is absent or not an object.
            headerModel.setClientParams(clientParams == null ? "" : clientParams.toString());
            headerModel.setToken(header.optString("token"));
            // a pushed message is complete
            headerModel.setSendParts(headerModel.getNumberOfBodyparts());
            Vector<AttachmentModel> attachments = new Vector<AttachmentModel>();
            JSONArray jAttachments = json.optJSONArray("attachments");
            // The null test in the loop condition treats a missing "attachments" array as zero
            // attachments.
            for (int i = 0; jAttachments != null && i < jAttachments.length(); i++) {
                JSONObject jAttachment = jAttachments.getJSONObject(i);
                AttachmentModel attachmentModel = new AttachmentModel();
                attachmentModel.setAttachmentName(jAttachment.optString("attchment_name"));
                attachmentModel.setAttachmentType(jAttachment.optString("attachment_type"));
                attachmentModel.setAttachmentSize(jAttachment.optLong("attchment_size"));
                attachmentModel.setAttachmentPadding(jAttachment.optInt("attchment_padding"));
                // the data goes to a file in the attachment folder, as received attachments always did
                File folder = new File(Helper.getCashewnutFolderPath("attachment"));
                // Creates the folder on first use; when it already exists, mkdirs changes nothing.
                folder.mkdirs();
                // createTempFile picks a new unique name each time, so several attachments cannot
                // overwrite each other.
                File data = File.createTempFile("att", ".txt", folder);
                // A missing data key is written as an empty file, since optString returns "".
                FileUtils.writeStringToFile(data, jAttachment.optString(ATT_DATA), StandardCharsets.UTF_8);
                attachmentModel.setAttachmentPath(data.getPath());
                attachments.add(attachmentModel);
            }
            messageModel.setAttachments(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageModel;
    }

    /**
     * The body, also attached to messageModel; null when the push has none.
     */
    public BodyModel getBodyDataAmqp(String response, MessageModel messageModel, String serverId) {
        try {
            JSONObject json = new JSONObject(response);
            // The has() check lets an absent body return null, distinct from an empty body string.
            if (!json.has(BODY_DATA)) {
                return null;
            }
            BodyModel bodyModel = new BodyModel();
            bodyModel.setBody(json.getString(BODY_DATA));
            // Attached to the model as well as returned, so callers may use either one.
            messageModel.setBodyModel(bodyModel);
            return bodyModel;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Server id, sender, delete status and the recipients' flags; the box is SENTBOX when ownId sent it.
     */
    public MessageModel getHeaderUpdatedFlagsData(String response, String ownId) {
        MessageModel messageModel = new MessageModel();
        HeaderModel headerModel = new HeaderModel();
        // Preset to "" so the box-type comparison below still works when parsing fails before
        // msg_from is read.
        headerModel.setMessageFrom("");
        Vector<RecipientModel> recipients = new Vector<RecipientModel>();
        messageModel.setHeaderModel(headerModel);
        // Attached before it is filled, so recipients parsed before an error still reach the
        // model.
        messageModel.setReceipient(recipients);
        try {
            JSONObject json = new JSONObject(response);
            JSONObject header = json.getJSONObject("header");
            // "id" is read as a string and parsed to int; a non-numeric id throws and skips the
            // sender, the delete status and the recipients.
            headerModel.setServerMessageId(Integer.parseInt(header.getString("id")));
            headerModel.setMessageFrom(header.optString("msg_from"));
            headerModel.setDeleteStatus(header.optInt("delete_status"));
            JSONArray jRecipients = json.optJSONArray("recipients");
            for (int i = 0; jRecipients != null && i < jRecipients.length(); i++) {
                JSONObject jRecipient = jRecipients.getJSONObject(i);
                RecipientModel recipientModel = new RecipientModel();
                recipientModel.setRecepientCashewnutId(jRecipient.optString("rec_cashewnut_id"));
                recipientModel.setReceipientReadStatus(jRecipient.optInt("rec_read_status"));
                recipientModel.setReceipientAck(jRecipient.optInt("rec_ack_status"));
                recipientModel.setReceipientDeleteStatus(jRecipient.optInt("rec_delete_status"));
                recipients.add(recipientModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exact comparison: with ownId "abc", a msg_from of "abc" gives SENTBOX and "ABC" gives
        // INBOX.
        messageModel.setBoxType(headerModel.getMessageFrom().equals(ownId)
                ? MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX : MessageModel.MESSAGE_FOLDER_TYPE_INBOX);
        return messageModel;
    }
}
