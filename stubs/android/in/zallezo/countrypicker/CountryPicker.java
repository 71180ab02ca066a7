// Stand-in for the countrypicker library's CountryPicker (the maker's own library, not served):
// a support-library DialogFragment listing the countries of Locale.getISOCountries() by their
// display names; a tap tells the listener (name, ISO code).
package in.zallezo.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";

    private CountryPickerListener mListener;

    public CountryPicker() {
    }

    public static CountryPicker getInstance(String dialogTitle, CountryPickerListener listener) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        picker.mListener = listener;
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String[]> countries = countries();
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i)[0];
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments() == null ? null : getArguments().getString(ARG_TITLE))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onSelectCountry(countries.get(which)[0], countries.get(which)[1]);
                        }
                    }
                })
                .create();
    }

    /** {name, ISO code} of each country, sorted by name in the device's language. */
    private static List<String[]> countries() {
        List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[]{new Locale("", code).getDisplayCountry(), code});
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[0], b[0]);
            }
        });
        return countries;
    }
}
