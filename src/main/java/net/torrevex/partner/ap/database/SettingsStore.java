package net.torrevex.partner.ap.database;

import android.database.Cursor;

import net.torrevex.partner.ap.database.mappers.DBSettingsMapper;
import net.torrevex.partner.ap.model.SettingsModel;

/**
 * Store class for store Torrevex settings related data
 */

public class SettingsStore {


	public SettingsStore() {

	}

	/**
	 * Return the SettingsModel after filling it with the data from the DB
	 * 
	 * @return SettingsModel or null
	 */
	public SettingsModel getSettingsData() {
		// Declared outside the try so the finally block can close it.
		Cursor wCursor = null;
		try {

			// Getting the DB handle
			DBSettingsMapper wDBSettingsHandler = DBSettingsMapper.getInstance();

			// Getting the settings handle
			wCursor = wDBSettingsHandler.getMainSettingData();

			// If it contains data
			if (wCursor != null && wCursor.getCount() > 0) {

				// Moving to the first row
				wCursor.moveToFirst();
				SettingsModel wSettingsModel = new SettingsModel();

				// Indexes 0 to 11 must follow the column order returned by getMainSettingData.
				// Changing that order maps values into the wrong setters.
				wSettingsModel.setPriority(wCursor.getInt(0));

				wSettingsModel.setRestricted(wCursor.getInt(1));

				wSettingsModel.setExpiryMinuts(wCursor.getInt(2));

				wSettingsModel.setExpiryStatus(wCursor.getInt(3));

				wSettingsModel.setAcknowledge(wCursor.getInt(4));

				wSettingsModel.setLanguage(wCursor.getString(5));

				wSettingsModel.setHibernationTime(wCursor.getInt(6));

				wSettingsModel.setRememberStatus(wCursor.getInt(7));

				wSettingsModel.setPlaySound(wCursor.getInt(8));
				
				wSettingsModel.setSignature(wCursor.getString(9));

				wSettingsModel.setAutoResponseMessage(wCursor.getString(10));

				wSettingsModel.setAutoResponseStatus(wCursor.getInt(11));

				return wSettingsModel;

			} else
				return null;
		} catch (Exception aException) {
			// Any exception makes the method return null, the same as when no row exists.
			aException.printStackTrace();
		} finally {
			// Close the cursor if it is created
			if (wCursor != null) {
				// Runs on every path, including the return from inside the try.
				wCursor.close();
			}
		}
		return null;
	}

	/**
	 * Save settings data in the DB; inserts when no settings row exists yet
	 * or the lookup fails, updates otherwise
	 * 
	 * @param aSettingsModel
	 */
	public void saveSettingsData(SettingsModel aSettingsModel) {

		DBSettingsMapper wDBSettingsHandler = DBSettingsMapper.getInstance();

		// Starts as true, so an exception during the lookup leads to an insert.
		boolean wAddRequired = true;

		try {

			Cursor wCursor = null;

			wCursor = wDBSettingsHandler.getMainSettingData();

			if (wCursor == null) {
				wAddRequired = true;
			} else if (wCursor.getCount() < 1) {
				wCursor.close();
				wAddRequired = true;
			} else {
				wCursor.close();
				wAddRequired = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null cursor, an empty cursor or a failed lookup all lead to insert. Only an existing
		// row leads to update.
		if (wAddRequired) {
			wDBSettingsHandler.insert(aSettingsModel);
		} else {
			wDBSettingsHandler.update(aSettingsModel);
		}
		return;
	}

}
