/*
 * Binds database cursor rows to list views in one of two forms, picked by the cursor's column
 * count. Four-column rows become simple create-zallezo suggestion strips; clicking one opens the
 * home screen with a create action and the row's title. Seven-column rows fill a swipeable
 * ZPZallezoStrip with code, title, address, thumbnail, favorite flag and ownership. newView and
 * bindView both store the cursor position as the view's tag, which the click handler uses to find
 * its row again. getItemViewType keeps the two forms in separate recycling pools.
 */
package com.Zallezo.Adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zallezo.Activities.ZPActivityFactory;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Core.Datastore.ZPSwipeMenuItemsProviderAndHandler;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 *         This class acts as an adapter for all the types of zipprs.
 * 
 */
public class ZPZallezoDataAdapter extends CursorAdapter {

	private static final String TAG = ZPZallezoDataAdapter.class.getSimpleName();
	/**
	 * One instance serves as both the swipe menu item provider and the click listener for every
	 * bound seven-column strip.
	 */
	private ZPSwipeMenuItemsProviderAndHandler mMenuItemsProviderAndHandler;
	private ZPConstants.Types mLayoutType;
	private Context mContext;

	private boolean isScrollListenerEnabled = true;

	/**
	 * Instantiates a new zallezo cursor adapter.
	 */
	public ZPZallezoDataAdapter(Context context, Cursor cursor,
			int flags, ZPConstants.Types type) {
		super(context, cursor, flags);
		mContext = context;
		mLayoutType = type;
		mMenuItemsProviderAndHandler = new ZPSwipeMenuItemsProviderAndHandler();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		// Four-column rows are create-zallezo suggestions: column 1 is the code, 2 the title and 3
		// the address. All other rows follow the seven-column layout used in bindView.
		if (cursor.getColumnCount() == 4) {

			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.zp_zallezo_strip, parent, false);
			// These are hidden for suggestion rows; bindView makes them visible again for
			// seven-column rows.
			view.findViewById(R.id.fav_icon).setVisibility(View.GONE);
			view.findViewById(R.id.progress_loading).setVisibility(View.GONE);
			view.findViewById(R.id.thumbnail_layout).setVisibility(View.GONE);

			TextView zallezo = (TextView) view.findViewById(R.id.zallezo);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zallezo
					.getLayoutParams();
			layoutParams
					.setMargins(
							0,
							0,
							context.getResources()
									.getDimensionPixelOffset(
											R.dimen.margin_small), 0);
			// -1 is RelativeLayout.TRUE, so the code text aligns to both the top and the bottom of
			// the strip and fills its height.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			zallezo.setLayoutParams(layoutParams);

			view.setOnTouchListener(null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ZPActivityFactory.createActivityIntent(
							mContext, "homescreen",
							"com.zallezo.action.createzippr");
					// The tag holds the cursor position set in bindView.
					int index = (Integer) v.getTag();
					Cursor zallezoCursor = (Cursor) getItem(index);
					String title = zallezoCursor.getString(2);
					intent.putExtra("title", title);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
		} else {

			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.zp_zallezo_strip, parent, false);
			((ZPZallezoStrip) view).setSwipeGesture();
		}

		// The parent is cast to ListView here, so this adapter must back a ListView whenever the
		// layout type is not Invalid. The listener makes Universal Image Loader pause loading
		// during flings but not during ordinary scrolls.
		if (mLayoutType != ZPConstants.Types.Invalid && this.isScrollListenerEnabled) {

			PauseOnScrollListener scrollListener = new PauseOnScrollListener(
					ImageLoader.getInstance(), false, true);
			((ListView) parent).setOnScrollListener(scrollListener);
		}
		view.setTag(cursor.getPosition());

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ZPZallezoStrip zallezoStrip = (ZPZallezoStrip) view;
		// The tag is refreshed on every bind because a recycled view still carries the position it
		// was created for, and the click handler reads this tag.
		view.setTag(cursor.getPosition());
		// A four-column cursor with any type other than MyZallezo matches neither branch, so its
		// view keeps whatever text it already had.
		if (mLayoutType == ZPConstants.Types.MyZallezo
				&& cursor.getColumnCount() == 4) {
			String zallezoTitle = cursor.getString(2);
			((TextView) view.findViewById(R.id.title)).setText(zallezoTitle);
			((TextView) view.findViewById(R.id.address1)).setText(cursor
					.getString(3));
			((TextView) view.findViewById(R.id.zallezo)).setText(cursor
					.getString(1));
		}

		else if (mLayoutType != ZPConstants.Types.Invalid
				&& cursor.getColumnCount() == 7) {

			view.findViewById(R.id.fav_icon).setVisibility(View.VISIBLE);
			view.findViewById(R.id.progress_loading).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.thumbnail_layout).setVisibility(
					View.VISIBLE);

			zallezoStrip.setSwipeMenuItemProvider(mMenuItemsProviderAndHandler);
			zallezoStrip.setSwipeMenuItemClickListener(mMenuItemsProviderAndHandler);

			// Ownership is decided by comparing the signed-in user's object id with column 5.
			zallezoStrip.setIsOwnedByLoggedInUser(ZPUserManagerProvider
					.getUser().getObjectId()
					.equals(cursor.getString(5)));
			zallezoStrip.setZallezoCode(cursor.getString(1));
			zallezoStrip.setThumbnailUrl(cursor.getString(6));
			zallezoStrip.setZallezoTitle(cursor.getString(2));
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// text or null in column 3 means not a favorite.
			zallezoStrip.setIsFavorite(Boolean.parseBoolean(cursor
					.getString(3)));
			zallezoStrip.setAddress(cursor.getString(4));
		}
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the shared cursor to this position before the column count
		// is read.
		Cursor zallezoCursor = (Cursor) getItem(position);
		if (zallezoCursor.getColumnCount() == 4) {
			return 0;
		}

		else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values returned by getItemViewType, 0 and 1.
		return 2;
	}

}
