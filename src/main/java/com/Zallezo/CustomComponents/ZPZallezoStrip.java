/*
 * Binds one stored item to a list row: setters fill the title, code, address, favourite icon and
 * thumbnail, while the row keeps only the code and looks the model up whenever an action needs it.
 * Swipe gestures go through a lazily created gesture handler that calls back into this view.
 * Before a side menu shows, its buttons are rebuilt from the menu provider and the row is
 * recoloured by position parity. Taps on the row, image or favourite icon become numbered actions
 * for the shared actions handler, and taps on menu buttons go to the click listener.
 */
package com.Zallezo.CustomComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Gestures.ZPZallezoStripGestureHandler;
import com.Zallezo.Gestures.ZPZallezoStripGestureListener;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Pictures.ZPPicturesLoaderInterface;
import com.Zallezo.Pictures.ZPPicturesManager;
import com.Zallezo.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list row for a zallezo, with swipe menus on both sides. The model is looked up fresh by zallezo
 * code each time it is needed.
 */
public class ZPZallezoStrip extends RelativeLayout implements ZPZallezoStripGestureListener {
	public interface SwipeMenuItemsProvider {
		ArrayList<View> getLeftMenuItems(ZPZallezoModel model);
		ArrayList<View> getRightMenuItems(ZPZallezoModel model);
	}
	
	public interface OnSwipeMenuItemClickedListener {
		void onSwipeMenuItemClicked(View view, ZPZallezoModel model);
	}
	
	/**
	 * Read once when the class loads, so the application context must already be available before
	 * the first strip is created.
	 */
	static final int sunriseOrangeColor = ZPApplication.getContext().
			getResources().getColor(R.color.sunrise_orange);
	static final int indianSummerColor = ZPApplication.getContext().
			getResources().getColor(R.color.indian_summer);

	/**
	 * Shown by setZallezoTitle when the title is null or empty.
	 */
	static final String defaultTitle = ZPApplication.getContext().getString(R.string.no_title);

	Context context = null;
	/**
	 * Package-visible and 0 unless set from outside; only its parity is used, to pick the menu
	 * background colours.
	 */
	int stripPosition = 0;
	ZPZallezoStripGestureHandler gestureHandler = null;
	SwipeMenuItemsProvider menuItemsProvider = null;
	OnSwipeMenuItemClickedListener swipeMenuItemClickListener = null;

	View leftMenuView = null;
	View rightMenuView = null;
	View rootView = null;
	View thumbnailLayout;
	ImageView thumbnail;

	TextView titleView;
	TextView addressView;
	TextView zallezoCodeView;
	ImageView favIcon;
	FrameLayout rightActionsLayout;
	FrameLayout leftActionsLayout;
	ProgressBar progressLoading;


	private String mZallezoCode;
	private String mAddress;
	private String mThumbnailUrl;
	/**
	 * False until setIsOwnedByLoggedInUser is called; it decides the placeholder image and is
	 * passed to the picture loader.
	 */
	private boolean isOwnedByLoggedInUser;

	public ZPZallezoStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// With this as the root, the layout is attached and inflate returns this strip itself, so
		// rootView is this view and its background is what the menu callbacks recolour.
		rootView = LayoutInflater.from(context).inflate(R.layout.zp_zallezo_strip_normal_new, this);
		// Returning true marks every touch reaching this listener as handled, so touches do not
		// fall through to views behind the row.
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
 		
		thumbnailLayout = findViewById(R.id.thumbnail_layout);
		thumbnailLayout.setVisibility(View.VISIBLE);
		thumbnail = (ImageView) findViewById(R.id.thumbnail);
		progressLoading = (ProgressBar) findViewById(R.id.progress_loading);
		titleView = (TextView) findViewById(R.id.title);
		addressView = (TextView) this.findViewById(R.id.address1);
        zallezoCodeView = (TextView) this.findViewById(R.id.zallezo);
		favIcon = (ImageView) this.findViewById(R.id.fav_icon);
		leftActionsLayout = (FrameLayout) findViewById(R.id.left_actions_layout);
		rightActionsLayout = (FrameLayout) findViewById(R.id.right_actions_layout);
		// Both menus start hidden but keep their layout space; the willShow callbacks later switch
		// one to VISIBLE and the other to GONE.
		leftActionsLayout.setVisibility(View.INVISIBLE);
		rightActionsLayout.setVisibility(View.INVISIBLE);
	}

	public void setSwipeGesture () {
		// Registers this strip both as the view to track and as the listener for the gesture
		// callbacks implemented below, creating the handler first if needed.
		getGestureHandler().setView(this, this);
	}
	
	// side: 1 = right menu, otherwise left menu
	protected void setupSwipeMenu(int side) {

		// A fresh container is built on each call, and removeAllViews below drops the previous
		// one, so reopening a menu does not stack buttons.
		LinearLayout layout =  new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		
		
		ArrayList<View> items = null;
		FrameLayout newMenuView;
		if(side == 1) {
			newMenuView = rightActionsLayout;
			rightMenuView = newMenuView;
			
			// The provider must be set before a menu is shown whenever the code resolves to a
			// model; a null model leaves the menu empty.
			ZPZallezoModel model = getModel();
			if (model != null) {
				items = menuItemsProvider.getRightMenuItems(model);
			}
			
		} else {
			newMenuView = leftActionsLayout; 
			leftMenuView = newMenuView;
			
			ZPZallezoModel model = getModel();
			if (model != null) {
				items = menuItemsProvider.getLeftMenuItems(model);
			}
		}
		
		newMenuView.removeAllViews();
		if (items != null) {

			for (View view: items) {
				// Each button is at least as wide as the action_item_width dimension, converted to
				// whole pixels by getDimensionPixelOffset.
				view.setMinimumWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.action_item_width));
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The menu closes before the action is dispatched, and the model is looked
						// up again at tap time so the listener gets the current stored model; the
						// click listener must be set by then.
						getGestureHandler().closeMenu(true);
						
						ZPZallezoModel model = getModel();
						if (model != null) {
							swipeMenuItemClickListener.onSwipeMenuItemClicked(v, model);
						}
					}
				});
				
				layout.addView(view);
			}
			
			newMenuView.addView(layout);
				
		}
		
	}
	
	public void setSwipeMenuItemProvider(SwipeMenuItemsProvider provider) {
		menuItemsProvider = provider;
	}
	
	public void setSwipeMenuItemClickListener(OnSwipeMenuItemClickedListener listener) {
		swipeMenuItemClickListener = listener;
	}

	
	/**
	 * Queries the data store on every call using the current zallezo code. Callers treat a null
	 * result as "do nothing".
	 */
	public ZPZallezoModel getModel() {
		return ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(this.context, this.mZallezoCode);
	}
	
	public void openLeftMenu() {
		getGestureHandler().openMenu(2);
	}
	
	public void closeMenu() {
		getGestureHandler().closeMenu(true);
	}
	
	public boolean hasGestureHandling() {
		// True only once getGestureHandler has created a handler, for example through
		// setSwipeGesture or a menu call.
		return (this.gestureHandler != null);
	}
	
	public ZPZallezoStripGestureHandler getGestureHandler() {
		
		if (gestureHandler == null) {
			// Built with the application context rather than this view's context; the same handler
			// is then reused for the life of the strip.
			gestureHandler = new ZPZallezoStripGestureHandler(ZPApplication.getContext());
		}
		
		return gestureHandler;
		
	}
	

	protected void showFavorite() {
		favIcon.setImageResource(R.drawable.ic_filledfav);
	}
	protected void showUnfavorite() {
		favIcon.setImageResource(R.drawable.ic_unfilledfav);
	}

	

/// ZPZallezoStripGestureListener Delegates
	@Override
	public void onMenuClosed() {

	}
	
	@Override
	public void onTapped() {
		
		// Nothing is dispatched when the code no longer resolves to a stored model.
		ZPZallezoModel model = getModel();
		if (model != null) {
			ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 12);
		}
	}
	
	@Override
	public void onImageTapped() {
		
		ZPZallezoModel model = getModel();
		if (model == null) {
			return;
		}
		// An empty or null thumbnail URL dispatches action 550 only if the model can be updated to
		// the server; a non-empty URL dispatches 551.
		if (TextUtils.isEmpty(mThumbnailUrl)) {
			if (model.canUpdateToServer()) {
				ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 550);
			}
		} else if (!TextUtils.isEmpty(mThumbnailUrl)) {
			ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 551);
		} else {
			onTapped();
		}
	}
	
	@Override
	public void onFavoritesTapped() {
		ZPZallezoModel model = getModel();
		if (model != null) {
			ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 13);
		}
	}
	
	@Override
	public void willShowLeftMenu() {
		
		setupSwipeMenu (0);
		
		// The left menu uses sunrise orange on even rows and indian summer on odd ones, and
		// willShowRightMenu swaps them; with stripPosition 3 the left menu shows indian summer and
		// the right one sunrise orange.
		if (stripPosition % 2 == 0) {
			this.rootView.setBackgroundColor(sunriseOrangeColor);
			
		}
		else {
			this.rootView.setBackgroundColor(indianSummerColor);
		}
		leftActionsLayout.setVisibility(View.VISIBLE);
		// GONE, unlike the initial INVISIBLE, frees the other side's layout space while this menu
		// is open.
		rightActionsLayout.setVisibility(View.GONE);
		
	}

	@Override
	public void willShowRightMenu() {
		
		setupSwipeMenu (1);
		
		if (stripPosition % 2 == 0) {
			this.rootView.setBackgroundColor(indianSummerColor);
		}
		else {
			this.rootView.setBackgroundColor(sunriseOrangeColor);
		}
		rightActionsLayout.setVisibility(View.VISIBLE);
		leftActionsLayout.setVisibility(View.GONE);
		
	}

	public void setZallezoCode(String zallezoCode) {
		mZallezoCode = zallezoCode;
		// Stored before anything else reads it, since getModel, the menu builder and the thumbnail
		// options all use this code.
		zallezoCodeView.setText(mZallezoCode);
	}

	public void setAddress(String addressJsonString) {
		ZPAddress zallezoAddress = null;
		try {
			JSONObject addressJsonObject = new JSONObject(addressJsonString);
			zallezoAddress = new ZPAddress(addressJsonObject, "ZPZallezoStrip");
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed string falls back to an address built from an empty JSON object, so the
			// address text is still set from getCompactAddress.
			zallezoAddress = new ZPAddress(new JSONObject(), "ZPZallezoStrip");
		}
		mAddress = zallezoAddress.getCompactAddress();
		addressView.setText(mAddress);
	}

	public void setIsFavorite(boolean isFavorite) {
		if(isFavorite) {
			showFavorite();
		} else {
			showUnfavorite();
		}
	}

	/**
	 * Call setIsOwnedByLoggedInUser and setZallezoCode first: the placeholder choice and the loader
	 * options read both values.
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;

		// Rows not owned by the user show the no-image icon at once, and it stays while a remote
		// thumbnail loads.
		if(!isOwnedByLoggedInUser) {
			thumbnail.setImageResource(R.drawable.ic_no_image);
		}

		// For an empty or null URL the progress bar is hidden; owned rows get the picture
		// placeholder and others the no-image icon.
		if (TextUtils.isEmpty(mThumbnailUrl)) {
			progressLoading.setVisibility(View.GONE);
			if(!isOwnedByLoggedInUser) {
				thumbnail.setImageResource(R.drawable.ic_no_image);
			} else {
				thumbnail.setImageResource(R.drawable.ic_picture_placeholder_thumbnail);
			}
		} else {
			ZPPicturesLoaderInterface.ZPPictureLoadingListener listener = new ZPPicturesLoaderInterface.ZPPictureLoadingListener() {
				@Override
				public void onPictureLoadingProgress(String imageUrl, int status, int totalValue) {
					// Any progress report shows the bar; onCompleted hides it whether or not
					// loadException is set.
					progressLoading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onCompleted(String url, Bitmap thumbnail, Exception loadException) {
					progressLoading.setVisibility(View.GONE);
				}
			};
			// The options take the code and ownership flag as they are at this call, so changing
			// either afterwards does not affect this load.
			ZPPicturesManager.PictureLoaderOptions options = new ZPPicturesManager.PictureLoaderOptions();
			options.zallezoCode = mZallezoCode;
			options.isZallezoOwnedByLoggedInUser = isOwnedByLoggedInUser;
			ZPPicturesManager.getSharedInstance().getPicturesLoader()
					.displayThumbnailImage(mThumbnailUrl, thumbnail, listener, options);
		}
	}

	public void setZallezoTitle(String zallezoTitle) {
		if (!TextUtils.isEmpty(zallezoTitle)) {
			titleView.setText(zallezoTitle);
		} else {
			titleView.setText(defaultTitle);
		}
	}

	public void setIsOwnedByLoggedInUser(boolean isOwnedByLoggedInUser) {
		// Only stores the flag; the thumbnail already shown is not redrawn until setThumbnailUrl
		// runs again.
		this.isOwnedByLoggedInUser = isOwnedByLoggedInUser;
	}

}
