/*
 * Shows contact suggestions as rows with a name, an image built from that name, and an invite
 * button, and sends friend requests when the button is tapped. getView binds each record and shows
 * either the button or a "requested" label, depending on the record's acceptance status. A tap
 * marks both the record and its stored suggestion as requested (status 0). It then looks up the
 * contact's phone and email entries, builds a message for each entry whose id differs from the
 * current account's id, stores the message and hands it to the sender. The account id is cached in
 * a static field that all adapter instances share.
 */
package net.torrevex.partner.ap.contacts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.contacts.ContactsRecord;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.contacts.database.mapper.ContactSuggestionsMapper;
import net.torrevex.partner.ap.contacts.database.mapper.EmailIdMapper;
import net.torrevex.partner.ap.contacts.database.mapper.PhoneNumberMapper;
import net.torrevex.partner.ap.contacts.model.ContactMessageModel;
import net.torrevex.partner.ap.contacts.model.ContactSuggestionsModel;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.util.Utilities;

public class SuggestionsAdapter extends ArrayAdapter<ContactsRecord> {
	/**
	 * Filled from the stored account by the first constructor that finds it null or blank; once
	 * non-empty, later adapters reuse it without reading the account again.
	 */
	private static String cashewnutId = "";
	private ArrayList<ContactsRecord> list = null;
	private Context context;
	public SuggestionsFragment suggestionsFragment = new SuggestionsFragment();
	private LayoutInflater inflater;

	public SuggestionsAdapter(Context context, int resource, ArrayList<ContactsRecord> objects) {
		super(context, resource, objects);
		this.context = context;
		this.list = objects;
		inflater = LayoutInflater.from(context);
		if (cashewnutId == null || cashewnutId.trim().equals("")) {
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		}
	}

	/**
	 * Name and image views are found once when the row is inflated; the button and label are
	 * looked up again on every bind.
	 */
	public static class ViewHolder {
		public TextView contactName;
		public Button inviteButton;
		public TextView requestedSent;
		ImageView contactImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		ContactsRecord record = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.suggestion_item, null);
			holder.contactName = (TextView) convertView.findViewById(R.id.contact_names);
			holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// These lookups run for recycled rows too, so the holder always points at this row's
		// button and label.
		holder.inviteButton = (Button) convertView.findViewById(R.id.inviteButton);
		holder.requestedSent = (TextView) convertView.findViewById(R.id.requestedSent);
		holder.inviteButton.setTag(position);
		holder.inviteButton.setClickable(true);
		if (record != null) {
			holder.contactName.setText(record.getCashewName());
			Bitmap bitmap = Utilities.getBitmap(record.getCashewName());
			holder.contactImage.setImageBitmap(bitmap);
			// -1 means no request yet, so the button shows; 0 means a request was sent, so the
			// label shows. Any other value leaves the button and label as the recycled view last
			// had them.
			int acceptenceStatus = record.getAcceptanceStatus();
			try {
				if (acceptenceStatus == -1) {
					holder.inviteButton.setText(context.getString(R.string.add_friend));
					holder.inviteButton.setVisibility(View.VISIBLE);
					holder.inviteButton.setEnabled(true);
					holder.requestedSent.setVisibility(View.GONE);
				} else if (acceptenceStatus == 0) {
					holder.inviteButton.setEnabled(false);
					holder.inviteButton.setVisibility(View.GONE);
					holder.requestedSent.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final TextView requestedSent = holder.requestedSent;
		final Button inviteButton = holder.inviteButton;
		// The listener is replaced on every bind, so a recycled row acts on the record it
		// currently shows.
		holder.inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a connection only a toast appears; neither the record nor the database
				// changes.
				if (CashewnutApplication.isNetworkConnected()) {
					inviteButton.setEnabled(false);
					inviteButton.setVisibility(View.GONE);
					requestedSent.setVisibility(View.VISIBLE);
					String contactId = record.getContactId();
					// Setting status 0 on the in-memory record keeps the label showing if the row
					// is bound again; the mapper update stores the same status.
					record.setAcceptanceStatus(0);
					ContactSuggestionsModel sugestModel = new ContactSuggestionsModel();
					sugestModel.setAcceptanceStatus(0);
					sugestModel.setContactId(contactId);
					ContactSuggestionsMapper.getInstance().update(sugestModel, contactId);
					// Both lookups run, so a contact with two phone entries and one email entry
					// can produce up to three requests.
					cashewIdFromPhone(contactId);
					cashewIdFromEmail(contactId);

				} else {
					CashewnutApplication.showShortToast(CashewnutApplication.app.getApplicationContext(),
							context.getString(R.string.no_interner_connection));
				}
			}
		});
		return convertView;
	}

	/**
	 * Returns null in every case; its effect is the requests sent through sendRequest.
	 */
	private ContactMessageModel cashewIdFromPhone(String id) {

		try {
			Vector<ContactSuggestionsModel> modelList = PhoneNumberMapper.getInstance().getContactFromPhoneId(id);
			if (modelList != null && modelList.size() > 0) {
				for (int count = 0; count < modelList.size(); count++) {
					ContactSuggestionsModel model = modelList.get(count);
					String cashewId = model.getCashewId();
					String phonenumber = model.getPhoneNumber();
					String serverName = model.getServerName();
					// Skips entries whose id is the current account's id, so no request is
					// addressed to the user's own id.
					if (!cashewId.equals(cashewnutId)) {
						// The last argument is true here and false in the email path, which is the
						// only difference between the two calls.
						ContactMessageModel messageModel = SenderHandler.getInstance().constructMessage(cashewnutId,
								cashewId, phonenumber, serverName, true);
						if (messageModel != null) {
							System.out.println("msg count=" + count);
							sendRequest(messageModel);
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, so entries after the failing one get no request.
			e.printStackTrace();
		}
		return null;
	}

	private ContactMessageModel cashewIdFromEmail(String contactId) {

		try {
			ContactMessageModel messageModel = new ContactMessageModel();
			Vector<ContactSuggestionsModel> modelList = EmailIdMapper.getInstance().getContactFromPhoneID(contactId);
			if (modelList != null && modelList.size() > 0) {
				for (int count = 0; count < modelList.size(); count++) {
					ContactSuggestionsModel model = modelList.get(count);
					String cashewId = model.getCashewId();
					String emailId = model.getEmailId();
					String serverName = model.getServerName();
					if (!cashewId.equals(cashewnutId)) {
						messageModel = SenderHandler.getInstance().constructMessage(cashewnutId, cashewId, emailId,
								serverName, false);
						if (messageModel != null) {
							System.out.println("msg count=" + count);
							sendRequest(messageModel);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks connectivity again; without a connection the message is neither stored nor sent.
	 */
	public void sendRequest(ContactMessageModel messageModel) {
		if (CashewnutApplication.isNetworkConnected()) {
			try {
				int id = (int) ContactMessageMapper.getInstance().insert(messageModel);
				// A negative id from the insert means nothing was stored, and then nothing is
				// sent; otherwise the sender receives the stored row id with the message.
				if (id > -1) {
					SenderHandler.getInstance().sendContact(messageModel, id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
