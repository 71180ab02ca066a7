// Stand-in for the countrypicker library's CountryPickerListener (the maker's own library, not
// served): told the country picked in a CountryPicker.
package in.zallezo.countrypicker;

public interface CountryPickerListener {

    /** The country's display name and its ISO 3166 alpha-2 code, e.g. ("India", "IN"). */
    void onSelectCountry(String name, String code);
}
