/*
 * Lets the user change their username and saves it on the server and in the local profile.
 * onCreate reads the stored profile from ProfileStore and fills the field with the current name.
 * Tapping OK checks that the name is present and at least two characters long, then, if online,
 * runs EditUserDetails. That task calls AccountHandler off the UI thread and, on success, updates
 * the store and posts updateProfile. The screen then finishes with result 102 and the new name.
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

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;

public class EditUserNameActivity extends CashewnutActivity implements View.OnClickListener{
	private static String TAG = "EditUserNameActivity";

	private EditText etUsername;
    private Button changeName;
    ProfileStore profileStore;

    /**
     * Read once in onCreate; the background task takes the account id from this snapshot.
     */
    TorrevexDataModel torrevexData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_username);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		etUsername = (EditText) findViewById(R.id.reg_mobile);
        changeName = (Button) findViewById(R.id.btn_ok);
        changeName.setOnClickListener(this);
		findViewById(R.id.RootView);
		profileStore = ProfileStore.getInstance();
	    torrevexData = profileStore.getTorrevexData();
	    // Prefills the field with the stored name, so saving without edits sends the same name
	    // again.
	    etUsername.setText(torrevexData.getUsername());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Up finishes with RESULT_OK and saves nothing.
        	setResult(Activity.RESULT_OK);
            finish();
            break;
        }
        return true;
    }

	@Override
    public void onClick(View v) {
        switch (v.getId()) { 
           case R.id.btn_ok :
        	   editUsername();
        	   break;
        }
    }
    
    private void editUsername() {
        // Reset errors.
        etUsername.setError(null);
        String username = etUsername.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;
        // Whitespace-only input is caught here because the text was trimmed; after that, "A" fails
        // the length check and "Al" passes.
        if (TextUtils.isEmpty(username.trim())) {
        	etUsername.setError(getString(R.string.error_field_required));
    		focusView = etUsername;
            cancel = true;
    	}
        else if(username.length() < 2) {
        	etUsername.setError(getString(R.string.signup_username_min_2chars));
    		focusView = etUsername;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
        	focusView.requestFocus();
        } else {
			if(CashewnutApplication.isNetworkConnected()) {
				// The name is the only parameter and is read as urls[0].
				new EditUserDetails().execute(username);
			}
			else {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
			}
        }
    }
    
    private class EditUserDetails extends AsyncTask<String, Void, String> {
    	protected ProgressDialog _pd;
    	String userName = "";

    	@Override
        protected String doInBackground(String... urls) {        			
            try {
            		userName = urls[0];
            		// The local profile is updated and updateProfile is posted only when the server
            		// takes the name.
            		if (!AccountHandler.getInstance().editUserName(torrevexData.getTorrevexId(), userName)) {
            			return null;
            		}

        			// The model holds only the id and the new name before it is passed to
        			// updateProfileData.
        			TorrevexDataModel modelData = new TorrevexDataModel();
					modelData.setTorrevexId(torrevexData.getTorrevexId());
					modelData.setUsername(userName);
					profileStore.updateProfileData(modelData);
					// Posted after the store is updated, with the new name as its only argument.
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateProfile, userName);
    				return "";
    		} catch (Exception e) {TorrevexLog.i(TAG+e.getMessage());}  
            	// A null result (the server did not take the name, or the call threw) keeps the
            	// screen open, so the user can try again.
            	return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// The dialog is dismissed before the result is checked, so it also closes on failure.
        	_pd.dismiss();            
        	if (result == null) {
        		CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.please_try_again));
        		return;
        	}
        	// Result 102 carries the new name under "username".
        	Intent resultIntent = new Intent(context, EditUserNameActivity.class);
			resultIntent.putExtra("username", userName);
            setResult(102, resultIntent);
            finish();
        }
        
		@Override
        protected void onPreExecute() {        
			// Not cancelable, so the user cannot leave the screen while the request runs.
			_pd = ProgressDialog.show(EditUserNameActivity.this, "", getString(R.string.login_please_wait), true, false);
        }
    }
}
