/*
 * A dialog that lists the saved codes from the data store's loader, leaving out one code, and
 * passes the code of the tapped row to the host activity. onAttach takes the host as listener.
 * onCreate restores the code to leave out, builds an empty adapter and starts the loader.
 * onLoadFinished appends rows to the adapter, and onCreateDialog binds that adapter to an
 * AlertDialog list. Because the adapter exists before the dialog, rows that load early or late
 * both show up.
 */
package com.Zallezo.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.R;

import java.util.ArrayList;

public class ZPSelectZallezoDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host activity, cast in onAttach; it gets the code, not the row position.
     */
    private OnSourceZallezoSelectedListener mListener;
    private ArrayAdapter<String[]> mAdapter;
    /**
     * Restored from the arguments in onCreate, so it holds the same value after the fragment is
     * recreated.
     */
    private String mZallezoToIgnore;

    /**
     * The id is local to this fragment's LoaderManager.
     */
    private static int ZIPPRS_LOADER = 123;

    public static ZPSelectZallezoDialog newInstance(String zallezoToIgnore) {
        ZPSelectZallezoDialog zallezoDialog = new ZPSelectZallezoDialog();
        // Kept in the arguments as well as the field, so a recreated fragment still leaves it out.
        zallezoDialog.mZallezoToIgnore = zallezoToIgnore;
        Bundle args = new Bundle();
        args.putString("zallezoToIgnore", zallezoToIgnore);
        zallezoDialog.setArguments(args);
        return zallezoDialog;
    }

    public interface OnSourceZallezoSelectedListener {
        void onSourceZallezoSelected(String zallezoCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnSourceZallezoSelectedListener, or this cast throws
        // ClassCastException.
        mListener = (OnSourceZallezoSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mZallezoToIgnore = getArguments().getString("zallezoToIgnore");

        // The backing list starts empty and is filled only by onLoadFinished.
        mAdapter = new ArrayAdapter<String[]>(getActivity(), R.layout.zp_compact_zallezo_strip, new ArrayList<String[]>()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View myView = convertView;

                // A recycled row view is reused, and a new one is inflated only when the list has
                // none to hand back.
                if (myView == null)
                    myView = LayoutInflater.from(getActivity()).inflate(R.layout.zp_compact_zallezo_strip, parent, false);

                String[] info = getItem(position);
                ((TextView) myView.findViewById(R.id.title)).setText(info[0]);
                ((TextView) myView.findViewById(R.id.zallezo_code)).setText(info[1]);

                return myView;
            }
        };

        // Loading starts in onCreate, before the dialog exists; results are added straight into
        // the adapter the dialog will show.
        getLoaderManager().initLoader(ZIPPRS_LOADER, null, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // Element 1 of the row array is the code and element 0 is the title, so
                        // the host receives the code.
                        mListener.onSourceZallezoSelected(mAdapter.getItem(position)[1]);
                    }
                })
                .setTitle(getString(R.string.msg_select_zallezo))
                .create();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ZPDataStoreProvider.getDefaultDataStore().getLoader(getActivity(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // An empty or null cursor adds no rows.
        if (cursor != null && cursor.moveToFirst()) {

            do {
                // Column 2 is read as the title and column 1 as the code, the same mapping
                // ZPNavigationDialog uses.
                String zallezoTitle = cursor.getString(2);
                String zallezoCode = cursor.getString(1);

                // Rows whose code equals mZallezoToIgnore are left out. A null ignore value keeps
                // every row.
                if (!zallezoCode.equals(mZallezoToIgnore)) {
                    // Each loaded row is appended to the rows already in the adapter; nothing is
                    // cleared first.
                    mAdapter.add(new String[]{zallezoTitle, zallezoCode});
                }

            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
