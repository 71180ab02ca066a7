/*
 * Lists buildings near a given location so the user can pick one for a new building Zallezo.
 * onCreate reads the "location" extra and sets up an empty list showing a loading message. It then
 * asks the REST provider for nearby buildings within a configured radius and count. The callback
 * stores the result in mZallezoModels, which the inner adapter reads by position. Tapping a row
 * logs the choice and opens ZPBuildingZallezoAddressActivity with that building, and the
 * flow-finished broadcast closes this screen when that step ends.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;

import java.util.List;

public class ZPBuildingZallezoNearbyActivity extends ZPPostLoginActivity implements AdapterView.OnItemClickListener, ZPActivityInterface, ZPHeaderFragment.OnHeaderFragmentInteractionListener {
    /**
     * Null until a fetch succeeds; the adapter reports zero rows while it is null.
     */
    private List<ZPZallezoModel> mZallezoModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState,R.layout.zp_activity_building_zallezo_nearby,this);

        // Sent by ZPBuildingZallezoAddressActivity.finish(); onLocalBroadcast closes this screen
        // when it arrives.
        registerLocalReceiver("com.zallezo.finishedbuildingzipprflow");

        if (savedInstanceState == null) {
            ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(
                    Integer.valueOf(R.drawable.ic_back), null, "Select your building");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.header_layout, headerFragment).commit();
        }

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras holding a Location under "location".
        Location location = (Location) extras.get("location");

        ListView listView = (ListView) findViewById(R.id.list_view);
        final ListViewAdapter adapter = new ListViewAdapter();
        final TextView emptyText = (TextView) findViewById(R.id.empty_text);
        // With no rows the ListView shows emptyText, first as a loading message and later as the
        // no-buildings message.
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        emptyText.setText(R.string.loadingmsg_fetching_nearby_zipprs);

        // Fetch the Nearby Zipprs
        final int limit = ZPConfig.getSharedInstance().getBuldingSearchResultsLimit();
        // The config value is scaled by 1000 and truncated; for example 1.5 gives 1500 meters and
        // 0.25 gives 250.
        final int radius = (int) (ZPConfig.getSharedInstance().getSearchRadiusForAddBuilding() * 1000); // in meters.

        ZPZallezoRestAPIProvider.getSharedInstance().fetchNearbyBuildingZipprs(
                this, location, radius, limit, new ZPZallezoRestAPIInterface.FetchNearbyZipprsCallback() {
                    @Override
                    public void onFetchNearbyBuildingsCompleted(List<ZPZallezoModel> buildings, ZPException exception) {

                        // The result can arrive after the user has left; a finishing activity is
                        // not updated.
                        if (ZPBuildingZallezoNearbyActivity.this.isFinishing()) {
                            return;
                        }

                        if (exception == null) {
                            // An empty list keeps the empty view visible but changes its text to
                            // say no buildings were found.
                            if (buildings.isEmpty()) {
                                emptyText.setText(R.string.msg_no_buildings_found);
                            }
                            mZallezoModels = buildings;
                            adapter.notifyDataSetChanged();
                        } else {
                            // Any fetch error ends this screen, since there is nothing left to
                            // choose from.
                            Toast.makeText(ZPBuildingZallezoNearbyActivity.this, R.string.err_generic, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });

    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        // On Back Pressed
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View view) {

    }

    @Override
    public void onLocalBroadcast(Intent intent) {
        if(intent.getAction().equals("com.zallezo.finishedbuildingzipprflow")) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes mZallezoModels directly. Rows exist only after a successful fetch has
        // filled it.
        ZPZallezoModel model = mZallezoModels.get(position);

        // Logs the choice with action code 602, an empty first code and the building code second.
        ZPTransactions.getSharedInstance().handleActionWithZallezoCode("" ,
                602, model.getZallezoCode() ,this) ;

        Intent intent = new Intent(this, ZPBuildingZallezoAddressActivity.class);
        // Same extra key that ZPBuildingZallezoAddressActivity reads with getParcelableExtra.
        intent.putExtra("zallezoModel", model);
        startActivity(intent);
    }

    @Override
    public int getActionId() {
        return 0;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    /**
     * Views of one row, kept as the row's tag so findViewById runs only when a row is inflated.
     */
    private class ZallezoHolder {
        TextView titleText;
        TextView zallezoCodeText;
        TextView addressText;
    }

    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mZallezoModels == null ? 0 : mZallezoModels.size();
        }

        /**
         * Rows are bound from mZallezoModels by position, so neither the item nor its id is used.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ZallezoHolder zallezoHolder = null;

            if (view == null) {
                zallezoHolder = new ZallezoHolder();

                LayoutInflater li = (LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.zp_zallezo_item_detail, viewGroup, false);

                zallezoHolder.titleText = (TextView) view.findViewById(R.id.title);
                zallezoHolder.zallezoCodeText = (TextView) view.findViewById(R.id.zallezo_code);
                zallezoHolder.addressText = (TextView) view.findViewById(R.id.zallezo_address);
                view.setTag(zallezoHolder);
            } else {
                zallezoHolder = (ZallezoHolder) view.getTag();
            }

            ZPZallezoModel zallezoModel = mZallezoModels.get(i);

            zallezoHolder.titleText.setText(zallezoModel.getTitle());
            zallezoHolder.zallezoCodeText.setText(zallezoModel.getZallezoCode());
            zallezoHolder.addressText.setText(zallezoModel.getAddress().getFormattedAddress());
            return view;
        }
    }
}
