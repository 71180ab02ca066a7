/*
 * Supplies the rows of a side menu list from three parallel arrays of eight entries (titles, item
 * ids and icon resources), all indexed by list position. getView chooses a layout from the item id
 * rather than the position. Id 0 gives a profile header, id 5 gives a row showing the count of
 * MyZallezo items from ZPZallezoManager, and every other id gives a plain title-and-icon row. The
 * constructor also starts an asynchronous referral balance fetch, and its callback writes
 * referralBalance once it returns.
 */
package com.Zallezo.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.R;

public class ZPSideMenuAdapter extends BaseAdapter {
    TextView menuLabel;
    ImageView menuIcon;
    /**
     * Parallel to menuTitles and menuIconResIds. getView branches on these ids, so the 0 and 5
     * entries decide which rows become the profile header and the count row.
     */
    Integer[] menuItemIds;
    String[] menuTitles;
    Integer[] menuIconResIds;
    private TextView mProfilename_TextView,mPersonalzippr_numbr_TextView;
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    int referralBalance = 0;int zallezoPoints = 0;
    LayoutInflater inflater;
    Typeface typeface;
    int menuVariant;

    /**
     * Instantiates a new zp side menu adapter.
     *
     * @param menuVariant the menu variant
     */
    public ZPSideMenuAdapter(int menuVariant) {
        menuTitles = new String[] { "","", "Invite Friends", "Zallezo Store","Create Zallezo", "Request Zallezo","Support/Feedback", "Share the Love!" };
        // Ids 0 and 5 sit at positions 0 and 1, and their titles are empty because those rows use
        // their own layouts and never show menuTitles.
        menuItemIds = new Integer[] { 0,5, 1,55,54,56,6, 7};
        menuIconResIds = new Integer[] { R.drawable.ic_sidemenu_home, R.drawable.ic_sidemenu_home,R.drawable.ic_invite_friends_white,
                R.drawable.ic_cart,R.drawable.ic_createzippr,R.drawable.ic_requestzippr,R.drawable.ic_support_white, R.drawable.ic_feedback};
        this.menuVariant = menuVariant;
		inflater = (LayoutInflater) ZPApplication.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		typeface = ZPUtils.getDefaultTypeface(ZPApplication.getContext());
        // This is copied once, when the adapter is built. Later changes to ZPConstants.zallezoPoints
        // are not seen by this adapter.
        zallezoPoints=ZPConstants.zallezoPoints;
            // The result arrives later through the listener. Until then, and if the fetch fails,
            // referralBalance keeps its initial 0.
            mUser.fetchReferralBalance(ZPApplication.getContext(), new ZPUserManagerInterface.OnFetchBalanceListener() {
                @Override
                public void onReferralBalanceFetched(Integer pointsLeft, ZPException exception) {
                    if (null == exception) {
                        referralBalance = pointsLeft;

                    }
                }
            });
	}
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Every row, including the header and the count row, comes from the arrays, so all three
        // must keep the same length of eight or getView will index past the shorter one.
        return menuTitles.length;
    }
    @Override
    public Object getItem(int position) {
        // No item objects are exposed here; a row is identified through getItemId instead.
        return null;
    }
    @Override
    public long getItemId(int position) {
        return menuItemIds[position];
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        // The branch is chosen from menuItemIds[position]; for example, position 1 maps to id 5
        // and gets the count layout.
        if (0 == getItemId(position)) {
        	// Each call inflates a fresh view and does not reuse convertView.
        	view = inflater.inflate(R.layout.zp_sidemenu_profile, null);
        	mProfilename_TextView = (TextView) view.findViewById(R.id.profilename);
        	TextView tvBalance = (TextView) view.findViewById(R.id.balance);
        	tvBalance.setText("");
        	if(position == 0){
        		tvBalance.setText("");
        	}

        	// Anonymous users see a sign-up prompt. Signed-in users see their display name, or a
        	// prompt to update the profile when that name is empty.
        	if(mUser.isAnonymous()){
        		mProfilename_TextView.setText(R.string.msg_signup_login_in_menu);
        	}else if (!mUser.getDisplayName().isEmpty()) {
                mProfilename_TextView.setText(mUser.getDisplayName());
            } else {
                mProfilename_TextView.setText(R.string.msg_tap_to_update_profile);
            }
        	ZPUtils.applyTypeface(typeface,view);
        }else if(5== getItemId(position)){
            view =  inflater.inflate(R.layout.zp_side_menu_personal_zipprs_count, null);
            mPersonalzippr_numbr_TextView=(TextView)view.findViewById(R.id.count);
            int myZallezo_count=0;
           // The count is read each time this row is built, so it reflects the manager's data at
           // that moment.
           myZallezo_count= ZPZallezoManager.getSharedInstance(). getZipprsCountByType(ZPConstants.Types.MyZallezo);
            mPersonalzippr_numbr_TextView.setText(String.valueOf(myZallezo_count));
            ZPUtils.applyTypeface(typeface,view);

        }
        else {
			view = inflater.inflate(R.layout.zp_sidemenu_row, null);
			menuLabel = (TextView) view.findViewById(R.id.sidemenu_list);
			menuIcon = (ImageView) view.findViewById(R.id.imageview);
            final TextView textViewForCount = (TextView) view.findViewById(R.id.additional_info);
			
			// Example: position 3 has id 55, so it shows "Zallezo Store" with the cart icon, and
			// its additional info text is cleared below.
			menuLabel.setText(menuTitles[position]);
			menuIcon.setImageResource(menuIconResIds[position]);
			menuLabel.setTypeface(typeface);
            if(1 == getItemId(position)){
            }else if(55== getItemId(position)){
                textViewForCount.setText("");}



		}
        return view;
    }

}
