/*
 * Lets the user change their phone number and country code, then saves them on the server and in
 * the local profile. The number comes in through the "phonenumber" extra, and the code starts at
 * "+91" with the abbreviation "IN". Tapping the code button subscribes to selectCountry and shows
 * CountrySearchFragment. The fragment's post reaches didReceivedNotification, which feeds its
 * Intent through onActivityResult to store the chosen country. OK validates both fields and runs
 * EditUserDetails, which calls AccountHandler off the UI thread. On success it stores the new
 * values and finishes with result 101.
 */
package net.torrevex.partner.ap.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.fragments.CountrySearchFragment;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.search.CSVReader;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

public class EditPhoneNumberActivity extends CashewnutActivity implements View.OnClickListener, NotificationCenter.NotificationCenterDelegate{
	private static String TAG = "EditPhoneNumberActivity";
	/**
	 * Used only inside this class: didReceivedNotification passes it to onActivityResult, so a
	 * country picked in the fragment takes the same path as an activity result.
	 */
	private static final int REQUEST_SELECT_COUNTRY = 1;

	private Button et_country_code;
	private EditText et_mobile_number;
	/**
	 * country_abbr starts as "IN", matching the "+91" set in onCreate, and keeps that value until
	 * a country is picked. country_code is overwritten from the button text on every OK tap.
	 */
	private String country_abbr = "IN", country_code, mobile_number, country_name;
	private Button changeMobile;
	private Button country;
	ProfileStore profileStore;
	TorrevexDataModel torrevexData;
	String cCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_mobile_number);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		String phonenumber = getIntent().getStringExtra("phonenumber");

		et_mobile_number = (EditText) findViewById(R.id.reg_mobile);
		et_mobile_number.setText(phonenumber);
		country = (Button)findViewById(R.id.spinner);

		et_country_code = (Button)findViewById(R.id.country_code);
		// editPhoneNumber reads the code back from this button's text, so whatever is shown here
		// is what gets sent.
		et_country_code.setText("+91");

		changeMobile = (Button)findViewById(R.id.btn_ok);	
		changeMobile.setOnClickListener(this);
		et_country_code.setOnClickListener(this);

		profileStore = ProfileStore.getInstance();
		torrevexData = profileStore.getTorrevexData();
	}

	/**
	 * Reads all of countries.csv from the assets on each call. Returns the third column of the
	 * first row whose first column equals country, or "" when none match. If reading fails
	 * partway, the rows read so far are still searched. A row too short to hold a third column
	 * throws, which is caught, and "" is returned.
	 */
	String getCountryCode(String country) {
		List<String[]> myEntries;
		myEntries = new ArrayList<String[]>();
		CSVReader reader;
		String next[];
		try {
			reader = new CSVReader(new InputStreamReader(getAssets().open("countries.csv")));
			while ((next = reader.readNext()) != null) {
				myEntries.add(next);
			}
			reader.close();
		} catch (IOException e) {
			TorrevexLog.i(TAG+e.getMessage());
		}
		try {
			for(int i = 0; i < myEntries.size(); i++) {
	    		if (myEntries.get(i)[0].equals(country))
	    		{
	    			return myEntries.get(i)[2];
	    		}
			}
	    	} catch (Exception e) {TorrevexLog.i(TAG+e.getMessage());}
	    	return "";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
        	setResult(Activity.RESULT_OK);
            finish();
            break;
        }
        return true;
    }

	@Override
    public void onClick(View v) {
        switch (v.getId()) { 
           case R.id.btn_ok:
        	   editPhoneNumber();
        	   break;
           case R.id.country_code:
        	   // Subscribes just before showing the fragment so its selectCountry post is
        	   // received; the observer is removed only in onDestroy. commitAllowingStateLoss lets
        	   // the transaction be committed even after the state is saved, without throwing.
        	   NotificationCenter.getInstance().addObserver(this, NotificationCenter.selectCountry);
        	   getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CountrySearchFragment()).addToBackStack(null).commitAllowingStateLoss();
        	   break;
        }
    }
	
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// args[0] must be an Intent holding the "Country", "Code" and "Abbr" extras that
		// onActivityResult reads.
		onActivityResult(REQUEST_SELECT_COUNTRY, Activity.RESULT_OK, (Intent) args[0]);
	}

	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.selectCountry);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
        super.onActivityResult(requestCode, resultCode, data);

        // The null check guards the Intent; the extras are stored as given, and a missing "Code"
        // would show "+null".
        if (requestCode == REQUEST_SELECT_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {            
            country_name = data.getStringExtra("Country");
            country_code = data.getStringExtra("Code");                    
            country_abbr = data.getStringExtra("Abbr");    
          	// A picked code of "44" is shown as "+44" and later sent as "44".
          	et_country_code.setText("+" + country_code);                 
        }        
    }

	private void editPhoneNumber() {       
        et_country_code.setError(null);
        et_mobile_number.setError(null);
        country_code = et_country_code.getText().toString().trim();
        // Strips one leading plus sign, so "+91" becomes "91" and "++91" becomes "+91".
        if(country_code.startsWith("+")){
        	country_code = country_code.substring(1);
        }
        mobile_number = et_mobile_number.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // The code is checked first, and the mobile checks run only when the code is present. So
        // at most one field shows an error, and focusView is set whenever cancel is true.
        if (TextUtils.isEmpty(country_code.trim())) {
        	et_country_code.setError(getString(R.string.error_field_required));
        	focusView = et_country_code;
            cancel = true;
        }
                
        if(!cancel) {
	        if (TextUtils.isEmpty(mobile_number.trim())) {
	        	et_mobile_number.setError(getString(R.string.error_field_required));
	    		focusView = et_mobile_number;
	            cancel = true;
	    	}
	        else if(mobile_number.length() < 7) {
	        	et_mobile_number.setError(getString(R.string.signup_mobile_number_7char));
	    		focusView = et_mobile_number;
	            cancel = true;
	        }
        }

        if (cancel) {
        	focusView.requestFocus();
        }
        else {
			if(CashewnutApplication.isNetworkConnected()) {
				// The argument order (number, abbreviation, code) must match the indices read in
				// doInBackground.
				new EditUserDetails().execute(mobile_number, country_abbr, country_code);
			}
			else {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
			}
        }
    }
	    
	private class EditUserDetails extends AsyncTask<String, Void, String> {
    	protected ProgressDialog _pd;
    	String phoneNumber = "";
    	String countryAbbrev = "";
    	String countryCode = "";

    	@Override
        protected String doInBackground(String... urls) {        			
            try {
            		phoneNumber = urls[0];
            		countryAbbrev = urls[1];
            		countryCode = urls[2];
            		// AccountHandler receives the code before the abbreviation, unlike the execute
            		// order. On true, a model holding only the id, abbreviation, code and number
            		// is passed to updateProfileData.
            		if(AccountHandler.getInstance().editPhoneNumber(torrevexData.getTorrevexId(), phoneNumber, countryCode, countryAbbrev)) {            			
            			TorrevexDataModel modelData = new TorrevexDataModel();
            			modelData.setTorrevexId(torrevexData.getTorrevexId());
            			modelData.setCountryAbbr(countryAbbrev);
            			modelData.setCountryCode(countryCode);
            			modelData.setMobileNumber(phoneNumber);
            			profileStore.updateProfileData(modelData);
            			return "";
            		}
    		} catch (Exception e) {TorrevexLog.i(TAG+e.getMessage());}  
            	// A null result (the call returned false or threw) keeps the screen open, so the
            	// user can try again.
            	return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// The dialog is dismissed before either branch, so it closes on failure as well as on
        	// success.
        	_pd.dismiss();
        	if (result == null) {
        		CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.please_try_again));
        		return;
        	}
            // Result 101 carries the number and the code, without the plus sign, under
            // "phonenumber" and "countrycode".
            Intent resultIntent = new Intent(context, EditPhoneNumberActivity.class);
            resultIntent.putExtra("phonenumber", phoneNumber);
            resultIntent.putExtra("countrycode", countryCode);  
            setResult(101, resultIntent);
            finish();
        }
        
		@Override
        protected void onPreExecute() {        
			// The dialog is indeterminate and not cancelable, so the screen is blocked until
			// onPostExecute dismisses it.
			_pd = ProgressDialog.show(EditPhoneNumberActivity.this, "", getString(R.string.login_please_wait), true, false);
        }
    }
}
