/*
 * Lets the user rename a group and closes once the rename is confirmed. onCreate reads the extras
 * "CashewID", "GroupID" and "GroupName", fills the field with the current name and subscribes to
 * updateGroup. Tapping OK runs editGroupName, which hands a rename request to SenderHandler and
 * shows a progress dialog. The screen stays open until didReceivedNotification gets an updateGroup
 * post carrying a GroupModel, then finishes with GROUP_OPERATION. The observer added in onCreate
 * is removed in onDestroy.
 */
package net.torrevex.partner.ap.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.mappers.DBGroupsMapper;
import net.torrevex.partner.ap.model.GroupModel;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;
import net.torrevex.partner.ap.util.ProgressController;

public class EditGroupNameActivity extends CashewnutActivity implements NotificationCenter.NotificationCenterDelegate, View.OnClickListener {
	private static String TAG = "EditGroupNameActivity";

	String cashewId = "";
	String groupId = "";
	String groupName = "";
	/**
	 * Result code set only after a confirmed rename; the Up button finishes with RESULT_OK
	 * instead, so the caller can tell the two apart.
	 */
	public static final int GROUP_OPERATION = 12;

	private EditText etGroupName;
    private Button changeName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_groupname);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		cashewId = getIntent().getStringExtra("CashewID");
		groupId = getIntent().getStringExtra("GroupID");
		groupName = getIntent().getStringExtra("GroupName");

		etGroupName = (EditText) findViewById(R.id.groupname);

        changeName = (Button) findViewById(R.id.btn_ok);
        changeName.setOnClickListener(this);
		findViewById(R.id.RootView);
		etGroupName.setText(groupName);
		// Paired with the removal in onDestroy, so posts stop reaching this screen once it is
		// destroyed.
		NotificationCenter.getInstance().addObserver(this,NotificationCenter.updateGroup);
	}

	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateGroup);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        // Returns true for every item, so the menu treats any item as handled, but only Up
        // finishes the screen.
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
           case R.id.btn_ok :
        	   editGroupName();
        	   break;
        }
    }

	public void editGroupName() {
		try {

			String groupnamea = etGroupName.getText().toString().trim();

			// The network check runs before the name is validated, so an offline tap shows the
			// toast even when the field is blank.
			if(!CashewnutApplication.isNetworkConnected()) {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
				return;
			}

			if(groupnamea==null) {
				return;
			}
			if(groupnamea.trim().equals("")) {
				return;
			}

			// groupId is the server id passed in as "GroupID". Only a record found here with a
			// group id of zero or more is renamed; otherwise the tap does nothing.
			GroupModel gModel = DBGroupsMapper.getInstance().getGroup(groupId, true);

			if(gModel!=null && gModel.getGroupId() > -1) {
				// The comparison ignores case, so changing "Team" to "team" counts as no change
				// and nothing is sent.
				if(groupnamea.equalsIgnoreCase(gModel.getGroupName())) {
					return;
				}
				ProgressController.showProgressDialog(EditGroupNameActivity.this);
				// A new model carries only the local id, the sender, the server id, the new name
				// and the operation.
				final GroupModel gModelsend = new GroupModel();

				gModelsend.setGroupId(gModel.getGroupId());
				gModelsend.setFrom(cashewId);
				gModelsend.setServerGroupId(groupId);
				gModelsend.setGroupName(groupnamea);
				// 5: rename operation
				gModelsend.setOperation(5);

				// onClick already runs on the UI thread, so the send runs at once. A failure is
				// only logged, and the dialog stays up until an updateGroup post arrives.
				runOnUiThread(new Runnable() {
				   public void run() {
					   try {
					    	SenderHandler.getInstance().sendGroup(gModelsend);
					     } catch(Exception e) {
					    	 TorrevexLog.i(TAG+e.getMessage());
					     }
				   }
				});


			}
		} catch (Exception e) {
			TorrevexLog.i(TAG+e.getMessage());
		}
	}
	
	@Override
	public void didReceivedNotification(int id, Object... args) {		
		// Only a GroupModel first argument closes the screen; any other payload is ignored.
		if(args[0] instanceof GroupModel) {
			GroupModel gModel = (GroupModel)args[0];
			ProgressController.dismissProgressDialog();					
			setResult(GROUP_OPERATION);
			finish();
		}		
	}
}
