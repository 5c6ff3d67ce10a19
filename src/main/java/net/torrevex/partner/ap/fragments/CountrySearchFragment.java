/*
 * Loads countries.csv from the assets into memory when the view is created, keeping rows with at
 * least three fields. Each text change filters that list into a second list and refills the
 * adapter from it. The two stay index-aligned, so a tapped position maps straight to its row. The
 * chosen country is posted through NotificationCenter as an Intent with name, code and
 * abbreviation, and the fragment is then popped off the back stack.
 */
package net.torrevex.partner.ap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.search.CSVReader;
import net.torrevex.partner.ap.util.NotificationCenter;
import net.torrevex.partner.ap.util.TorrevexLog;

/**
 * Country picker: the rows of assets/countries.csv (name, two-letter code, dialing code), filtered by
 * the typed text; the choice is posted as NotificationCenter.selectCountry.
 */
public class CountrySearchFragment extends Fragment implements TextWatcher, AdapterView.OnItemClickListener {

    private static String TAG = "CountrySearchFragment";
    /**
     * Every valid row from the file, in file order.
     */
    private final List<String[]> countries = new ArrayList<String[]>();
    /**
     * The rows matching the current text. Index i here is the adapter's entry i, which onItemClick
     * relies on.
     */
    private final List<String[]> shown = new ArrayList<String[]>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_search, container, false);
        // Cleared so a recreated view does not read the file into the list twice.
        countries.clear();
        try {
            CSVReader reader = new CSVReader(new InputStreamReader(getActivity().getAssets().open("countries.csv"), StandardCharsets.UTF_8));
            String[] next;
            while ((next = reader.readNext()) != null) {
                // Rows with fewer than three fields are dropped, so indexes 0-2 are always present
                // later.
                if (next.length >= 3) {
                    countries.add(next);
                }
            }
            reader.close();
        } catch (IOException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        // Created before afterTextChanged is first called below, since that method fills it.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) view.findViewById(R.id.country_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        EditText search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(this);
        // Fills the list once with the current text; an empty string is contained in every name,
        // so all rows show.
        afterTextChanged(search.getText());
        return view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, case-insensitive substring match on the name. For example, " IND " becomes
        // "ind", which matches "India".
        String typed = s.toString().trim().toLowerCase();
        // Both lists are cleared together so they stay aligned.
        shown.clear();
        adapter.clear();
        for (String[] country : countries) {
            if (country[0].toLowerCase().contains(typed)) {
                shown.add(country);
                // Shows the name with its dialing code, so a row "India","IN","91" appears as
                // "India (+91)".
                adapter.add(country[0] + " (+" + country[2] + ")");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexed through shown, not countries, because the list displays only the filtered rows.
        String[] country = shown.get(position);
        Intent data = new Intent();
        data.putExtra("Country", country[0]);
        data.putExtra("Code", country[2]);
        data.putExtra("Abbr", country[1]);
        // The data is posted before the pop, so listeners get the choice while this fragment is
        // still on the stack.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.selectCountry, data);
        getFragmentManager().popBackStack();
    }
}
