/*
 * Shows a horizontally paged carousel of cards, one per item, with a dot indicator, and holds a
 * nested selection dialog. The view inflates its layout in the constructor, then wires the pager,
 * adapter and indicator together in onFinishInflate. setContent hands a list to the adapter, which
 * builds each card on demand, loads its image through the shared image loader and forwards image
 * taps to the registered listener. The nested dialog fragment fills an alert-dialog list from a
 * cursor loader and reports the tapped row's code to its own listener.
 */
package com.Zallezo.CustomComponents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Dialog.ZPDialogFragment;
import com.Zallezo.R;
import com.Zallezo.Services.ZPServiceIntegrationModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ZPDynamicContentView extends LinearLayout {

    private ViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    /**
     * Created in onFinishInflate, so setContent can only be called after the view has finished
     * inflating.
     */
    private DynamicPagerAdapter mPagerAdapter;
    private Context mContext;
    private OnDynamicContentListener mContentListener;
    private ArrayList<ZPServiceIntegrationModel> mItems;

    public ZPDynamicContentView(Context context) {
        super(context);
        init(context);
    }

    public ZPDynamicContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZPDynamicContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Passing this as the root makes the inflated views children of this LinearLayout, which
        // is why onFinishInflate can find the pager and indicator by id.
        inflate(context, R.layout.layout_dynamic_content_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPagerAdapter = new DynamicPagerAdapter(mContext);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setFadingEdgeLength(50);
        // A negative margin pulls neighbouring pages over each other so their edges overlap; at
        // density 2.0, -13 dp becomes -26 px.
        mViewPager.setPageMargin(convertDpToPx(-13));
        // Keeps up to three pages on each side of the current one alive, so instantiateItem runs
        // ahead for neighbours instead of only when a page is swiped to.
        mViewPager.setOffscreenPageLimit(3);
        // Binds the indicator to the pager with page 0 marked as current.
        mCircleIndicator.setViewPager(mViewPager, 0);
    }

    /**
     * Returns the dot indicator rather than a page, so callers get the indicator strip and not
     * card content.
     */
    public View getItem() {
        return mCircleIndicator;
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, -13 dp is -19.5 and Math.round gives -19, while
     * 2 dp gives 3 px.
     */
    private int convertDpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }

    /**
     * Replaces the whole data set; passing null or an empty list leaves the pager with no pages.
     */
    public void setContent(ArrayList<ZPServiceIntegrationModel> items) {
        mItems = items;
        mPagerAdapter.addItems(mItems);
    }

    public void setOnDynamicContentListner(OnDynamicContentListener dynamicContentListener) {
        this.mContentListener = dynamicContentListener;
    }

    public interface OnDynamicContentListener {
        void onItemClicked(ZPServiceIntegrationModel item);
    }

    /**
     * Kept non-static so it can call the outer convertDpToPx and reach the outer click listener.
     */
    private class DynamicPagerAdapter extends PagerAdapter {

        private final Context mContext;
        private List<ZPServiceIntegrationModel> mDataItems;
        /**
         * Set to the position of the page being built, which with off-screen preloading is the
         * last page instantiated, not necessarily the one on screen.
         */
        private int mSelectedPosition = -1;

        /**
         * White colour resources stand in while loading, for an empty URI and on failure; decoded
         * images are cached in memory and on disk and scaled exactly to the target size.
         */
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .showImageOnLoading(R.color.white)
                .build();

        public DynamicPagerAdapter(Context context) {
            mContext = context;
        }

        public void addItems(ArrayList<ZPServiceIntegrationModel> item) {
            this.mDataItems = item;
            // With PagerAdapter's default getItemPosition, pages already built keep their views;
            // the pager picks up the new count and builds further pages from the new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list before setContent and an empty list both give zero pages, so
            // instantiateItem is not asked for any.
            if (mDataItems == null || mDataItems.isEmpty())
                return 0;

            return mDataItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            mSelectedPosition = position;
            // Captured as final so the click listener below reports the item this page was built
            // for, whatever mSelectedPosition holds later.
            final ZPServiceIntegrationModel model = mDataItems.get(mSelectedPosition);

            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.dynamic_content_card, null);

            CardView cardview = (CardView) view.findViewById(R.id.cardView);
            cardview.setPreventCornerOverlap(false);
            cardview.setCardElevation(convertDpToPx(2));
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_loading);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

            // The progress bar is shown when a load starts and hidden on completion, cancellation
            // or failure, so each way a load can end clears it.
            ImageLoader.getInstance().displayImage(model.getRegularImg(), imageView, displayOptions,
                    new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    progressBar.setVisibility(VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    progressBar.setVisibility(GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    progressBar.setVisibility(GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    progressBar.setVisibility(GONE);
                }
            });

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener set through setOnDynamicContentListner must be in place before
                    // any card image is tapped.
                    mContentListener.onItemClicked(model);
                }
            });
            collection.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
            // arg2 is the card view itself, because instantiateItem returns that view as the page
            // object.
            arg0.removeView((View) arg2);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison is enough because each page object is its own card view.
            return (arg0 == arg1);
        }
    }

        /**
         * Lists stored rows in an alert dialog and hands the code of the tapped row to the
         * listener.
         */
        public static class ZipprsSelectionDialog extends ZPDialogFragment
                implements LoaderManager.LoaderCallbacks<Cursor> {

            public interface OnZallezoSelectedListener {
                void onZallezoSelected(String zallezoCode);
            }

            private OnZallezoSelectedListener mListener;

            private SimpleCursorAdapter mAdapter;

            public static ZipprsSelectionDialog newInstance() {
                ZipprsSelectionDialog zipprsSelectionDialog = new ZipprsSelectionDialog();
                return zipprsSelectionDialog;
            }

            public void setOnZallezoSelectedListner(OnZallezoSelectedListener zallezoSelectedListener) {
                this.mListener = zallezoSelectedListener;
            }

            @Override
            public void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The adapter starts with no cursor until onLoadFinished supplies one. Column
                // "title" maps to R.id.title and "zallezo" maps to R.id.zallezo_code. Flags 0 means
                // the adapter registers no content observer of its own.
                mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.zp_compact_zallezo_strip,
                        null,
                        new String[] {
                                "title",
                                "zallezo"},
                        new int[] {
                                R.id.title,
                                R.id.zallezo_code}, 0);
                // Id 100 names this loader in the fragment's LoaderManager; if a loader with that
                // id already exists, it is reused and its last cursor is delivered to
                // onLoadFinished.
                getLoaderManager().initLoader(100, null, this);

            }

            @Override
            public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
                // The adapter gets its cursor only in onLoadFinished, so the list can open empty
                // and fill in once loading ends.
                return new AlertDialog.Builder(getActivity()).setTitle("Select a Zallezo")
                        .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Cursor cursor = mAdapter.getCursor();
                                // which is the tapped list position and matches the cursor row,
                                // since the adapter shows one row per cursor position; column
                                // index 1 is taken as the code, so the loader's column order
                                // decides what is reported, and the listener must be set before a
                                // tap.
                                cursor.moveToPosition(which);
                                String zallezoCode = cursor.getString(1);
                                mListener.onZallezoSelected(zallezoCode);
                            }
                        }).create();
            }

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Every loader comes from the default data store; the id and args passed to
                // initLoader are not read here.
                return ZPDataStoreProvider.getDefaultDataStore()
                        .getLoader(getActivity(), null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // swapCursor returns the previous cursor without closing it, leaving closing to
                // the loader that owns it.
                mAdapter.swapCursor(data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        }
}
