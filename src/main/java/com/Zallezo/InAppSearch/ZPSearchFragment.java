/*
 * Shows a search box above a list. While the box is empty, the list holds recent queries; once
 * text is typed, it holds results for that text. Each text change replaces mAdapter with a new
 * recents-type or results-type adapter when the mode flips, asks ZPSearchLogic for a cursor, and
 * the matching callback toggles the message, no-match and recents-header views before handing the
 * cursor to the adapter. The adapter's type string chooses the row layout and which cursor columns
 * hold the title and code. The host activity, cast to the listener interface, doubles as the
 * context and receives cancel, search-action and item-click events. showTempZallezoModels and
 * onSearchStarted/onSearchCompleted let the host show model lists and progress.
 */
package com.Zallezo.InAppSearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link Fragment} subclass to show all search results.
 *
 * Activities that contain this fragment must implement the
 * {@link com.Zallezo.InAppSearch.ZPSearchFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ZPSearchFragment extends Fragment {
    
    /**
     * Set in onAttach and cleared in onDetach; it also serves as the Activity passed to adapters,
     * the search logic and the keyboard helper.
     */
    private OnFragmentInteractionListener mListener;

    private ListView mSearchResultsListView;
    private TextView mSearchMessage;
    private TextView mNoMatch;
    /**
     * The layout's own no-match text, saved so that onSearchCompleted can restore it after
     * onSearchStarted replaces it with a progress label.
     */
    private CharSequence mNoMatchText;
    private ZPSearchResultsAdapter mAdapter;
    private ProgressBar mSearchProgress;
    /**
     * The latest box text, read by bindView to highlight the query's words in results.
     */
    private String mSearchQuery;
    private ZPSearchLogic mLogic;
    private View mRecentQueriesHeader;
    
    /**
     * Type tags for ZPSearchResultsAdapter: one chooses the compact recents layout and its
     * columns, the other the detailed results layout with highlighting.
     */
    private String RECENT_QUERIES_ADAPTER = "recent_queries_adapter";
    private String SEARCH_QUERY_RESULTS_ADAPTER = "search_query_results_adapter";
    
    /**
     * With no recent entries, shows the search prompt and hides the header; otherwise shows the
     * recents header. changeCursor closes any cursor the adapter held before.
     */
    private ZPSearchLogic.ZPRecentSearchQueriesCallback mRecentQueriesCallback = new ZPSearchLogic.ZPRecentSearchQueriesCallback() {
		@Override
		public void onRecentSearchQueriesFetched(Cursor cursor) {
			if (cursor == null || cursor.getCount() == 0) {
				mRecentQueriesHeader.setVisibility(View.GONE);
				mNoMatch.setVisibility(View.GONE);
			    mSearchMessage.setVisibility(View.VISIBLE);
				mAdapter.changeCursor(cursor);
			} else {
				mRecentQueriesHeader.setVisibility(View.VISIBLE);
				mSearchMessage.setVisibility(View.GONE);
				mNoMatch.setVisibility(View.GONE);
				mAdapter.changeCursor(cursor);
			}
		}
    };
    
    /**
     * Shows the no-match text only when the results are empty. The recents header is hidden in
     * both cases, since results never come with that header.
     */
    private ZPSearchLogic.ZPSearchQueryCallback mSearchQueryCallback = new ZPSearchLogic.ZPSearchQueryCallback() {
		@Override
		public void onSearchQueryResultsFetched(Cursor cursor) {
			if (cursor == null || cursor.getCount() == 0) {
				mSearchMessage.setVisibility(View.GONE);
			    mNoMatch.setVisibility(View.VISIBLE);
				mAdapter.changeCursor(cursor);
			} else {
				mNoMatch.setVisibility(View.GONE);
				mSearchMessage.setVisibility(View.GONE);
				mAdapter.changeCursor(cursor);
			}
			mRecentQueriesHeader.setVisibility(View.GONE);
		}
    }; 
    
    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view =  inflater.inflate(R.layout.zp_search, container, false);
		ZPTypeface.apply("Roboto-Light", view);
		
		mLogic = new ZPSearchLogic();
		mSearchMessage = (TextView) view.findViewById(R.id.search_text);
		mNoMatch = (TextView) view.findViewById(R.id.empty_text);
		mNoMatchText = mNoMatch.getText();
		mSearchResultsListView = (ListView) view.findViewById(R.id.search_list_view);
		mSearchProgress = (ProgressBar) view.findViewById(R.id.search_progress);
		mRecentQueriesHeader = view.findViewById(R.id.recents_layout);
		
		// The first adapter is of recents type, to match the initial recents fetch at the end of
		// this method.
		if (mListener != null) {
 	    	mAdapter = new ZPSearchResultsAdapter((Activity) mListener, RECENT_QUERIES_ADAPTER);
 		}
 	    mSearchResultsListView.setAdapter(mAdapter);
		
		final ImageView clearButton = (ImageView) view.findViewById(R.id.clear_text);
		final AutoCompleteTextView searchTextView = (AutoCompleteTextView) view.findViewById(R.id.search_text_view);
		
		
		searchTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Stored before any fetch, so rows bound from the new cursor highlight against the
				// current text.
				mSearchQuery = s.toString();
				if (s.length() == 0) {
	        		clearButton.setVisibility(View.GONE);
	        		
	        		// Going back to empty text from results: changeCursor(null) closes the results
	        		// cursor before the recents adapter replaces it.
	        		if (mAdapter.getType().equals(SEARCH_QUERY_RESULTS_ADAPTER) && mListener != null) {
	        			mAdapter.changeCursor(null);
	        			mAdapter = new ZPSearchResultsAdapter((Activity) mListener, RECENT_QUERIES_ADAPTER);
	     				mSearchResultsListView.setAdapter(mAdapter);
	        		}
	        		if (mListener != null) {
	        			mLogic.getRecentSearchQueries((Activity) mListener, mRecentQueriesCallback);
	        		}
	        		
	        	} else {
	        		clearButton.setVisibility(View.VISIBLE);
	        		
	        		// Going from recents to results swaps in a results adapter. The else branch
	        		// reattaches mAdapter when the list shows another adapter, such as the array
	        		// adapter set by showTempZallezoModels.
	        		if (mAdapter.getType().equals(RECENT_QUERIES_ADAPTER) && mListener != null) {
	        			mAdapter.changeCursor(null);
	        			mAdapter = new ZPSearchResultsAdapter((Activity) mListener, SEARCH_QUERY_RESULTS_ADAPTER);
	     				mSearchResultsListView.setAdapter(mAdapter);
	        		} else if (mSearchResultsListView.getAdapter() != mAdapter) {
	     				mSearchResultsListView.setAdapter(mAdapter);
	        		}
	        		
	        		if (mListener != null) {
	        			// Runs a search on every text change; the callback is called before
	        			// getSearchQueryResults returns.
	        			mLogic.getSearchQueryResults((Activity) mListener, s.toString(), mSearchQueryCallback);
	        		}
	        	}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		}); 
		searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the keyboard's search action is reported and consumed; other actions return
                // false so they get default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mListener != null)
                	{
                    	mListener.onQueried(v.getText().toString());
                	}
                    return true;
                } 
                return false;
            }
        });
		
		mSearchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Moves the adapter's own cursor to the clicked row before a column is read from
				// it.
				Cursor cursor = mAdapter.getCursor();
				cursor.moveToPosition(position);
				// The zallezo code sits in column 1 of the recents cursor and column 2 of the
				// results cursor, matching bindView.
				int index = (mAdapter.getType() == RECENT_QUERIES_ADAPTER) ? 1 : 2;
				if (mListener != null) {
					mListener.onSearchResultItemClicked(cursor.getString(index));
				}
			}
		});
		
		view.findViewById(R.id.search_close).setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  if (mListener != null) {
	        		  // Hides the keyboard before the host is told, while the fragment and its
	        		  // text view are still attached.
	        		  ZPUtils.hideSoftKeyBoard((Activity) mListener, searchTextView);
	        		  mListener.onCancelClicked();
	        	  }
	          };
	      });
		
		clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty text fires onTextChanged, which switches the list back to recent
                // queries.
                searchTextView.setText("");
            }
        });
	      
		if (mListener != null) {
 			mLogic.getRecentSearchQueries((Activity) mListener, mRecentQueriesCallback);
 		}
	      
    	return view;
    }

	public void showTempZallezoModels(final List<ZPZallezoModel> zallezoModels) {
		// Replaces the list's adapter with one backed by the given models. getView inflates a
		// fresh row on every call and ignores convertView.
		mSearchResultsListView.setAdapter(new ArrayAdapter<ZPZallezoModel>(getActivity(), R.layout.zp_zallezo_item_detail, zallezoModels) {
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ZallezoHolder holder = new ZallezoHolder();
			    View view = LayoutInflater.from(getActivity()).inflate(R.layout.zp_zallezo_item_detail, parent, false);
			    holder.address = (TextView) view.findViewById(R.id.zallezo_address);
			    holder.title = (TextView) view.findViewById(R.id.title);
			    holder.zallezoCode = (TextView) view.findViewById(R.id.zallezo_code);
			    final ZPZallezoModel zallezoModel = getItem(position);
			    holder.title.setText(zallezoModel.getTitle());
			    holder.zallezoCode.setText(zallezoModel.getZallezoCode());
			    holder.address.setText(zallezoModel.getAddress().getFormattedAddress());
			    
			    view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// Adds the zallezo to received only when it is not already in recents,
							// then reports its code.
							if (!ZPZallezoManager.getSharedInstance().isZallezoInRecents(zallezoModel.getZallezoCode())) {
								ZPDataStoreProvider.getDefaultDataStore().addZallezoToReceived(getActivity(), zallezoModel);
							}
							mListener.onSearchResultItemClicked(zallezoModel.getZallezoCode());
						}
					}
				});
			    
			    return view;
			}
		});
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks then skip every listener call and every Activity-based fetch.
        mListener = null;
    }
    
    public void onSearchCompleted() {
    	// Hides the progress bar and restores the no-match text saved in onCreateView.
    	mSearchProgress.setVisibility(View.GONE);
    	mNoMatch.setText(mNoMatchText);
    }
    
    /**
     * mNoMatch doubles as the progress label; onSearchCompleted restores its message.
     */
    public void onSearchStarted() {
    	mSearchProgress.setVisibility(View.VISIBLE);
    	mNoMatch.setText("Searching...");
    }
    
    /**
     * Builds rows from the cursor. The type fixed at construction decides the layout in newView
     * and the column mapping in bindView; the fragment replaces the adapter instead of changing
     * its type.
     */
    private class ZPSearchResultsAdapter extends CursorAdapter {
    	
    	Pattern pattern;
    	Matcher matcher;
    	String type;
    	String title;
    	String zallezoCode;
    	String address;
    	
    	public ZPSearchResultsAdapter(Context context, String type) {
			// Starts with no cursor; rows appear once a callback passes one through changeCursor.
			super(context, null, true);
			this.type = type;
		}
    	
    	public String getType() {
			return type;
		}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		ZallezoHolder holder = new ZallezoHolder();
    		View view;
    		// Only the results layout has an address view. Recents rows leave holder.address null,
    		// and bindView sets the address only for results.
    		if (getType().equals(SEARCH_QUERY_RESULTS_ADAPTER)) {
    			view = LayoutInflater.from(context).inflate(R.layout.zp_zallezo_item_detail, parent, false);
        		holder.address = (TextView) view.findViewById(R.id.zallezo_address);
        	} else {
        		view = LayoutInflater.from(context).inflate(R.layout.zp_compact_zallezo_strip, parent, false);
        	}
    		holder.title = (TextView) view.findViewById(R.id.title);
		    holder.zallezoCode = (TextView) view.findViewById(R.id.zallezo_code);
		    view.setTag(holder);
    	    return view;
    	}
    	
    	@Override
    	public void bindView(View view, Context context,
				Cursor cursor) {
    		ZallezoHolder holder = (ZallezoHolder) view.getTag();
			if (getType().equals(RECENT_QUERIES_ADAPTER)) {
				// Recents cursor: column 1 is the zallezo code and column 2 the title. Results
				// cursor: 1 title, 2 code, 3 address.
				holder.title.setText(cursor.getString(2));			
				holder.zallezoCode.setText(cursor.getString(1));
			} else {
				// highlight every word of the query in the result fields
				String[] arr = mSearchQuery.trim().split(" +");
				title = cursor.getString(1);			
				zallezoCode = cursor.getString(2);
				address = cursor.getString(3);
				for (String string : arr) {
		    		// Pattern.quote makes each word match as literal text, and CASE_INSENSITIVE
		    		// lets "MAIN" match "Main".
		    		pattern = Pattern.compile(Pattern.quote(string), Pattern.CASE_INSENSITIVE);
		    		matcher = pattern.matcher(title);
					while (matcher.find()) {
		    			// Each match is wrapped wherever it occurs. A word such as "u" can also
		    			// match a letter inside an earlier tag: "<u>Main</u>" becomes
		    			// "<<u>u</u>>Main</<u>u</u>>", and the next two replacements turn that
		    			// back into "<u>Main</u>".
		    			title = title.replace(matcher.group(), "<u>"+matcher.group()+"</u>");
		    			title = title.replaceAll("<<u>u</u>>", "<u>");
		    			title = title.replaceAll("</<u>u</u>>", "</u>");				
					}
					matcher = pattern.matcher(zallezoCode);
		    		while (matcher.find()) {
		    			zallezoCode = zallezoCode.replace(matcher.group(), "<u>"+matcher.group()+"</u>");
		    			zallezoCode = zallezoCode.replaceAll("<<u>u</u>>", "<u>");
		    			zallezoCode = zallezoCode.replaceAll("</<u>u</u>>", "</u>");
		    		}
		    		matcher = pattern.matcher(address);
		    		while (matcher.find()) {
		    			// Addresses are highlighted in bold instead of underlined, with the same
		    			// tag repair for the word "b".
		    			address = address.replace(matcher.group(), "<b>"+matcher.group()+"</b>" );
		    			address = address.replaceAll("<<b>b</b>>", "<b>");
		    			address = address.replaceAll("</<b>b</b>>", "</b>");
		    		}
				}
				// Html.fromHtml turns the inserted tags into styled text.
				holder.title.setText(Html.fromHtml(title));
				holder.zallezoCode.setText(Html.fromHtml(zallezoCode));
				holder.address.setText(Html.fromHtml(address));
			}
		}
    	
    }
    
    /**
     * Caches a row's text views as the view tag, so bindView can skip findViewById.
     */
    private class ZallezoHolder {
    	TextView title;
    	TextView address;
    	TextView zallezoCode;
    }

    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        
        public void onCancelClicked();
        public void onQueried(String query);
        /**
         * Receives the code from the clicked cursor row or from the clicked model in
         * showTempZallezoModels.
         */
        public void onSearchResultItemClicked(String zallezoCode);
    }

}
