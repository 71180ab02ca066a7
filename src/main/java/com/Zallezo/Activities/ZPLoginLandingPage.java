package com.Zallezo.Activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPPrestartupWorker;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Fragments.ZPLandingTutorialFragment;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Landing tutorial. Scrolling the pager drives the pin, feature-item and fade animations, and all
 * view measurement happens once in onGlobalLayout.
 */
public class ZPLoginLandingPage extends ZPPreloginActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Pins start this many pixels above the playground's top edge, plus their own height, so they
	 * stay hidden until slide 0 is dragged.
	 */
	private static final int PIN_OFFSCREEN_OFFSET = 4;
	/**
	 * Alpha multiplier. A fade driven by positionOffset * 2 completes halfway through the swipe.
	 */
	private static final int SPEED_MEDIUM = 2;
	/**
	 * Alpha multiplier. A fade driven by positionOffset * 4 completes at offset 0.25, a quarter of
	 * the swipe.
	 */
	private static final int SPEED_FAST = 4;
	/**
	 * Page count for the adapter. onPageScrolled animates only positions 0 to 2, so leaving the
	 * last slide has no animation.
	 */
	private static final int SLIDES_COUNT = 4;
	/**
	 * Must not exceed the sizes of sFeatureItemIcons, featureTitles and the displacements list
	 * built in onGlobalLayout (4 each), or the loops index past their ends.
	 */
	private static final int FEATURE_ITEMS_COUNT = 4;
	/**
	 * Indexed by pin number in createPinView, so it needs at least as many entries as
	 * buildingCenters (3).
	 */
	private static List<String> sZallezoCodes = new ArrayList<String>();
	private static List<Integer> sFeatureItemIcons;
	private ZPUserOnboardingManager mUserOnBoardingMgr = ZPUserOnboardingManager.sharedInstance();

	// / UI elements
	ViewPager viewPager;

	View backgroundImage;
	View synopsisView;
	View staticItem;
	View staticItemTitle;
	View staticPin;
	View logoView;

	/**
	 * Null until onGlobalLayout runs.
	 */
	Point staticItemOrigin;

	// / UI collections
	List<Point> buildingCenters = new ArrayList<Point>();
	/**
	 * pinTargetY, pinStartY and pinViews are parallel lists indexed by pin number.
	 */
	List<Integer> pinTargetY = new ArrayList<Integer>();
	List<Integer> pinStartY = new ArrayList<Integer>();
	List<View> pinViews = new ArrayList<View>();
	List<View> featureItemViews = new ArrayList<View>();
	/**
	 * Parallel to featureItemViews, one offset per feature item.
	 */
	List<Point> featureOffsets = new ArrayList<Point>();
	List<String> featureTitles = new ArrayList<String>();
	/**
	 * Copied from the static pin in onGlobalLayout. They must be set before createPinView, which
	 * uses them to place each pin.
	 */
	int pinWidth = 0;
	int pinHeight = 0;

	static {
		// Sample pin codes shown in the tutorial
		sZallezoCodes.add("ZPPR2727");
		sZallezoCodes.add("PARI7899");
		sZallezoCodes.add("ISBH7000");

		sFeatureItemIcons = new ArrayList<Integer>();
		sFeatureItemIcons.add(R.drawable.ic_tutorial_conversations);
		sFeatureItemIcons.add(R.drawable.ic_tutorial_call);
		sFeatureItemIcons.add(R.drawable.ic_tutorial_whatsapp);
		sFeatureItemIcons.add(R.drawable.ic_tutorial_messages);
	}

	/**
	 * View sizes are still zero here, so everything that depends on measurement is deferred to
	 * onGlobalLayout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_landing_tutorial);

		backgroundImage = findViewById(R.id.background_image);
		synopsisView = findViewById(R.id.synopsis);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new ZPTutorialPagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(this);

		View rootView = findViewById(R.id.root_view);
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);

		logoView = findViewById(R.id.logo);
		staticItem = findViewById(R.id.static_item);
		staticItemTitle = findViewById(R.id.static_item_title);
		staticPin = findViewById(R.id.static_pin);
		// Hidden until the first slide's swipe fades it in.
		staticPin.setAlpha(0f);

		// Store the title strings
		featureTitles.add(getString(R.string.conversations));
		featureTitles.add(getString(R.string.call));
		featureTitles.add(getString(R.string.whatsapp));
		featureTitles.add(getString(R.string.messages));

		if(ZPZallezoManager.getSharedInstance().shouldPerformPrestartupOperations()) {
			// Invoke operations in corresponding layer
			ZPPrestartupWorker worker = new ZPPrestartupWorker();
			worker.execute(null, null, null);
		}
		// Apply typeface
		ZPTypeface.apply("Roboto-Light", findViewById(android.R.id.content));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally empty; the super implementation is not called
	}

	/****************************************************************
	 * OnPageChangeListener callbacks implementation
	 ****************************************************************/
	@Override
	public void onPageSelected(int position) {
		// Empty stub
	}

	/**
	 * position is the page on the left of the drag and positionOffset runs from 0 to 1 toward
	 * position + 1. Case 0 therefore animates the move from slide 0 to slide 1.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		switch (position) {
		case 0:
			animateFirstSlide(position, positionOffset, positionOffsetPixels);
			break;

		case 1:
			animateSecondSlide(position, positionOffset, positionOffsetPixels);
			break;

		case 2:
			animateThirdSlide(position, positionOffset, positionOffsetPixels);
			break;
			
		default:
			// No animation
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Empty stub
	}

	/****************************************************************
	 * OnGlobalLayoutListener callback implementation
	 ****************************************************************/
	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {

		View rootView = findViewById(R.id.root_view);
		// Removed first so this body runs once. Each later layout pass would otherwise add more
		// pins and feature views and grow every list.
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		// Calculate the height of the playground view to be set as 60% of the root view's height
		int rootHeight = rootView.getHeight();
		// For example, a 1000 px root gives a 600 px playground.
		int playgroundHeight = rootHeight * 60 / 100;
		ViewGroup playground = (ViewGroup) findViewById(R.id.playground);
		playground.getLayoutParams().height = playgroundHeight;

		// Save the staticItem's position as the origin
		staticItemOrigin = new Point((int) staticItem.getX(), (int) staticItem.getY());

		// Find the centers of the buildings on the Zallezo map
		buildingCenters.add(computeViewCenter(findViewById(R.id.building1)));
		buildingCenters.add(computeViewCenter(findViewById(R.id.building2)));
		buildingCenters.add(computeViewCenter(findViewById(R.id.building3)));

		// Create the pins for the center of each building
		int numPins = 0;
		View pin = findViewById(R.id.static_pin);
		TextView pinNameView = (TextView) pin.findViewById(R.id.zallezo_code);
		// The static pin's current size becomes the size used to place every created pin.
		pinNameView.setText("JOHN1212");
		pinWidth = pin.getWidth();
		pinHeight = pin.getHeight();

		for (Point center : buildingCenters) {
			// Create pin and compute the pin's Y animation target
			pin = createPinView(center, numPins++);
			// Math.abs cancels the negative start Y, so start plus target lands at center.y +
			// pinHeight / 2. With center.y 300 and pinHeight 80: start -84, target 300 + 84 + 40 =
			// 424, final Y 340.
			int top = ((int) (Math.abs(center.y) + Math.abs(pin.getY()))) + (pinHeight / 2);
			pinTargetY.add(top);
			pinViews.add(pin);
			pinStartY.add((int) pin.getY());
		}

		// Create the feature items
		for (int i = 0; i < FEATURE_ITEMS_COUNT; i++) {
			// All feature items start stacked on the static item and invisible. animateSecondSlide
			// spreads them out.
			View view = ZPUtils.inflateLayout(R.layout.zp_tutorial_feature_item,
					ZPApplication.getContext(), null);
			// Set title
			TextView titleView = (TextView) view.findViewById(R.id.text);
			titleView.setText(featureTitles.get(i));
			// Set image
			ImageView imageView = (ImageView) view.findViewById(R.id.feature_image);
			imageView.setImageResource(sFeatureItemIcons.get(i));
			// Set typeface
			ZPTypeface.apply("Roboto-Light", view);
			// Create the layout params and add the view
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			view.setX(staticItemOrigin.x);
			view.setY(staticItemOrigin.y);
			view.setAlpha(0f);
			playground.addView(view, params);
			featureItemViews.add(view);
		}
		
		// Close locations relative to the staticItem
		List<Displacement> displacements = new ArrayList<Displacement>();
		// Multiples of the static item's width and height. The order matches featureTitles and
		// sFeatureItemIcons.
		displacements.add(new Displacement(-2, -0.5f));
		displacements.add(new Displacement(-1.5f, -2.5f));
		displacements.add(new Displacement(1.5f, -2.5f));
		displacements.add(new Displacement(2, -0.5f));

		// Compute offsets of the feature items based on their positions from the staticItem
		for (int i = 0; i < FEATURE_ITEMS_COUNT; i++) {
			Displacement displacement = displacements.get(i);
			View item = featureItemViews.get(i);
			int left = (int) (item.getX() + displacement.x * staticItem.getWidth());
			int top = (int) (item.getY() + displacement.y * staticItem.getHeight());
			// Items start at the static item's position, so the offset equals displacement times
			// size while left and top stay non-negative. With width 100 at x 200 and dx -2: left
			// 0, offsetX -200.
			int offsetX = (int) (Math.abs(left) - Math.abs(staticItem.getX()));
			int offsetY = (int) (Math.abs(top) - Math.abs(staticItem.getY()));
			featureOffsets.add(new Point(offsetX, offsetY));
		}
	}

	/* takes the view and returns the center of this view */
	protected Point computeViewCenter(View view) {
		// Integer division of the width. Y is taken as the view's top, so pins drop onto the top
		// edge of each building.
		float centerX = view.getX() + view.getWidth() / 2;
		float centerY = view.getY(); // y is the top of the view, not its center
		return new Point((int) centerX, (int) centerY);
	}

	/* creates and add pin view */
	protected View createPinView(Point center, int number) {
		// number selects the code from sZallezoCodes. The pin is added to the playground as a side
		// effect.
		View view = ZPUtils.inflateLayout(R.layout.zp_tutorial_pin, ZPApplication.getContext(), null); 
		TextView pinNameView = (TextView) view.findViewById(R.id.zallezo_code);
		pinNameView.setText(sZallezoCodes.get(number));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Needs pinWidth to be set already. With 0 the pin's left edge would sit on the center.
		view.setX(center.x - pinWidth / 2); // prepare x according to center
		// y value, will be animated anyway, prepare it so that view is off screen
		view.setY(-pinHeight - PIN_OFFSCREEN_OFFSET); 
		((ViewGroup) findViewById(R.id.playground)).addView(view, params);
		return view;
	}

	/****************************************************************
	 * All animations
	 ****************************************************************/
	protected void animateFirstSlide(int position, float positionOffset, int positionOffsetPixels) {
		// Truncated to a whole percent, 0 to 99. At offset 0.5 a target of 424 moves the pin 212
		// px below its start.
		int percentComplete = (int) (positionOffset * 100);
		int pinNums = pinViews.size();
		for (int i = 0; i < pinNums; i++) {
			View pinView = pinViews.get(i);
			int finalVal = pinTargetY.get(i);
			int currentY = finalVal * percentComplete / 100;
			pinView.setY(pinStartY.get(i) + currentY);
		}

		// For the static pin, make it visible
		staticPin.setAlpha(positionOffset * SPEED_MEDIUM);

		// The static item title fades in
		staticItemTitle.setAlpha(positionOffset);

		// For the logo text, turn it invisible
		logoView.setAlpha(1 - positionOffset * SPEED_FAST);
	}

	/**
	 * Feature items slide from the static item's current position by offset * percent / 100, while
	 * pins and background fade out within the first quarter of the swipe.
	 */
	protected void animateSecondSlide(int position, float positionOffset, int positionOffsetPixels) {
		int percentComplete = (int) (positionOffset * 100);

		// The background image fades out
		backgroundImage.setAlpha(1 - positionOffset * SPEED_FAST);

		// All the pins are no longer visible
		for (int i = 0, pinNums = pinViews.size(); i < pinNums; i++) {
			View pinView = pinViews.get(i);
			pinView.setAlpha(1 - positionOffset * SPEED_FAST);
		}

		// Animate the feature icons fading in and coming into position
		for (int i = 0; i < FEATURE_ITEMS_COUNT; i++) {
			View pinView = featureItemViews.get(i);
			pinView.setAlpha(positionOffset * SPEED_FAST);
			Point offset = featureOffsets.get(i);
			int currentOffsetX = offset.x * percentComplete / 100;
			int currentOffsetY = offset.y * percentComplete / 100;
			// Relative to staticItem's position now, not staticItemOrigin.
			pinView.setX(staticItem.getX() + currentOffsetX);
			pinView.setY(staticItem.getY() + currentOffsetY);
		}
	}

	/**
	 * Every fade here finishes by a quarter of the swipe (SPEED_FAST).
	 */
	protected void animateThirdSlide(int position, float positionOffset, int positionOffsetPixels) {
		// The synopsis fades in
		synopsisView.setAlpha(positionOffset * SPEED_FAST);

		// Hide the static pin view, the static item view, the title view and the feature views
		staticItem.setAlpha(1 - positionOffset * SPEED_FAST);
		staticItemTitle.setAlpha(1 - positionOffset * SPEED_FAST);
		staticPin.setAlpha(1 - positionOffset * SPEED_FAST);
		for (int i = 0; i < FEATURE_ITEMS_COUNT; i++) {
			View pinView = featureItemViews.get(i);
			pinView.setAlpha(1 - positionOffset * SPEED_FAST);
		}
	}

	/****************************************************************
	 * Utility classes
	 ****************************************************************/
	/**
	 * Represents a displacement using proportion of the width and height of objects
	 */
	class Displacement {
		public float x;
		public float y;

		public Displacement(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/****************************************************************
	 * Adapter implementation to handle fragments viewpager
	 ****************************************************************/
	private class ZPTutorialPagerAdapter extends FragmentPagerAdapter {

		public ZPTutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter keeps created fragments, so this is called once per position
			// while the adapter lives.
			return ZPLandingTutorialFragment.createInstance(position);
		}

		@Override
		public int getCount() {
			return SLIDES_COUNT;
		}
	}

	/*******************************************************************
	 * Click handling
	 *******************************************************************/
	/**
	 * Handle click on register button
	 */
	private void register() {
		startActivity(new Intent(this, ZPSignupPage.class));
	}

	/**
	 * Opens ZPLoginPage. onClick routes the login button here.
	 */
	private void signUp() {
		startActivity(new Intent(this, ZPLoginPage.class));
	}
	
	/**
	 * Handle a click on the skip button
	 */
	private void skip() {
		// Checked before the progress dialog is shown, so an offline tap leaves no dialog open.
		if (!ZPDeviceInfo.isConnectedToNetwork(this)) {
			Toast.makeText(this, R.string.err_nw_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		super.showProgressDialog(null);
		mUserOnBoardingMgr.createAnonymousUser(this, new ZPUserOnboardingManager.OnCreateAnonymousListener() {
			@Override
			public void onCreateAnonymousUserCompleted(Intent resultIntent, ZPException e) {
				// The callback can arrive after the activity began finishing. In that case nothing
				// is dismissed, started or shown.
				if(isFinishing()) return;
				dismissProgressDialog();
				if (e == null) {
					startActivity(resultIntent);
					finish();
				} else {
					Toast.makeText(ZPLoginLandingPage.this, "Unable to create User. Please try again later.", Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.skip:
				skip();
				break;
			case R.id.register:
				register();
				break;
			case R.id.login:
				signUp();
				break;
			default:
				break;
		}
	}
}
