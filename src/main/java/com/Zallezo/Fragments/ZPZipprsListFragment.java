/*
 * Displays the zipprs of one type from a cursor loader in a list and reports taps to the host
 * activity. onCreate reads the type from the arguments. onViewCreated builds the cursor adapter,
 * styles the list and tells the host that the fragment exists. onActivityCreated then starts the
 * loader. For MyZallezo, onActivityCreated also requests dynamic content and adds it as a list
 * header when it arrives, and onLoadFinished may swap in a cursor with home and work placeholder
 * rows. The empty view doubles as a sync status display driven by setSyncStatus.
 */
package com.Zallezo.Fragments;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.Adapters.ZPZallezoDataAdapter;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.CustomComponents.ZPDynamicContentView;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Services.ZPFetchServiceIntegrationsList;
import com.Zallezo.Services.ZPServiceIntegrationModel;

import java.util.ArrayList;

/**
 * Shows the zipprs of one type from a cursor loader. MyZallezo lists also get a dynamic-content
 * header and home/work placeholder rows.
 */
public class ZPZipprsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = ZPZipprsListFragment.class.getSimpleName();
    private final static boolean DEBUG = ZPApplication.isDebugMode();

    /**
     * newInstance sets this directly and also stores it in the arguments. onCreate reads it back
     * from the arguments, and that copy is what survives when the fragment is recreated.
     */
    private ZPConstants.Types mType;
    private ZPZallezoDataAdapter mAdapter;

    private ListView mListView ;
    private View mEmptyView;
    /**
     * Chooses the empty-view text and whether the progress bar or the retry control is shown.
     */
    public enum SyncStatus {
        SYNC_IN_PROGRESS, SYNC_COMPLETED, SYNC_FAILED
    }
    /**
     * Id of the single loader in this fragment's loader manager; initLoader reuses an existing
     * loader with this id.
     */
    private static final int ZALLEZO_LOADER = 100;
    private static final String ARG_TYPE = "type";

    public static ZPZipprsListFragment newInstance(ZPConstants.Types type) {
        ZPZipprsListFragment listFrag = new ZPZipprsListFragment();
        listFrag.mType = type;
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        listFrag.setArguments(args);
        return listFrag;
    }

    public ZPConstants.Types getType() {
        return mType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = (ZPConstants.Types) getArguments().getSerializable(ARG_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if ((ZPListFragmentInterface) getActivity() == null) {
            throw new RuntimeException("Activity should extend from ZPListFragmentInterface");
        }
        // onViewCreated runs before this, so mAdapter already exists when onLoadFinished first
        // swaps a cursor into it.
        getLoaderManager().initLoader(ZALLEZO_LOADER, null, this);

        if(mType == ZPConstants.Types.MyZallezo) {
            ZPZallezoRestAPIProvider.getSharedInstance().fetchDynamicContent(getActivity(), null, new ZPFetchServiceIntegrationsList() {
                @Override
                public void onListFetched(ArrayList<ZPServiceIntegrationModel> list, ZPException exception) {
                    // A failed fetch adds nothing, and a callback arriving after the fragment has
                    // lost its activity returns early.
                    if (exception == null) {
                        if(getActivity() == null)
                            return;
                        final ZPDynamicContentView dynamicView = (ZPDynamicContentView) LayoutInflater.from(getActivity()).inflate(R.layout.dynamic_content_view, null);
                        final ZPZallezoDataAdapter adapter = mAdapter;
                        // The adapter is removed before addHeaderView and set again afterwards, so
                        // the list wraps it together with the new header.
                        getListView().setAdapter(null);
                        getListView().addHeaderView(dynamicView);
                        getListView().setAdapter(adapter);

                        // Sizing waits for the first layout so that widths are known, and the
                        // listener removes itself so it runs once. The height becomes the item's
                        // height plus a 16:9 band of the view's width. For example, width 1080 and
                        // item height 200 give 200 + 1080*9/16 = 200 + 607 = 807.
                        dynamicView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                dynamicView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int height = ((View)dynamicView.getItem()).getHeight();
                                int width = dynamicView.getWidth();
                                ViewGroup.LayoutParams params = dynamicView.getLayoutParams();
                                params.height = height + (width * 9 / 16);
                                dynamicView.setLayoutParams(params);
                            }
                        });

                        dynamicView.setContent(list);

                        dynamicView.setOnDynamicContentListner(new ZPDynamicContentView.OnDynamicContentListener() {
                            @Override
                            public void onItemClicked(ZPServiceIntegrationModel model) {
                                // Item taps in the dynamic content are forwarded to the host
                                // activity.
                                getListener().onDynamicContentItemClicked(model);
                            }
                        });

                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView)view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        // The adapter starts without a cursor; onLoadFinished supplies one and onLoaderReset
        // removes it.
        mAdapter = new ZPZallezoDataAdapter(getActivity(), null, 0, mType);
        mListView.setAdapter(mAdapter);

        // The host is told about the fragment before the list styling and empty view are set up.
        getListener().onListFragmentCreated(this);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.setAnimationCacheEnabled(false);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_grey)));
        mListView.setDividerHeight(1);
        mListView.setEmptyView(mEmptyView);

        // Fills the empty view with the completed-state text for this type until a load or caller
        // changes it.
        setSyncStatus(SyncStatus.SYNC_COMPLETED);
    }

    @Override
    public ListView getListView() {
        return mListView != null ? mListView : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.zp_list_fragment_layout, container, false);
    }

    public ZPZallezoDataAdapter getAdapter(){
         return mAdapter;
    }

    public void ZPListFragment(){

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // When a header is present, l.getAdapter() is the wrapping adapter, so the position counts
        // the header. A row item can be a model or a String zallezo code; a code is looked up
        // through the manager.
        Object o = (Object) l.getAdapter().getItem(position);

        // The position passed to the host comes from the wrapping adapter, so it counts any header
        // row.
        if(o instanceof ZPZallezoModel) {
            ZPZallezoModel model = (ZPZallezoModel) l.getAdapter().getItem(position);
            getListener().onItemClicked(getTag(), position, model);
        }
        else if(o instanceof String){
            getListener().onItemClicked(getTag(),position, ZPZallezoManager.getSharedInstance().getModel((String)o));
        }

    }

    public static interface ZPListFragmentInterface {
        public void onListFragmentCreated(ZPZipprsListFragment frag);
        public void onItemClicked(String tag, int position, ZPZallezoModel model);

        void onDynamicContentItemClicked(ZPServiceIntegrationModel serviceIntegrationModel);
    }

    /**
     * Casts the activity on every call, so the host must implement ZPListFragmentInterface or the
     * cast throws.
     */
    protected ZPListFragmentInterface getListener() {
        return (ZPListFragmentInterface) getActivity();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The default data store builds the loader for mType, and its cursor is what the list
        // shows.
        return ZPDataStoreProvider.getDefaultDataStore().getLoader(getActivity(), mType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A MyZallezo list with fewer than two rows, while no personal restore is running, gets
        // placeholder rows. Otherwise, an empty list during a state restore shows the sync
        // progress text.
        if (mType == ZPConstants.Types.MyZallezo && data.getCount() < 2 && !ZPZallezoManager.getSharedInstance().isRestoringPersonalZipprs()) {
            mAdapter.swapCursor(getSuggestedStrips(data));
        } else {
            if (data.getCount() == 0 && ZPZallezoManager.getSharedInstance().isRestoringState()) setSyncStatus(SyncStatus.SYNC_IN_PROGRESS);
            mAdapter.swapCursor(data);
        }
    }

    // Adds "tap to add" placeholder rows for the home and work entries that are missing
    private Cursor getSuggestedStrips(Cursor cursor) {
        // Placeholder rows use these four columns. In the one-row case MergeCursor places them
        // after the real row, and column 2 of the real cursor is read as its title.
        MatrixCursor extras = new MatrixCursor(new String[]{
                "_id",
                "zallezo",
                "title",
                "address"});
        String[] defaultTypes = new String[]{getString(R.string.home), getString(R.string.work)};
        String[] desc = new String[]{getString(R.string.msg_add_home_zallezo), getString(R.string.msg_add_work_zallezo)};
        switch (cursor.getCount()) {
            // With no rows, both placeholders are added, with ids 0 and 1.
            case 0:
                for (int i = 0; i < defaultTypes.length; i++) {
                    Object[] columnValues = new Object[]{i, getString(R.string.msg_tap_to_add), defaultTypes[i], desc[i]};
                    extras.addRow(columnValues);
                }
                return extras;
            case 1:
                cursor.moveToFirst();
                // With one existing row, the missing entry is offered. A title equal to the home
                // string gives index 1 (work); any other title gives index 0 (home).
                int i = (cursor.getString(2).equals(defaultTypes[0])) ? 1 : 0;
                Object[] columnValues = new Object[]{i, getString(R.string.msg_tap_to_add), defaultTypes[i], desc[i]};
                extras.addRow(columnValues);
                return new MergeCursor(new Cursor[]{cursor, extras});
        }
        // Any other count returns only the placeholder rows. onLoadFinished calls this only for
        // counts below two, so only the two cases above are reached from there.
        return extras;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it stops reading data the loader is releasing.
        mAdapter.swapCursor(null);
    }


    /**
     * Relies on the empty view found in onViewCreated having progressbar, try_again and text
     * children.
     */
    public void showEmptyView(String message, boolean isProgressVisible, boolean isRetryVisible) {
        mEmptyView.findViewById(R.id.progressbar).setVisibility(isProgressVisible ? View.VISIBLE : View.GONE);
        mEmptyView.findViewById(R.id.try_again).setVisibility(isRetryVisible ? View.VISIBLE : View.GONE);
        TextView tv = (TextView) mEmptyView.findViewById(R.id.text);
        tv.setText(message);
    }

    public void setSyncStatus(SyncStatus status) {
        // getString needs an attached activity, so without one the status change is ignored.
        if(getActivity() == null)
            return;
        if (status == SyncStatus.SYNC_IN_PROGRESS) {
            showEmptyView(getString(R.string.msg_sync_favorites), true, false);
        } else if(status == SyncStatus.SYNC_FAILED){
            showEmptyView(getEmptyViewtext(status), false, true);
        } else showEmptyView(getEmptyViewtext(status), false, false);
    }

    /**
     * MyZallezo returns empty text on completion, because its list gets placeholder rows instead.
     * Any other type, and the in-progress status, fall through to the empty string.
     */
    private String getEmptyViewtext(SyncStatus status) {

        if (mType == ZPConstants.Types.MyZallezo) {
            if (status == SyncStatus.SYNC_FAILED) {
                return getString(R.string.err_sync_failed);
            } else if (status == SyncStatus.SYNC_COMPLETED) {
                return "";
            }
        } else if (mType == ZPConstants.Types.FavoriteZallezo) {
            if (status == SyncStatus.SYNC_FAILED) {
                return getString(R.string.err_sync_failed);
            } else if (status == SyncStatus.SYNC_COMPLETED) {
                return getString(R.string.msg_empty_favorites);
            }
        } else if (mType == ZPConstants.Types.RecentZallezo) {
            if (status == SyncStatus.SYNC_FAILED) {
                return getString(R.string.err_sync_failed);
            } else if (status == SyncStatus.SYNC_COMPLETED) {
                return getString(R.string.msg_empty_recents);
            }

        }

        return "";
    }

    
}
