package net.torrevex.partner.ap.activities.list;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Vector;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.mappers.DBContactsMapper;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.util.ThreadIdGenerator;

/**
 * Asks for the recipient's id and opens the conversation with it, passing on the shared or
 * forwarded content it was started with. An id that is neither a contact nor known to the server
 * is refused.
 */
public class NewMessageActivity extends CashewnutActivity {

    private EditText recipient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recipient = (EditText) findViewById(R.id.new_message_to);
        findViewById(R.id.new_message_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRecipient();
            }
        });
    }

    void checkRecipient() {
        String id = recipient.getText().toString().trim().toLowerCase();
        if (id.length() < 3 || !id.matches(AppConfiguration.ID_PATTERN)) {
            CashewnutApplication.showShortToast(this, getString(R.string.valid_cashewnut_id));
            return;
        }
        String name = DBContactsMapper.getInstance().getContact(id).getFirstName();
        if (name != null && !name.trim().equals("")) {
            openConversation(id);
        } else if (CashewnutApplication.isNetworkConnected()) {
            new CheckIdTask().execute(id);
        } else {
            CashewnutApplication.showShortToast(this, getString(R.string.no_interner_connection));
        }
    }

    void openConversation(String id) {
        Vector<String> toIds = new Vector<String>();
        toIds.add(id);
        Intent intent = new Intent(this, ConversationViewActivity.class);
        intent.putExtra("from", cashewnutId);
        intent.putExtra("to", id);
        intent.putExtra("threadId", ThreadIdGenerator.getThreadId(cashewnutId, toIds));
        intent.putExtra("groupId", "");
        for (String key : new String[]{"filePath", "mimeType", "forwarded_message", "forwarded_attchment"}) {
            intent.putExtra(key, getIntent().getStringExtra(key));
        }
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Stores the profile as a contact when the server knows the id. */
    class CheckIdTask extends AsyncTask<String, Void, Boolean> {
        String id;

        @Override
        protected Boolean doInBackground(String... ids) {
            id = ids[0];
            return AccountHandler.getInstance().getNameFromSthithi(torrevexDataModel.getTorrevexId(), torrevexDataModel.getPassword(), id);
        }

        @Override
        protected void onPostExecute(Boolean known) {
            if (known) {
                openConversation(id);
            } else {
                CashewnutApplication.showShortToast(NewMessageActivity.this, getString(R.string.message_compose_not_exist));
            }
        }
    }
}
