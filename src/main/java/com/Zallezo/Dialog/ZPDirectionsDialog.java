/*
 * Shows an AlertDialog built around the dialog_navigate_select layout, with an OK button and the
 * progress bar set visible. Each call to showDirections inflates a new layout and replaces the
 * stored view references with the ones found in it.
 */
package com.Zallezo.Dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zallezo.R;

public class ZPDirectionsDialog {

    private Context mContext;

    private TextView header_text;
    private ProgressBar progress;
    private Button ok_button;
    private RelativeLayout from_tappable_area;
    private TextView from_location;
    private ViewGroup vg;


    public ZPDirectionsDialog(Context ctx){
        mContext = ctx;
    }

    public void showDirections(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_navigate_select,null);
        // A null listener means OK has no action of its own, and the AlertDialog simply closes
        // when it is pressed.
        builder.setPositiveButton("OK", null);
        builder.setView(v);

        header_text = (TextView) v.findViewById(R.id.header_text);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        ok_button = (Button) v.findViewById(R.id.ok_button);
        from_tappable_area = (RelativeLayout) v.findViewById(R.id.from_tappable_area);
        from_location = (TextView) v.findViewById(R.id.from_location);

        vg = (ViewGroup) v.findViewById(android.R.id.content);

        progress.setVisibility(View.VISIBLE);

        // builder.show creates the dialog and displays it in one step, so no dialog reference is
        // kept.
        builder.show();

    }
}
