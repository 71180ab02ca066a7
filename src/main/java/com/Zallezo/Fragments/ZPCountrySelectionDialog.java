/*
 * Shows a searchable list of countries in an alert dialog, passes the tapped country's name to a
 * listener, and then closes. Each entry of the country_name_with_codes array is a
 * semicolon-separated string whose second field is the prefix and whose third is the name. Text
 * typed into the search field goes through onTextChanged to the adapter's single cached Filter,
 * which rebuilds the visible rows from an unchanging full copy of the array. The listener lives
 * only in a field, so it has to come from newInstance, setListner or the host in onAttach before a
 * row is tapped.
 */
package com.Zallezo.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZPCountrySelectionDialog extends DialogFragment
implements TextWatcher
{
	/**
	 * Public tag string, available for adding or finding this dialog in a fragment manager.
	 */
	public static String TAG = "ZPCountrySelectionDialog";

	private CountryAdapter mAdapter = null;
	private ZPCountrySelectionListner mListner = null;
	/**
	 * Read each time a row is bound, so set it before the list first draws; when true, the prefix
	 * view keeps whatever text the layout or a recycled row already holds.
	 */
	private boolean mShowOnlyCountryName = false;

	/**
	 * The listener goes into a field, not the arguments bundle, so it is not kept when the system
	 * recreates the fragment.
	 */
	public static ZPCountrySelectionDialog newInstance(ZPCountrySelectionListner listner)
	{
		ZPCountrySelectionDialog diag = new ZPCountrySelectionDialog();
		diag.setListner(listner);

		return diag;
	}

	public void setListner(ZPCountrySelectionListner listener)
	{
		this.mListner = listener;
	}

	public ZPCountrySelectionListner getListner()
	{
		return this.mListner;
	}

	public void showOnlyCountryName(boolean country)
	{
		this.mShowOnlyCountryName = country;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater theInflater = LayoutInflater.from(getActivity());
		View theAddTypeView = theInflater.inflate(R.layout.zp_country_selection, null);
		ListView theCountryList = (ListView) theAddTypeView.findViewById(R.id.country_list);


		//create the adapter
		this.mAdapter = new CountryAdapter(getActivity());
		//attach it to the list
		theCountryList.setAdapter(mAdapter);
		// The handler reads the name back from the row's view, so the listener receives only the
		// displayed third field, not the whole entry.
		theCountryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TextView theTemp = (TextView) view.findViewById(R.id.country_name);
				String country = theTemp.getText().toString();
				
				ZPCountrySelectionDialog.this.selectCountry(country);
				
			}
		});
		//add listner for the country search
		((EditText)theAddTypeView.findViewById(R.id.search_field)).addTextChangedListener(this);
	
		//inflate the view and attach the custom view to the alert
		theBuilder.setView(theAddTypeView);
		
		//return the created view
		return(theBuilder.create());
	}
	
	
	/**
	 * Needs a listener to be set; it is notified before the dialog is dismissed.
	 */
	protected void selectCountry(String theName)
	{
		getListner().onCountrySelected(theName);	
		this.dismiss();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A dialog restored after rotation has lost its listener; every caller passes its host
		if (this.mListner == null && context instanceof ZPCountrySelectionListner)
		{
			this.mListner = (ZPCountrySelectionListner) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	public interface ZPCountrySelectionListner
	{
		public void onCountrySelected(String nameWithPrefix);
	}

	private class CountryAdapter extends ArrayAdapter<String>
	{
		private Context mContext;
		/**
		 * Fixed-size full list that every filter pass starts from, so deleting search text widens
		 * the results again; the adapter's own list is a separate, mutable copy.
		 */
		private final List<String> mContryList;
		private Filter mNameFilter = null;


		public CountryAdapter(Context context)
		{
			// A new ArrayList is passed because clear and addAll in publishResults need a
			// resizable list, which Arrays.asList does not provide.
			super(context, 0, new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.country_name_with_codes))));
			this.mContryList = Arrays.asList(context.getResources().getStringArray(R.array.country_name_with_codes));
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled, and a new one is inflated only when no old view is offered.
			if (convertView == null)
			{
				LayoutInflater theInflater = LayoutInflater.from(this.mContext);
				convertView = theInflater.inflate(R.layout.zp_countryselection_item, parent, false);
			}

			//set the country name and, unless hidden, its prefix
			String[] temp = this.getItem(position).split(";");
			((TextView) convertView.findViewById(R.id.country_name)).setText(temp[2]);
			
			if(!ZPCountrySelectionDialog.this.mShowOnlyCountryName)
			{
				((TextView) convertView.findViewById(R.id.prefix)).setText(temp[1]);
			}
			return convertView;
		}

		/**
		 * @return a Filter that filters contry list elements (by country name) that starts with the text the user has entered
		 */
		@Override
		public Filter getFilter()
		{
			// The filter is built once and then returned on every call, so each keystroke from
			// onTextChanged reuses the same instance.
			if(this.mNameFilter != null)
			{
				return this.mNameFilter;
			}
			Filter nameFilter = new Filter()
			{			
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
					FilterResults theFilterResult = new FilterResults();
					
					List<String> currentValues = new ArrayList<>();
					
					for(String currValue : mContryList)
					{
						String theCurrValue = currValue.split(";")[2];

						// Case-insensitive prefix match on the name only: "ca" keeps "Canada" but
						// not "Africa", and an empty constraint matches every entry, which
						// restores the full list.
						if(theCurrValue.toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							currentValues.add(currValue);
						}
					}

					theFilterResult.values = currentValues;
					theFilterResult.count = currentValues.size();

					return theFilterResult;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results)
				{
					// Clearing and then adding replaces the shown rows with the filtered ones, and
					// the adapter notifies the list of the change.
					CountryAdapter.this.clear();
					CountryAdapter.this.addAll((ArrayList<String>) results.values);
				}
			};			

			this.mNameFilter = nameFilter;
			return nameFilter;
		}
	}

	/**
	 * Unused TextWatcher callbacks are left empty, because filtering is driven from onTextChanged.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Passes the whole current text each time, so the filter always matches against the full
		// search string.
		this.mAdapter.getFilter().filter(s);
	}
}
