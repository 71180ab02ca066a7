/*
 * A list dialog that shows ZallezoDirection rows (title over code) and reports the tapped row's
 * index to an OnSelectedListener. newInstance stores the list in the arguments, and onCreateDialog
 * reads it back, builds an adapter that starts empty and fills it through refreshAdapter.
 * refreshData replaces the list later: before onCreateDialog it only rewrites the arguments, and
 * afterwards it rebuilds the adapter rows and notifies the list. The listener has to be set before
 * a row is tapped, because the click handler calls it directly.
 */
package com.Zallezo.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Zallezo.Model.ZallezoDirection;
import com.Zallezo.R;

import java.util.ArrayList;

public class SingleZallezoDialog extends AppCompatDialogFragment {

    /**
     * Stays null until onCreateDialog runs; refreshData takes that null to mean the dialog has not
     * been built yet.
     */
    private ArrayAdapter<String[]> mAdapter;

    /**
     * Gets the position of the tapped row. It is a plain field set through the setter and is not
     * kept in the arguments.
     */
    OnSelectedListener selectedListener;


    private ArrayList<ZallezoDirection> data;

    public interface OnSelectedListener {
        public void onSelect(int position);
    }

    public void setOnSelectedListener(OnSelectedListener l) {
        selectedListener = l;
    }


    /**
     * The title goes in under "dwelling_name" and the list under "data", which is the key
     * onCreateDialog and refreshData both use.
     */
    public static SingleZallezoDialog newInstance(String dwellingName, ArrayList<ZallezoDirection> data) {
        Bundle args = new Bundle();
        args.putSerializable("dwelling_name", dwellingName);
        args.putSerializable("data", data);

        SingleZallezoDialog dialog = new SingleZallezoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The list passed in becomes the source for later rebuilds. A dialog shown but not created
     * yet (the rows loaded in between) takes it from its arguments in onCreateDialog.
     */
    public void refreshData(ArrayList<ZallezoDirection> data) {
        this.data = data;
        if (mAdapter == null) {
            getArguments().putSerializable("data", data);
            return;
        }
        refreshAdapter();
        mAdapter.notifyDataSetChanged();
    }

    private void refreshAdapter() {
        // A null or empty list returns before clear, so the rows already shown stay put; for
        // example, refreshData with an empty list leaves the previous rows on screen.
        if (data != null && data.size() > 0) {
            mAdapter.clear();
            for (ZallezoDirection zallezoDirection : data) {
                // Each row becomes a two-element array with the title at index 0 and the code at
                // index 1, which is the order getView reads.
                mAdapter.add(new String[]{zallezoDirection.title, zallezoDirection.zallezoCode});
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        getArguments().getString("dwelling_name");
        data = (ArrayList<ZallezoDirection>) getArguments().getSerializable("data");
        // The backing list starts empty; rows come only from refreshAdapter, which is called just
        // below and again on every later refreshData.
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
        refreshAdapter();

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.zp_select_title, null);
        return new AlertDialog.Builder(getActivity())
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the adapter position. Rows are added in list order, so it is
                        // also the index into the list, e.g. tapping the third row passes 2.
                        selectedListener.onSelect(which);
                    }
                })
                .setCustomTitle(headerView)
                .create();
    }
}
