package net.torrevex.partner.ap.activities;

import android.os.Bundle;

/**
 * The main screen opened on the contacts page, to pick who gets a shared or forwarded item. Up
 * closes it (ContactsFragment handles home).
 */
public class ContactTabsActivity extends MainTabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Selected after the pager's first layout, so the contacts page has its view and loads.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(1);
            }
        });
    }
}
