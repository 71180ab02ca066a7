package com.Zallezo.Core.Datastore;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;

import java.util.ArrayList;

/**
 * Builds the left and right swipe menus for a zallezo strip and forwards clicks. Each call inflates
 * new views, so no view is shared between strips.
 */
public class ZPSwipeMenuItemsProviderAndHandler implements ZPZallezoStrip.OnSwipeMenuItemClickedListener,
        ZPZallezoStrip.SwipeMenuItemsProvider {
    @Override
    public ArrayList<View> getLeftMenuItems(ZPZallezoModel model) {


        ArrayList<View> leftItems = new ArrayList<View>();
        if (model.getType() == 5) {
            leftItems = new ArrayList<View>();
        }

        // The view id is the action id passed to ZPZallezoActionsHandler on click.
        View edit = LayoutInflater.from(ZPApplication.getContext()).inflate(R.layout.zp_vertical_menuitem, null);
        edit.setId(19);
        ((TextView) edit.findViewById(R.id.text)).setText(R.string.btn_edit);
        ((ImageView) edit.findViewById(R.id.icon)).setImageResource(R.drawable.ic_edit_wht);
        leftItems.add(edit);

        View copyCode = LayoutInflater.from(ZPApplication.getContext()).inflate(R.layout.zp_vertical_menuitem, null);
        // The ids 16 to 19 must stay distinct across both menus, because a click is resolved by id
        // alone.
        copyCode.setId(18);
        ((TextView) copyCode.findViewById(R.id.text)).setText(R.string.btn_copy);
        ((ImageView) copyCode.findViewById(R.id.icon)).setImageResource(R.drawable.ic_copy);
        leftItems.add(copyCode);


        return leftItems;
    }

    @Override
    public ArrayList<View> getRightMenuItems(ZPZallezoModel model) {
        ArrayList<View> rightItems = new ArrayList<View>();

        // Inflated with a null parent, so the layout_ attributes on the item's root are ignored
        // and the strip decides placement.
        View share = LayoutInflater.from(ZPApplication.getContext()).inflate(R.layout.zp_vertical_menuitem, null);
        share.setId(16);
        ((TextView) share.findViewById(R.id.text)).setText(R.string.btn_share);
        ((ImageView) share.findViewById(R.id.icon)).setImageResource(R.drawable.ic_share);

        View navigate = LayoutInflater.from(ZPApplication.getContext()).inflate(R.layout.zp_vertical_menuitem, null);
        navigate.setId(17);
        ((TextView) navigate.findViewById(R.id.text)).setText(R.string.btn_navigate);
        ((ImageView) navigate.findViewById(R.id.icon)).setImageResource(R.drawable.ic_navigate);


        rightItems.add(share);
        rightItems.add(navigate);

        return rightItems;
    }

    /**
     * The swiped zallezo's model is passed along with the id, so the action applies to that zallezo
     * and not to any shared state.
     */
    @Override
    public void onSwipeMenuItemClicked(View menuItem, ZPZallezoModel model) {
        ZPZallezoActionsHandler.getSharedInstance()
                .handleAction(model, menuItem.getId());
    }
}
