/*
 * Loads store items and shows them in a RecyclerView. onViewCreated creates a fetch logic object,
 * registers this fragment as its listener, and installs an adapter over an empty list. Each
 * onResume shows the spinner and asks the logic for items. onZallezoStoreItemsFetched then
 * replaces the adapter's contents, hides the spinner and toggles an empty-state message. The
 * adapter turns row taps into calls on the host activity listener, which it receives once when it
 * is built.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zallezo.R;
import com.Zallezo.ZallezoStore.ZPZallezoStoreItem;
import com.Zallezo.ZallezoStore.ZPZallezoStoreLogic;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists store items in a RecyclerView. A fetch starts on every resume, and its results arrive
 * through onZallezoStoreItemsFetched.
 */
public class ZPZallezoStoreListFragment extends Fragment implements ZPZallezoStoreLogic.ZPFetchZallezoStoreItemsListener{

    private RecyclerView mRecyclerView;
    private ZallezoStoreListAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    private ProgressBar mProgressBar;
    /**
     * A new instance is created for each view in onViewCreated. onResume dereferences it, so the
     * view must exist before the fetch can start.
     */
    private ZPZallezoStoreLogic logic;
    private TextView mEmptyView;

    public interface OnFragmentInteractionListener {

        void onIconClicked(ZPZallezoStoreItem item);
        void onCallToActionButtonClicked(ZPZallezoStoreItem item);

    }

    public ZPZallezoStoreListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

         return inflater.inflate(R.layout.layout_zp_zallezo_store_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logic = new ZPZallezoStoreLogic();
        logic.registerListener(this);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mProgressBar = (ProgressBar)view.findViewById(R.id.store_load_progress);
        mEmptyView = (TextView)view.findViewById(R.id.empty_message);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) ;
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter owns this list, and addAll refills it in place. mListener is passed by value
        // here, so clearing the field in onDetach does not clear the adapter's copy.
        mAdapter = new ZallezoStoreListAdapter(getActivity(), new ArrayList<ZPZallezoStoreItem>(), mListener);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is shown on every resume because the fetch repeats. Only
        // onZallezoStoreItemsFetched hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // The fetch needs a context, so without an activity it is skipped and the spinner stays
        // visible.
        if (getActivity() != null)
            logic.fetchZallezoStoreItemsList(getActivity(), 3);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onZallezoStoreItemsFetched(List<ZPZallezoStoreItem> zallezoStoreItems) {
        mProgressBar.setVisibility(View.GONE);
        // Each result replaces the whole list rather than appending to it, so repeated resumes do
        // not produce duplicate rows.
        mAdapter.addAll(zallezoStoreItems);
        // An empty result is shown as a message that the store is unavailable, while the list
        // itself stays empty.
        if (zallezoStoreItems.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText("Zallezo Store is currenly unavailable. Please check again later.");
        } else mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Keeps its own item list and the listener captured at construction. Positions reported by the
     * view holders index directly into that list.
     */
    private static class ZallezoStoreListAdapter extends RecyclerView.Adapter<ZallezoStoreListAdapter.ViewHolder>{
        private final Context mContext;
        private final List<ZPZallezoStoreItem> mStoreItems;
        private final OnFragmentInteractionListener mFragmentListner;

        public ZallezoStoreListAdapter(Context mContext, List<ZPZallezoStoreItem> mStoreItems, OnFragmentInteractionListener mListener) {
            this.mStoreItems = mStoreItems;
            this.mContext = mContext;
            this.mFragmentListner = mListener;
        }

        @Override
        public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.zp_store_item, parent, false);
            // Each holder gets a callback that maps a tapped position back to an item and passes
            // that item to the fragment listener.
            return new ViewHolder(v, new ViewHolder.OnViewHolderClickListener() {
                @Override
                public void onCallToActionClicked(View v, int position) {
                    ZPZallezoStoreItem item = mStoreItems.get(position);
                    // With a null listener the tap does nothing.
                    if (mFragmentListner != null) {
                        mFragmentListner.onCallToActionButtonClicked(item);
                    }
                }

                @Override
                public void onDisplayIconClicked(View v, int position) {
                    // This callback passes the item straight to the listener, with no null check.
                    mFragmentListner.onIconClicked(mStoreItems.get(position));
                }

                @Override
                public void onCardClicked(View v, int position) {
                    // A tap on the card body is reported as a call-to-action tap, not as a
                    // separate event.
                    ZPZallezoStoreItem item = mStoreItems.get(position);
                    if (mFragmentListner != null) {
                        mFragmentListner.onCallToActionButtonClicked(item);
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ZPZallezoStoreItem item = mStoreItems.get(position);
            ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

            // Create image display options
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageForEmptyUri(R.color.white)
                    .showImageOnFail(R.color.white)
                    .showImageOnLoading(R.color.white).build();

            // The options cache images in memory and on disk and show white for an empty, failed
            // or loading image. A recycled row therefore shows white while its new logo loads.
            imageLoader.displayImage(item.getThumbImg(), holder.logoView, options);

            holder.titleView.setText(item.getTitle());
            holder.infoView.setText(item.getDescription());

            String currency = item.getCurrencySymbol();

            // The currency symbol may hold HTML entities, which are turned into plain text before
            // the price is appended. For example, "&#36;" with price 99 shows "$ 99".
            Spanned sp = Html.fromHtml(currency);

            String text = sp.toString() + " " +item.getPrice();

            holder.priceView.setText(text);

            // Both branches keep the button's click listener, which was set in the holder
            // constructor. Only the background differs, and an unavailable product gets the
            // greyed-out one.
            if (item.isProductAvailable()){
                holder.actionButton.setBackgroundResource(R.drawable.bg_selector_indian_summer);
            } else {
                holder.actionButton.setBackgroundResource(R.drawable.background_selector_greyed_out);
            }

        }

        @Override
        public int getItemCount() {
            return mStoreItems.size();
        }

        /**
         * Clears and refills the same list instance that the click callbacks read, then redraws
         * every row. An empty input leaves the adapter with zero items.
         */
        public void addAll(List<ZPZallezoStoreItem> zallezoStoreItems) {
            this.mStoreItems.clear();
            this.mStoreItems.addAll(zallezoStoreItems);
            notifyDataSetChanged();
        }

        /**
         * Registers itself for taps on the whole row, the logo and the action button, and onClick
         * tells these apart by comparing view references.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView logoView;
            TextView titleView;
            TextView infoView;
            TextView priceView;
            Button actionButton;
            OnViewHolderClickListener listener;

            View itemView;

            public ViewHolder(View v, OnViewHolderClickListener onViewHolderClickListener) {
                super(v);
                this.listener = onViewHolderClickListener;
                this.itemView = v;
                logoView = (ImageView) v.findViewById(R.id.service_logo);
                titleView = (TextView) v.findViewById(R.id.service_title);
                infoView = (TextView) v.findViewById(R.id.service_info);
                priceView = (TextView) v.findViewById(R.id.tvPrice);
                actionButton = (Button) v.findViewById(R.id.call_to_action);

                itemView.setOnClickListener(this);
                logoView.setOnClickListener(this);
                actionButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it follows later changes to the
                // data. NO_POSITION, for example while a layout is still pending after
                // notifyDataSetChanged, drops the tap.
                int  position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                if (v == logoView) {
                    listener.onDisplayIconClicked(logoView, position);
                } else if(v == actionButton) {
                    listener.onCallToActionClicked(actionButton, position);
                } else if(v == itemView) {
                    listener.onCardClicked(itemView, position);
                }
            }

            public interface OnViewHolderClickListener {
                public void onCallToActionClicked(View v, int position);
                public void onDisplayIconClicked(View v, int position);
                public void onCardClicked(View v, int position);
            }
        }
    }


}
