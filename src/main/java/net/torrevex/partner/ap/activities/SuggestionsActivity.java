package net.torrevex.partner.ap.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.contacts.ui.SuggestionsFragment;

/**
 * Hosts SuggestionsFragment: the users found among the device's contacts.
 */
public class SuggestionsActivity extends CashewnutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggestions);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.main_suggestions);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.suggestions_container, new SuggestionsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
