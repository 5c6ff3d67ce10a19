/*
 * Settings screen that loads stored message, notification and session preferences into switches,
 * spinners and a four-band priority bar, and writes them back through SettingsStore when the user
 * leaves by the back key or the home arrow. addComponents binds the views and listeners,
 * setSettingsData fills them from getDataFromDB on create and again on every resume, and
 * saveSettings turns the controls back into a SettingsModel, saves it and restarts the idle timer.
 * Background AsyncTasks fetch the device list, change the account password, refresh subscription
 * details and start an in-app purchase, each updating views in onPostExecute. Network and payment
 * notifications are observed between onCreate and onDestroy, and the payment notification, also
 * posted by the purchase paths here, reloads subscription data from the server.
 */
package net.torrevex.partner.ap.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.list.ControlMessageOptions;
import net.torrevex.partner.ap.activities.list.Info;
import net.torrevex.partner.ap.contacts.database.mapper.ContactMessageMapper;
import net.torrevex.partner.ap.database.BodyStore;
import net.torrevex.partner.ap.database.InAppBillingStore;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.SettingsStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.database.mappers.DBAttachmentMapper;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.database.mappers.DBRecipientMapper;
import net.torrevex.partner.ap.database.preferences.Preferences;
import net.torrevex.partner.ap.inappbilling.GoogleInAppBillingOnConsume;
import net.torrevex.partner.ap.inappbilling.InAppBillingActivity;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.InAppBillingModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.model.SettingsModel;
import net.torrevex.partner.ap.receiver.ReceiverHandler;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.TorrevexHttpConnection;
import net.torrevex.partner.ap.sthithi.connection.SthithiInAppBillingHandler;
import net.torrevex.partner.ap.sthithi.connection.SubscriptionHandler;
import net.torrevex.partner.ap.ui.view.CustomSeekBar;
import net.torrevex.partner.ap.ui.view.ProgressItem;
import net.torrevex.partner.ap.util.Helper;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives every view click, every switch toggle and both notification kinds, and
 * dispatches on the view id or notification id.
 */
public class MainSettingsActivity extends CashewnutActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, NotificationCenter.NotificationCenterDelegate {
	/**
	 * Request code passed when InAppBillingActivity is started from the menu and from
	 * InAppPurchaseTask.
	 */
	private static final int ACTIVE_SUBSCRIPTION = 1;
	private static String TAG = "MainSettingsActivity";
	private final boolean isViewTimeStamp = true;
	private AccountsModel accountModel;
	TextView advanced;

	EditText auto_response_message;
	SwitchCompat auto_response_checkbox;
	TextView cashewId;
	TextView change_password;
	RelativeLayout changepass_layout;

	TextView deviceidsLabel;
	Spinner hibernate_spinner;
	TextView invite;
	RelativeLayout invite_layout;
	Spinner language_spinner;
	TextView lbl_autoresponse;
	TextView lbl_remember;
	RelativeLayout reports_layout;
	RelativeLayout reload_data_layout;
	RelativeLayout refresh_layout;
	TextView messagesettings, lbl_priority, lbl_Expiry, lbl_Restructed, lbl_Acknowledgement, notificationsettings, lbl_play_notification, lbl_vibrate_notification;
	EditText expiry_minuts;
	SwitchCompat play_sound_checkbox;
	/**
	 * deviceListString holds the raw JSON device array and isServerCalled turns true after a
	 * status-0 device reply. onClick opens the device list only when both are set.
	 */
	String deviceListString = null;
	boolean isServerCalled = false;
	private SwitchCompat login_screen_Checkbox;
	SwitchCompat ack_Checkbox, rectraction_Checkbox, expiry_checkbox;
	TextView subscription_details, subscription_type_lbl, subscription_status_label, subscription_id_label;
	RelativeLayout diagnoseLayout, completeLogoutLayout, subscriptionTypeLayout, otherDevicesLayout;
	TextView diagnose, completeLogout;
	TextView subcriptionType, subcriptionStatus, subcriptionId, subcriptionStartDate, subcriptionEndDate;
	RelativeLayout subcriptionStartDateLayout, subcriptionEndDateLayout;
	/**
	 * Progress is read in quarters with cut points 25, 50 and 75: up to 25 is low (3), up to 50
	 * medium (2), up to 75 high (1), above that highest (0). setSettingsData, saveSettings and the
	 * bar listener all use the same cut points.
	 */
	CustomSeekBar priority_spinner;
	private ArrayList<ProgressItem> progressItemList;
	private ProgressItem mProgressItem;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;
	TextView seek_thumb;
	/**
	 * Band widths for the priority bar. Each is 250 of 1000, so initDataToSeekbar turns each into
	 * (250/1000)*100 = 25 percent, which lines the colours up with the 25/50/75 cut points.
	 */
	private float totalSpan = 1000;
	private float redSpan = 250;
	private float yellowSpan = 250;
	private float greenSpan = 250;
	private float greySpan = 250;
	RelativeLayout advancedLayout;
	TextView reload_data, refresh;
	/**
	 * Last device array returned by DeviceDataTask; its length minus one is what the count label
	 * shows.
	 */
	JSONArray devicesList = null;
	TextView reports, additional_settings;
	/**
	 * Profile data read by onCreateOptionsMenu to decide whether the purchase item is shown;
	 * setSubscriptionData reloads it from ProfileStore.
	 */
	TorrevexDataModel dataModel = null;
	SwitchCompat vibrate_checkbox;
	boolean shake = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views and listeners must exist before setSettingsData writes into them.
		addComponents();
		setSettingsData();
		// A paymentUpdate starts UpdateFormDataTask in didReceivedNotification; onDestroy removes
		// both registrations.
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.networkUpdate);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.paymentUpdate);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Mirrors the two registrations made in onCreate.
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.networkUpdate);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.paymentUpdate);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume as well as in onCreate, so a fresh launch loads the settings twice.
		setSettingsData();
		// Records this activity in the inherited current-activity field.
		currentActivity = this;
	}

	private void addComponents() {
		setContentView(R.layout.newsettings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		cashewId = (TextView) findViewById(R.id.cashewid);
		// Account and profile data are read once here. dataModel is later replaced by
		// setSubscriptionData.
		accountModel = DBAccountsMapper.getInstance().getAccount();
		cashewId.setText(accountModel.cashewnutId);
		dataModel = ProfileStore.getInstance().getTorrevexData();
		subscription_details = (TextView) findViewById(R.id.subscription_details);
		subscription_type_lbl = (TextView) findViewById(R.id.subscription_type_lbl);
		subscription_status_label = (TextView) findViewById(R.id.subscription_status_label);
		subscription_id_label = (TextView) findViewById(R.id.subscription_id_label);
		diagnoseLayout = (RelativeLayout) findViewById(R.id.diagonselayout);
		diagnose = (TextView) findViewById(R.id.diagonse);
		completeLogoutLayout = (RelativeLayout) findViewById(R.id.complete_logout_layout);
		completeLogout = (TextView) findViewById(R.id.complete_logout);
		subcriptionType = (TextView) findViewById(R.id.subscript_type);
		subcriptionStatus = (TextView) findViewById(R.id.subscript_status);
		subcriptionId = (TextView) findViewById(R.id.subscript_id);
		subcriptionStartDate = (TextView) findViewById(R.id.subscript_start_date);
		subcriptionEndDate = (TextView) findViewById(R.id.subscript_end_date);
		subcriptionStartDateLayout = (RelativeLayout) findViewById(R.id.subscription_start_date_Layout);
		subcriptionEndDateLayout = (RelativeLayout) findViewById(R.id.subscription_end_date_Layout);
		subscriptionTypeLayout = (RelativeLayout) findViewById(R.id.subcription_layout);
		otherDevicesLayout = (RelativeLayout) findViewById(R.id.button_devices);
		changepass_layout = (RelativeLayout) findViewById(R.id.changepass_layout);
		reports_layout = (RelativeLayout) findViewById(R.id.reports_layout);
		invite_layout = (RelativeLayout) findViewById(R.id.invite_layout);
		advanced = (TextView) findViewById(R.id.advanced);
		advancedLayout = (RelativeLayout) findViewById(R.id.advanced_layout);
		refresh = (TextView) findViewById(R.id.refresh);
		refresh_layout = (RelativeLayout) findViewById(R.id.refresh_layout);
		reload_data = (TextView) findViewById(R.id.reload_data);
		reload_data_layout = (RelativeLayout) findViewById(R.id.reload_data_layout);

		language_spinner = (Spinner) findViewById(R.id.language_spinner);
		hibernate_spinner = (Spinner) findViewById(R.id.hibernate_spinner);

		auto_response_checkbox = (SwitchCompat) findViewById(R.id.autoresponse_checkbox);
		auto_response_message = (EditText) findViewById(R.id.auto_response);
		play_sound_checkbox = (SwitchCompat) findViewById(R.id.play_sound_checkbox);
		vibrate_checkbox = (SwitchCompat) findViewById(R.id.vibrate_checkbox);
		login_screen_Checkbox = (SwitchCompat) findViewById(R.id.login_screen_Checkbox);
		priority_spinner = (CustomSeekBar) findViewById(R.id.priority_spinner);
		ack_Checkbox = (SwitchCompat) findViewById(R.id.ack_Checkbox);
		rectraction_Checkbox = (SwitchCompat) findViewById(R.id.rectraction_Checkbox);
		expiry_checkbox = (SwitchCompat) findViewById(R.id.expiry_checkbox);
		expiry_minuts = (EditText) findViewById(R.id.expiry_minuts);
		seek_thumb = (TextView) findViewById(R.id.seek_thumb);
		deviceidsLabel = (TextView) findViewById(R.id.no_of_devices);

		reports = (TextView) findViewById(R.id.reports);
		invite = (TextView) findViewById(R.id.invite);
		change_password = (TextView) findViewById(R.id.change_password);
		messagesettings = (TextView) findViewById(R.id.messagesettings);
		lbl_priority = (TextView) findViewById(R.id.lbl_priority);
		lbl_Expiry = (TextView) findViewById(R.id.lbl_Expiry);
		lbl_Restructed = (TextView) findViewById(R.id.lbl_Restructed);
		lbl_Acknowledgement = (TextView) findViewById(R.id.lbl_Acknowledgement);
		notificationsettings = (TextView) findViewById(R.id.notificationsettings);
		lbl_play_notification = (TextView) findViewById(R.id.lbl_play_notification);
		lbl_vibrate_notification = (TextView) findViewById(R.id.lbl_vibrate_notification);

		additional_settings = (TextView) findViewById(R.id.additional_settings);
		lbl_remember = (TextView) findViewById(R.id.lbl_remember);
		lbl_autoresponse = (TextView) findViewById(R.id.lbl_autoresponse);

		auto_response_message.setTypeface(CashewnutApplication.setRobotoFont());
		expiry_minuts.setTypeface(CashewnutApplication.setRobotoFont());
		change_password.setTypeface(CashewnutApplication.setRobotoFont());

		messagesettings.setTypeface(CashewnutApplication.setRobotoBold());
		lbl_priority.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_Expiry.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_Restructed.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_Acknowledgement.setTypeface(CashewnutApplication.setRobotoFont());

		notificationsettings.setTypeface(CashewnutApplication.setRobotoBold());
		lbl_play_notification.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_vibrate_notification.setTypeface(CashewnutApplication.setRobotoFont());

		additional_settings.setTypeface(CashewnutApplication.setRobotoBold());
		lbl_remember.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_autoresponse.setTypeface(CashewnutApplication.setRobotoFont());

		// Each row is clickable both as its label and as its enclosing layout, and onClick maps
		// both ids to the same action.
		deviceidsLabel.setOnClickListener(this);
		otherDevicesLayout.setOnClickListener(this);
		reports.setOnClickListener(this);
		invite.setOnClickListener(this);
		advanced.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		reload_data.setOnClickListener(this);
		reload_data_layout.setOnClickListener(this);
		refresh.setOnClickListener(this);
		refresh_layout.setOnClickListener(this);
		invite_layout.setOnClickListener(this);
		reports_layout.setOnClickListener(this);

		// Switch listeners are attached before setSettingsData runs, so the resets and restores
		// done there also pass through onCheckedChanged.
		login_screen_Checkbox.setOnCheckedChangeListener(this);
		ack_Checkbox.setOnCheckedChangeListener(this);
		rectraction_Checkbox.setOnCheckedChangeListener(this);
		expiry_checkbox.setOnCheckedChangeListener(this);
		auto_response_checkbox.setOnCheckedChangeListener(this);
		changepass_layout.setOnClickListener(this);
		play_sound_checkbox.setOnCheckedChangeListener(this);
		vibrate_checkbox.setOnCheckedChangeListener(this);
		diagnose.setOnClickListener(this);
		diagnoseLayout.setOnClickListener(this);
		completeLogoutLayout.setOnClickListener(this);
		completeLogout.setOnClickListener(this);

		// The count label shows '--' until DeviceDataTask fills in a number. When offline, no
		// fetch starts here, and a tap on the row tries again later.
		if (CashewnutApplication.isInternetOn()) {
			deviceidsLabel.setText("--");
			new DeviceDataTask().execute(false);
		}
		try {
			setSubscriptionData();
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}

		// Stops the scrolling parent from claiming touch gestures while the auto-response box is
		// touched, so its text can scroll inside the parent. ACTION_UP hands interception back,
		// and returning false lets the EditText still handle the event.
		auto_response_message.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId() == R.id.auto_response) {
							v.getParent().requestDisallowInterceptTouchEvent(true);
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
								case MotionEvent.ACTION_UP:
									v.getParent().requestDisallowInterceptTouchEvent(false);
									break;
							}
						}
						return false;
					}
				});
	}

	/**
	 * Builds four equal colour bands, left to right gray, green, yellow and red. It then attaches
	 * the listener that maps the thumb position to a label, a colour and a priority on the given
	 * model.
	 */
	private void initDataToSeekbar(final SettingsModel model) {
		progressItemList = new ArrayList<ProgressItem>();
		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (greySpan / totalSpan) * 100;
		mProgressItem.color = R.color.gray;
		progressItemList.add(mProgressItem);

		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (greenSpan / totalSpan) * 100;
		mProgressItem.color = R.color.green;
		progressItemList.add(mProgressItem);

		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (yellowSpan / totalSpan) * 100;
		mProgressItem.color = R.color.yellow;
		progressItemList.add(mProgressItem);

		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (redSpan / totalSpan) * 100;
		mProgressItem.color = R.color.red;
		progressItemList.add(mProgressItem);
		priority_spinner.initData(progressItemList);
		priority_spinner.invalidate();
		priority_spinner.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress_value, boolean fromUser) {
				// Example: progress 40 lands in the second band, so the label reads medium in
				// green and the priority becomes 2. Priority numbers run backwards, 3 for low and
				// 0 for highest. The model here is only an in-memory object, because saveSettings
				// builds a fresh model from the bar position.
				if (progress_value <= 25) {
					seek_thumb.setText(getString(R.string.settings_low));
					seek_thumb.setTextColor(Color.GRAY);
					model.setPriority(3);
				} else if (progress_value <= 50) {
					seek_thumb.setText(getString(R.string.settings_medium));
					seek_thumb.setTextColor(Color.GREEN);
					model.setPriority(2);
				} else if (progress_value <= 75) {
					seek_thumb.setText(getString(R.string.settings_high));
					seek_thumb.setTextColor(getResources().getColor(R.color.yellow));
					model.setPriority(1);
				} else {
					seek_thumb.setText(getString(R.string.settings_highest));
					seek_thumb.setTextColor(Color.RED);
					model.setPriority(0);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void setSettingsData() {
		// Every control is cleared first because this runs again on each resume; without the
		// reset, a switch left on from an earlier load would stay on when the stored value is off.
		// setChecked fires onCheckedChanged, which also updates the enabled state of dependent
		// fields.
		try {
			login_screen_Checkbox.setChecked(false);
			hibernate_spinner.setEnabled(false);
			ack_Checkbox.setChecked(false);
			rectraction_Checkbox.setChecked(false);
			expiry_checkbox.setChecked(false);
			expiry_minuts.setText("");
			hibernate_spinner.setSelection(0);
			auto_response_checkbox.setChecked(false);
			auto_response_message.setText("");
			play_sound_checkbox.setChecked(false);
			vibrate_checkbox.setChecked(false);
			SettingsModel model = getDataFromDB();
			if (model != null) {
				// Picks the first spinner entry whose text equals the stored language, ignoring
				// case. With no match the current selection stays.
				if (model.getLanguage() != null && !model.getLanguage().trim().equals("")) {
					for (int i = 0; i < language_spinner.getCount(); i++) {
						if (language_spinner.getItemAtPosition(i).toString().equalsIgnoreCase(model.getLanguage())) {
							language_spinner.setSelection(i);
							break;
						}
					}
				}
				// With remember on, the hibernation spinner is disabled. Otherwise a stored
				// position above zero is restored; position 0 is also what saveSettings stores as
				// -1.
				if (model.getRememberStatus() > 0) {
					login_screen_Checkbox.setChecked(true);
					hibernate_spinner.setEnabled(false);
				} else {
					if (model.getHibernationTime() > 0 && hibernate_spinner.getCount() >= model.getHibernationTime()) {
						hibernate_spinner.setSelection(model.getHibernationTime());
					}
					hibernate_spinner.setEnabled(true);
				}
				if (model.getAutoResponseStatus() > 0) {
					auto_response_message.setText(model.getAutoResponseMessage());
					auto_response_message.setEnabled(true);
					auto_response_checkbox.setChecked(true);
				}
				// playSound is the sum written by saveSettings: 1 sound, 2 vibrate, 3 both. A
				// value of 0 or the default -1 leaves both switches off.
				if (model.getPlaySound() == 1) {
					play_sound_checkbox.setChecked(true);
				} else if (model.getPlaySound() == 2) {
					vibrate_checkbox.setChecked(true);
				} else if (model.getPlaySound() == 3) {
					play_sound_checkbox.setChecked(true);
					vibrate_checkbox.setChecked(true);
				} else {
					play_sound_checkbox.setChecked(false);
					vibrate_checkbox.setChecked(false);
				}

				// Places the thumb inside the matching quarter so saveSettings reads the same
				// priority back. Example: priority 1 sets 25*2+15 = 65, which falls in (50, 75]
				// and saves as 1 again. On the first load the bar listener is not yet attached
				// when the progress is set.
				if (model.getPriority() == 0) {
					priority_spinner.setProgress(25 * 3 + 10);
					seek_thumb.setText(getString(R.string.settings_highest));
					seek_thumb.setTextColor(Color.RED);
				} else if (model.getPriority() == 1) {
					priority_spinner.setProgress(25 * 2 + 15);
					seek_thumb.setText(getString(R.string.settings_high));
					seek_thumb.setTextColor(getResources().getColor(R.color.yellow));
				} else if (model.getPriority() == 2) {
					priority_spinner.setProgress(25 + 15);
					seek_thumb.setText(getString(R.string.settings_medium));
					seek_thumb.setTextColor(Color.GREEN);
				} else if (model.getPriority() == 3) {
					priority_spinner.setProgress(15);
					seek_thumb.setText(getString(R.string.settings_low));
					seek_thumb.setTextColor(Color.GRAY);
				}
				// Runs on each load, so the bands and the listener are rebuilt with the model just
				// read.
				initDataToSeekbar(model);
				// These flags use -1 for off, and any value from 0 up counts as on. saveSettings
				// writes 1 for acknowledge, 3 for restricted and 1 for expiry.
				if (model.getAcknowledge() > -1) {
					ack_Checkbox.setChecked(true);
				}
				if (model.getRestricted() > -1) {
					rectraction_Checkbox.setChecked(true);
				}
				if (model.getExpiryStatus() > -1) {
					expiry_checkbox.setChecked(true);
					expiry_minuts.setEnabled(true);
					expiry_minuts.setText("" + model.getExpiryMinuts());
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/**
	 * Returns the stored settings or, when none are saved, a default model with low priority (3),
	 * every flag -1 and empty strings. Callers therefore never receive null.
	 */
	private SettingsModel getDataFromDB() {
		SettingsStore settingsStore = new SettingsStore();
		SettingsModel settingsModel = settingsStore.getSettingsData();
		if (settingsModel == null) {
			settingsModel = new SettingsModel();
			settingsModel.setPriority(3);
			settingsModel.setExpiryStatus(-1);
			settingsModel.setExpiryMinuts(-1);
			settingsModel.setAcknowledge(-1);
			settingsModel.setRestricted(-1);
			settingsModel.setAutoResponseStatus(-1);
			settingsModel.setAutoResponseMessage("");
			settingsModel.setLanguage("");
			settingsModel.setHibernationTime(-1);
			settingsModel.setRememberStatus(-1);
			settingsModel.setPlaySound(-1);
			settingsModel.setSignature("");
		}
		return settingsModel;
	}

	/**
	 * Converts the current controls into a new SettingsModel, saves it and restarts the idle
	 * timer. A switch whose input is missing is turned off on screen, so the view matches what is
	 * saved.
	 */
	public void saveSettings() {
		int priority = 0;
		int priorityValue = priority_spinner.getProgress();
		// Same cut points as the bar listener. Example: progress 60 is over 50 and at most 75,
		// which gives priority 1.
		if (priorityValue <= 25) {
			priority = 3;
		} else if (priority_spinner.getProgress() <= 50) {
			priority = 2;
		} else if (priority_spinner.getProgress() <= 75) {
			priority = 1;
		} else {
			priority = 0;
		}

		int rectracton = -1;
		boolean rectractonValue = rectraction_Checkbox.isChecked();
		if (rectractonValue) {
			rectracton = 3;
		}

		int expirtyStatus = -1;
		int expiryValue = -1;
		boolean expirtyChecked = expiry_checkbox.isChecked();
		// Expiry counts only when the minutes box has text. If the switch is checked but the box
		// is blank, it saves -1/-1 and unchecks the switch. Integer.parseInt throws on text that
		// is not a number, and that exception leaves saveSettings before anything is stored.
		if (expirtyChecked && !expiry_minuts.getText().toString().trim().equals("")) {
			expiryValue = Integer.parseInt(expiry_minuts.getText().toString());
			expirtyStatus = 1;
		} else {
			expirtyStatus = -1;
			expiryValue = -1;
			expiry_checkbox.setChecked(false);
		}

		int ackCheckbox = -1;
		boolean acknowledgeValue = ack_Checkbox.isChecked();
		if (acknowledgeValue) {
			ackCheckbox = 1;
		}

		int autoResponseStatus = -1;
		String autoResponseValue = "";
		// A checked auto-response holding only whitespace is saved as off, and the switch is
		// cleared.
		if (auto_response_checkbox.isChecked()) {
			autoResponseValue = auto_response_message.getText().toString();
			if (!autoResponseValue.trim().equals("")) {
				autoResponseStatus = 1;
			} else {
				auto_response_checkbox.setChecked(false);
				autoResponseValue = "";
			}
		} else {
			auto_response_checkbox.setChecked(false);
			autoResponseValue = "";
		}

		// Remember status is 1 when the login switch is on, otherwise -1.
		int nHibernation = -1;
		boolean rememberValue = login_screen_Checkbox.isChecked();
		if (rememberValue) {
			nHibernation = 1;
		}

		// The chosen language is also pushed to the application at once; if that fails, the
		// failure is logged and the text is still saved. With no selected item the outer catch
		// leaves the language empty.
		String selectedLanguage = "";
		try {
			selectedLanguage = language_spinner.getSelectedItem().toString();
			try {
				CashewnutApplication.setSelectedLanguage(selectedLanguage);
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}

		// Hibernation is saved only when remember is off and a position above 0 is chosen;
		// otherwise it is -1.
		int hibernateValue = -1;
		if (!login_screen_Checkbox.isChecked() && hibernate_spinner.getSelectedItemPosition() > 0) {
			hibernateValue = hibernate_spinner.getSelectedItemPosition();
		}

		// 1 = sound, 2 = vibrate, 3 = both
		int soundflag = 0;

		// Example: both switches on gives 1 + 2 = 3.
		if (play_sound_checkbox.isChecked()) {
			soundflag = 1;
		}
		if (vibrate_checkbox.isChecked()) {
			soundflag = soundflag + 2;
		}

		SettingsModel newModel = new SettingsModel();
		newModel.setPriority(priority);
		newModel.setExpiryStatus(expirtyStatus);
		newModel.setExpiryMinuts(expiryValue);
		newModel.setAcknowledge(ackCheckbox);
		newModel.setRestricted(rectracton);
		newModel.setAutoResponseStatus(autoResponseStatus);
		newModel.setAutoResponseMessage(autoResponseValue);
		newModel.setLanguage(selectedLanguage);
		newModel.setHibernationTime(hibernateValue);
		newModel.setRememberStatus(nHibernation);
		newModel.setPlaySound(soundflag);
		newModel.setSignature("");

		// The old model is read before saving, so it still holds the previous values when it is
		// passed to changeStatus.
		SettingsModel oldModel = getDataFromDB();
		SettingsStore settingsStore = new SettingsStore();
		settingsStore.saveSettingsData(newModel);
		changeStatus(oldModel, newModel);
	}

	/**
	 * Resets the inherited idle timestamp to now, then reapplies the hibernation time and restarts
	 * the idle timer through ControlMessageOptions. Any failure is only logged.
	 */
	public void changeStatus(SettingsModel oldModel, SettingsModel newModel) {
		try {
			idleTime = System.currentTimeMillis();
			ControlMessageOptions.getInstance().setHibernationTime();
			ControlMessageOptions.getInstance().startIdleTimer();
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	MenuItem inAppPurchase;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.settings, menu);
		inAppPurchase = menu.findItem(R.id.inAppPurchase);
		// The purchase item is hidden when the stored subscription type is 'P', which
		// setSubscriptionData shows as Paid. Any other type, or an empty one, keeps the item
		// visible.
		if (dataModel.getSubscriptionType() != null && !dataModel.getSubscriptionType().trim().equals("")) {
			if (dataModel.getSubscriptionType().trim().equals("P")) {
				inAppPurchase.setVisible(false);
			}
		}
		return true;
	}

	/*Requst Result from Device list*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code, not the request code. A DEVICELIST result that carries
		// data replaces the count label with its 'activeDeviceCount' extra.
		switch (resultCode) {
			case DEVICELIST:
				if (data != null) {
					String activeDeviceCount = data.getStringExtra("activeDeviceCount");
					deviceidsLabel.setText("" + activeDeviceCount);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			// Shares the back-key exit: save, toast, return SETTINGS as the result code, then
			// finish.
			case android.R.id.home:
				saveSettings();
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_saved));
				setResult(SETTINGS);
				finish();
				break;

			case R.id.inAppPurchase:
				if (CashewnutApplication.isNetworkConnected()) {
					try {
						InAppBillingStore billingStore = new InAppBillingStore();
						ArrayList<InAppBillingModel> billDataList = billingStore.getInAppBillingDataList();
						// Only the first stored billing record decides the path. Store status 1
						// with a Sthithi status below 1 consumes the purchase by its bill id. Both
						// statuses at 1 posts paymentUpdate, so this screen reloads subscription
						// data. A non-empty bill id that is still unconfirmed reopens
						// InAppBillingActivity. With no records at all, InAppPurchaseTask asks the
						// server for a new bill id.
						if (billDataList != null && billDataList.size() > 0) {
							InAppBillingModel billModel = billDataList.get(0);
							if (billModel.getGoogleStatus() == 1 && billModel.getSthithiStatus() < 1) {
								String sthithibillid = billModel.getSthithiBillId();
								GoogleInAppBillingOnConsume googleInAppBillingOnConsume = new GoogleInAppBillingOnConsume(context);
								googleInAppBillingOnConsume.onConsume(sthithibillid);
							} else if (billModel.getGoogleStatus() == 1 && billModel.getSthithiStatus() == 1) {
								NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);
							} else {
								if (billModel.getSthithiBillId() != null && !billModel.getSthithiBillId().equals("") && billModel.getSthithiStatus() < 1) {
									Intent inappPurchase = new Intent(this, InAppBillingActivity.class);
									inappPurchase.putExtra("sthithiResponse", billModel.getSthithiBillId());
									startActivityForResult(inappPurchase, ACTIVE_SUBSCRIPTION);
								}
							}
						} else {
							new InAppPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
				}
				break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.deviceid_label:
			case R.id.no_of_devices:
			case R.id.button_devices:
				// The list opens only after a successful fetch has stored a non-empty device
				// array, and a count of '0' gets a toast instead. Before any successful fetch, a
				// tap retries DeviceDataTask. If the server answered with an empty array,
				// deviceListString stays null and a tap does nothing.
				if (isServerCalled && deviceListString != null && !deviceListString.equals("")) {
					if (deviceidsLabel.getText().equals("0")) {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.device_list_show));
					} else {
						Intent intent = new Intent(MainSettingsActivity.this, DeviceList.class);
						intent.putExtra("devicesList", deviceListString);
						startActivityForResult(intent, DEVICELIST);
					}
				} else {
					if (!isServerCalled) {
						if (CashewnutApplication.isInternetOn()) {
							new DeviceDataTask().execute(true);
						} else {
							CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
						}
					}
				}
				break;
			case R.id.refresh:
			case R.id.refresh_layout:
				// The destructive reload goes through a confirmation dialog first.
				confirmReload();
				break;
			case R.id.reload_data:
			case R.id.reload_data_layout:
				// Starts a message sync and shows the done toast as soon as the call returns. The
				// password prompt follows if the app-wide password flag is not set.
				if (CashewnutApplication.isInternetOn()) {
					ReceiverHandler.getInstance().syncMessages();
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.dialog_done));
					if (!CashewnutApplication.isValidPassword) {
						enterPassword();
					}
				} else {
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
				}
				break;
			case R.id.advanced:
			case R.id.advanced_layout:
				Intent advancedinfo = new Intent(MainSettingsActivity.this, Info.class);
				startActivity(advancedinfo);
				break;
			case R.id.reports:
			case R.id.reports_layout:
				Intent reports = new Intent(MainSettingsActivity.this, ReportActivity.class);
				startActivity(reports);
				break;
			case R.id.changepass_layout:
				changePassword();
				break;

			case R.id.playsound_layout:
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_notification));
				break;
			case R.id.diagonse:
			case R.id.diagonselayout:
				Intent diagnosis = new Intent(this, Diagnosis.class);
				startActivity(diagnosis);
				break;
			case R.id.complete_logout:
			case R.id.complete_logout_layout:
				confirmCompleteLogout();
				break;
		}
	}

	/**
	 * Asks before wiping local data. OK checks the connection again, so going offline while the
	 * dialog is open only shows a toast. No just closes the dialog.
	 */
	private void confirmReload() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.confirm);
		dialog.setCancelable(true);
		dialog.setMessage(R.string.confirm_reload);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (CashewnutApplication.isInternetOn()) {
							reload();
						} else {
							CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
						}
					}
				}
		);
		dialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}
		);
		dialog.show();
	}

	/**
	 * Clears locally stored mail data on the UI thread. It removes the attachment and Media
	 * folders and each message body, then empties the attachment, recipient, header, group,
	 * contact and contact-message tables. It then blanks the stored last sync time and posts
	 * resetAllData.
	 */
	private void reload() {
		runOnUiThread(new Runnable() {
			public void run() {
				String path = Helper.getCashewnutFolderPath("attachment");
				File attachmentDirectory = new File(path);
				if (attachmentDirectory.exists()) {
					deleteFolder(path);
				}
				String mediaPath = Helper.getCashewnutFolderPath("Media");
				File mediaDirectory = new File(mediaPath);
				if (mediaDirectory.exists()) {
					deleteFolder(mediaPath);
				}

				// Bodies are deleted before the tables because their ids come from the header
				// table, which is emptied afterwards.
				BodyStore bodyStore = new BodyStore();
				List<Integer> messageIDList = DBHeaderMapper.getInstance().getMessageHeaderIDs();
				if (messageIDList != null && messageIDList.size() > 0) {
					for (int i = 0; i < messageIDList.size(); i++) {
						int messageID = messageIDList.get(i);
						bodyStore.deleteBody(messageID);
					}
				}
				DBAttachmentMapper.getInstance().deleteAll();
				DBRecipientMapper.getInstance().deleteAll();
				DBHeaderMapper.getInstance().deleteAll();
				DBGroupsMapper.getInstance().deleteAll();
				DBContactsMapper.getInstance().deleteAll();
				ContactMessageMapper.getInstance().deleteAll();
				final Preferences mPreferences = Preferences.getPreferences(CashewnutApplication.app);
				SharedPreferences sharedPreferences = mPreferences.getPreferences();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("lastMessageSyncTime", "");
				editor.commit();
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.dialog_done));
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.resetAllData, this);
			}
		});
	}

	/**
	 * Shows a custom dialog with old, new and repeat fields. OK runs validateNewPassword and, when
	 * online, ChangePasswordTask with the profile email and the new password. OK never dismisses
	 * the dialog itself, so a failed check only shows a toast.
	 */
	protected void changePassword() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.edit_password);
		dialog.setTitle(getString(R.string.settings_change_password));

		final EditText old_password = (EditText) dialog.findViewById(R.id.old_password);
		final EditText new_password = (EditText) dialog.findViewById(R.id.new_password);
		final EditText repeat_password = (EditText) dialog.findViewById(R.id.repeat_password);
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		Button canceldButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);

		canceldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		dialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CashewnutApplication app = (CashewnutApplication) getApplicationContext();
				String oldpass = old_password.getText().toString();
				String newpass = new_password.getText().toString();
				String repeatpass = repeat_password.getText().toString();
				TorrevexDataModel torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
				String primaryEmail = torrevexDataModel.getEmail();
				if (validateNewPassword(oldpass, newpass, repeatpass)) {
					if (CashewnutApplication.isInternetOn()) {
						new ChangePasswordTask().execute(primaryEmail, newpass);
					} else {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
					}
				}
			}
		});
		old_password.setTypeface(CashewnutApplication.setRobotoFont());
		new_password.setTypeface(CashewnutApplication.setRobotoFont());
		repeat_password.setTypeface(CashewnutApplication.setRobotoFont());
	}

	/**
	 * OK runs the inherited completeLogout with no network check, and No only closes the dialog.
	 */
	private void confirmCompleteLogout() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.confirm);
		dialog.setCancelable(true);
		dialog.setMessage(R.string.confirm_complete_logout);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						completeLogout();
					}
				}
		);
		dialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}
		);
		dialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Firebase Analytics
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "toggle_id");
		bundle.putString("item_name", "Toggle switch in settings");
		bundle.putString("content_type", "Toggle Button");
		// Every toggle logs the same event, including sound, vibrate, acknowledge and restricted;
		// only the three switches below change other views.
		mFirebaseAnalytics.logEvent("select_content", bundle);
		switch (button.getId()) {

			case R.id.autoresponse_checkbox:
				if (auto_response_checkbox.isChecked()) {
					auto_response_message.setEnabled(true);
				} else {
					auto_response_message.setEnabled(false);
				}
				break;
			case R.id.login_screen_Checkbox:
				if (login_screen_Checkbox.isChecked()) {
					hibernate_spinner.setEnabled(false);
				} else {
					hibernate_spinner.setEnabled(true);
				}
				break;

			// Turning expiry off disables the minutes box. The text stays on screen, but
			// saveSettings stores -1 for it.
			case R.id.expiry_checkbox:
				if (expiry_checkbox.isChecked()) {
					expiry_minuts.setEnabled(true);
				} else {
					expiry_minuts.setEnabled(false);
					expiry_checkbox.setChecked(false);
				}
				break;
		}
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// A network change shows a snackbar only when this activity is the current one and the
		// first argument is a Boolean. A payment update refreshes subscription data when online,
		// whether it was posted here or elsewhere.
		if (id == NotificationCenter.networkUpdate) {
			CashewnutActivity currentActivity = getCurrentRunningActivity();
			if (currentActivity.getClass().equals(MainSettingsActivity.class)) {
				LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.settings_form);
				if (args[0] instanceof Boolean) {
					if ((Boolean) args[0]) {
						showSnackBar(getString(R.string.network_snack_connected), relativeLayout);
					} else {
						showSnackBar(getString(R.string.network_snack_disconnected), relativeLayout);
					}
				}
			}
		} else if (id == NotificationCenter.paymentUpdate) {
			try {
				if (CashewnutApplication.isInternetOn())
					new UpdateFormDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the same way as the home arrow. If saveSettings throws, for example on
		// unparsable expiry minutes, the exception is logged, finish is skipped and the screen
		// stays open, yet the key is still consumed.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				try {
					saveSettings();
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_saved));
					setResult(SETTINGS);
					finish();
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Posts the new password for the profile email and, on status 0, stores it locally and closes
	 * the settings screen with result SETTINGS. The fields keep the inputs so onPostExecute can
	 * write them.
	 */
	private class ChangePasswordTask extends AsyncTask< String, Void, String > {
		String newpass = "";
		String primaryEmail = "";
		protected ProgressDialog _pd;

		@Override
		protected String doInBackground(String... data) {
			String response = "";
			primaryEmail = data[0];
			newpass = data[1];
			try {
				// The email goes into the URL path, and the password is sent as the 'password'
				// form field.
				String url = AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/password/change";
				TorrevexHttpConnection httpobj = new TorrevexHttpConnection();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
						Arrays.asList(
								new BasicNameValuePair("password", newpass)
						));
				response = httpobj.sendPost(url, params);
			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
				}
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// A null or empty reply, including the null returned on any exception, goes straight
			// to dismissing the progress dialog. A reply without a 'status' key throws
			// JSONException, which is logged with no toast.
			if (response != null && !response.trim().equals("")) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					int status = (Integer) jsonObj.get("status");
					if (status == 0) {
						ProfileStore profileStore = ProfileStore.getInstance();
						TorrevexDataModel torrevex = new TorrevexDataModel();
						// The record sent to the store carries the same email that was used in the
						// request.
						torrevex.setTorrevexId(primaryEmail);
						torrevex.setPassword(newpass);
						profileStore.updateTorrevexAccountPassword(torrevex);
						setResult(SETTINGS);
						finish();
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_password_changed_successfully));
					} else {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_password_not_updated_on_server));
					}
				} catch (JSONException e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
			}
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// The user cannot cancel this dialog; onPostExecute dismisses it after handling the
			// reply.
			_pd = android.app.ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.edit_change_password), true, false);
		}
	}

	/**
	 * Checks run in order: the new password has at least 4 characters, the new equals the repeat,
	 * then the old equals the stored password. Example: new and repeat 'abc' fail on length even
	 * though they match. The old password is compared only after both new-password checks pass.
	 */
	private boolean validateNewPassword(String oldpass, String newpass, String repeatpass) {
		ProfileStore fp = ProfileStore.getInstance();
		TorrevexDataModel torrevex = fp.getTorrevexData();
		String password = torrevex.getPassword();
		if (newpass.length() < 4 || !newpass.equals(repeatpass)) {
			if (newpass.length() < 4) {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_password_lessthan_4chars));
				return false;
			} else if (!newpass.equals(repeatpass)) {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_new_repeat_passwords_not_same));
				return false;
			}
		} else if (!password.equals(oldpass)) {
			CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_old_password_not_match));
			return false;
		}
		return true;
	}

	/**
	 * Fills the subscription rows from the stored profile. All three rows are made visible first,
	 * so a row hidden by an earlier non-Active status comes back once the status is Active. Any
	 * exception, such as a date that does not parse, is logged and leaves the remaining fields as
	 * they were.
	 */
	private void setSubscriptionData() {
		try {
			dataModel = ProfileStore.getInstance().getTorrevexData();
			subcriptionStartDateLayout.setVisibility(View.VISIBLE);
			subcriptionEndDateLayout.setVisibility(View.VISIBLE);
			subscriptionTypeLayout.setVisibility(View.VISIBLE);
			if (dataModel.getSubscriptionType() != null && !dataModel.getSubscriptionType().trim().equals("")) {
				// Type 'T' shows Trial and 'P' shows Paid; any other code leaves the text
				// unchanged.
				if (dataModel.getSubscriptionType().trim().equals("T")) {
					subcriptionType.setText("Trial");
				}
				if (dataModel.getSubscriptionType().trim().equals("P")) {
					subcriptionType.setText("Paid");
				}
			}
			if (dataModel.getSubscriptionStatus() != null && !dataModel.getSubscriptionStatus().trim().equals("")) {
				if (dataModel.getSubscriptionStatus().trim().equals("Active")) {
					dataModel.getSubscriptionId();
					subcriptionStatus.setText(dataModel.getSubscriptionStatus());
					if (dataModel.getSubscriptionId() != null && dataModel.getSubscriptionId().trim().length() > 0) {
						subcriptionId.setText(dataModel.getSubscriptionId());
					}
					if (dataModel.getStartDate() != null) {
						// The '00:00:00' time part is replaced with an empty string, which leaves
						// the trailing space that the 'yyyy-MM-dd ' pattern includes. The date is
						// then shown as month abbreviation, day and year.
						String startDate = Helper.replace(dataModel.getStartDate(), "00:00:00", "");
						Date date = new SimpleDateFormat("yyyy-MM-dd ").parse(startDate);
						DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
						String startingdate = format.format(date);
						subcriptionStartDate.setText(startingdate);
					}
					if (dataModel.getEndDate() != null) {
						String startDate = Helper.replace(dataModel.getEndDate(), "00:00:00", "");
						Date date = new SimpleDateFormat("yyyy-MM-dd ").parse(startDate);
						DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
						String endingdate = format.format(date);
						subcriptionEndDate.setText(endingdate);
					}
				} else {
					// Any status other than Active is shown as text, and the type and date rows
					// are hidden.
					subcriptionStatus.setText(dataModel.getSubscriptionStatus());
					subcriptionStartDateLayout.setVisibility(View.GONE);
					subcriptionEndDateLayout.setVisibility(View.GONE);
					subscriptionTypeLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/**
	 * Formats epoch milliseconds as a 12-hour clock time with an AM/PM marker, in the default time
	 * zone and locale.
	 */
	public String getTimeString(long nTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
		String strTimeStamp = dateFormat.format(nTime);
		return strTimeStamp;
	}

	/**
	 * Fetches the account's devices using the profile id and the account id, skips the request
	 * when either is blank, and updates the count label.
	 */
	private class DeviceDataTask extends AsyncTask<Boolean, Void, JSONObject> {
		JSONObject response = null;

		@Override
		protected JSONObject doInBackground(Boolean... data) {
			try {
				ProfileStore fp = ProfileStore.getInstance();
				TorrevexDataModel torrevex = fp.getTorrevexData();
				if (!torrevex.getTorrevexId().trim().equals("") && !DBAccountsMapper.getInstance().getAccount().getCashewnutId().trim().equals("")) {
					response = AccountHandler.getInstance().getDeviceList(torrevex.getTorrevexId(), DBAccountsMapper.getInstance().getAccount().getCashewnutId());
				}
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null && result.has("status")) {
					int status;
					status = (Integer) result.get("status");
					// Status 0 marks the server as called even when there are no devices. The
					// label shows the array length minus one, so three devices show 2 and an empty
					// array shows 0. With an empty array deviceListString keeps its earlier value.
					if (status == 0) {
						isServerCalled = true;
						int count = 0;
						devicesList = (JSONArray) result.get("devices");
						if (devicesList.length() > 0) {
							count = devicesList.length() - 1;
							deviceListString = devicesList.toString();
						}
						deviceidsLabel.setText("" + count);
					}
				}
			} catch (JSONException e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * Revalidates the stored user when both id and password are set, then reads subscription data
	 * from the server. The reply status chooses between a refresh, a device activation or a
	 * blocking dialog.
	 */
	private class UpdateFormDataTask extends AsyncTask<String, Void, JSONObject> {
		protected ProgressDialog _pd;

		@Override
		protected JSONObject doInBackground(String... data) {
			try {
				ProfileStore fp = ProfileStore.getInstance();
				TorrevexDataModel torrevex = fp.getTorrevexData();
				if (!torrevex.getTorrevexId().trim().equals("") && !torrevex.getPassword().trim().equals("")) {
					AccountHandler.getInstance().isValidUser(torrevex.getTorrevexId(), torrevex.getPassword());
				}
				// The subscription request runs whether or not the credential check ran.
				return SubscriptionHandler.getInstance().getSubscriptionDataFromSthithi();

			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
				}
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			if (jsonObj != null && jsonObj.has("status")) {
				try {
					Integer status = (Integer) jsonObj.get("status");
					// 'comments' is read before the switch for every status, so a reply without it
					// throws JSONException, and the catch only dismisses the progress dialog.
					String comments = (String) jsonObj.get("comments");
					switch (status) {
						case 0:
							if (jsonObj != null && !jsonObj.toString().trim().equals("")) {
								// Status 0 hands the reply to SubscriptionHandler, rebuilds the
								// menu so onCreateOptionsMenu can hide the purchase item, and
								// refills the rows.
								SubscriptionHandler.getInstance().subscriptionStatus(jsonObj, false);
							}
							supportInvalidateOptionsMenu();
							setSubscriptionData();
							_pd.dismiss();
							break;
						case 20003:
							_pd.dismiss();
							// Status 20003 passes the server comments to the inherited
							// activateDevice.
							activateDevice(CashewnutActivity.context, comments);
							break;
						case 50209:
							// Status 50209 shows the comments in a dialog that cannot be
							// cancelled. Its OK closes the settings screen without saving, because
							// saveSettings runs only from the back key and the home arrow.
							_pd.dismiss();
							String message = (String) jsonObj.get("comments");
							android.support.v7.app.AlertDialog.Builder diag = new android.support.v7.app.AlertDialog.Builder(MainSettingsActivity.this);
							diag.setTitle(getString(R.string.activate_subscription_details));
							diag.setMessage(message);
							diag.setCancelable(false);
							diag.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
									finish();
								}
							});
							diag.show();
							break;
						default:
							_pd.dismiss();
							break;
					}
				} catch (JSONException e) {
					_pd.dismiss();
					TorrevexLog.i(TAG + e.getMessage());
				}
			} else {
				// With no reply or no status key, the rows are refreshed from stored data.
				setSubscriptionData();
				_pd.dismiss();
			}

		}

		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled, and each branch of onPostExecute dismisses
			// it once.
			_pd = android.app.ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.login_please_wait), true, false);
		}
	}

	/**
	 * Asks the server for bill details for a new purchase. The progress dialog is dismissed before
	 * the reply is read, so it closes whatever comes back.
	 */
	private class InAppPurchaseTask extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;

		protected String doInBackground(String... params) {
			String response = null;
			try {
				response = SthithiInAppBillingHandler.getInstance().getBillIdDetailsForPurchase();

			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			_pd.dismiss();
			if (response != null && !response.trim().equals("")) {
				try {
					JSONObject jObject = new JSONObject(response);
					int status = (Integer) jObject.get("status");
					InAppBillingModel bModel;
					switch (status) {
						// Status 0 stores the parsed bill, and only a saved row id above -1 opens
						// InAppBillingActivity with the bill id. Status 40208 posts paymentUpdate,
						// which this activity handles by reloading subscription data. Other
						// statuses do nothing.
						case 0:
							bModel = SthithiInAppBillingHandler.parseBillIdDetailsForPurchase(response);
							if (bModel != null && bModel.getSthithiBillId() != null) {
								InAppBillingStore billingStore = new InAppBillingStore();
								long billId = billingStore.saveInAppBillingData(bModel);
								if (billId > -1) {
									Intent inappPurchase = new Intent(MainSettingsActivity.this, InAppBillingActivity.class);
									inappPurchase.putExtra("sthithiResponse", bModel.getSthithiBillId());
									startActivityForResult(inappPurchase, ACTIVE_SUBSCRIPTION);
								}
							}
							break;
						case 40208:
							NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);
							break;
					}
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			_pd = ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.inapp_purchase_initiation), true, false);
		}
	}
}
