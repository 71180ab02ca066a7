/*
 * Shows the service integrations fetched for one zallezo model in a list, with a clickable header
 * and an animated down-arrow image. The factory methods store the model and a compact-mode flag in
 * the arguments, onCreate reads them back, and onCreateView builds the views and asks a
 * ZPServiceIntegrationLogic to fetch the list. The logic reports back through
 * onServicesListFetched, which fills the adapter, and in compact mode sizes the list to fit all
 * rows. Row clicks, header clicks, a deleted zallezo (error 1008) and a populated list are passed
 * on to the host activity through OnFragmentInteractionListener; the arrow and update methods need
 * onCreateView to have run first.
 */
package com.Zallezo.Services;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the services available for one zallezo as a list. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class ZPServiceIntegrationFragment extends ListFragment implements ZPServiceIntegrationLogic.ZPServiceIntegrationListener
{
    /**
     * Argument key for the compact-mode flag, written by both factory methods and read in
     * onCreate.
     */
    private static final String NON_SCROLLABLE_LIST_VIEW = "non_scrollable_list_view";

    private ListView              mListView;
    private ZPZallezoModel          mZallezoModel;
    private OnFragmentInteractionListener mListener;
    private AnimationDrawable     mBackgroundDrawable;
    private ImageView             mDownImageView;
    private ZPServiceIntegrationListAdapter mAdapter;
    private ZPServiceIntegrationLogic  mLogic;
    private TextView                   mListViewHeaderText;
    private View                       mListViewHeader;
    /**
     * When true, onServicesListFetched sets the list's height to the sum of its rows, so the list
     * itself does not scroll.
     */
    private boolean                    mShouldHaveNonScrollableListView;

    // constructor
    public ZPServiceIntegrationFragment()
    {

    }

    /**
     * Compact mode: the list grows to fit every row instead of scrolling; newRegularViewInstance
     * differs only in storing false.
     */
    public static ZPServiceIntegrationFragment newCompactViewInstance(ZPZallezoModel zallezoModel)
    {
        ZPServiceIntegrationFragment fragment = new ZPServiceIntegrationFragment();
        Bundle args = new Bundle();
        args.putParcelable("zallezoModel", zallezoModel);
        args.putBoolean(NON_SCROLLABLE_LIST_VIEW, true);
        fragment.setArguments(args);
        return fragment;
    }

    public static ZPServiceIntegrationFragment newRegularViewInstance(ZPZallezoModel zallezoModel)
    {
        ZPServiceIntegrationFragment fragment = new ZPServiceIntegrationFragment();
        Bundle args = new Bundle();
        args.putParcelable("zallezoModel", zallezoModel);
        args.putBoolean(NON_SCROLLABLE_LIST_VIEW, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // The "zallezoModel" and NON_SCROLLABLE_LIST_VIEW keys must match the ones the factory
            // methods write.
            mZallezoModel = (ZPZallezoModel)getArguments().getParcelable("zallezoModel");
            mShouldHaveNonScrollableListView = getArguments().getBoolean(NON_SCROLLABLE_LIST_VIEW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each created view gets a new logic object with its own fetched flag, and this fragment
        // as its only listener.
        mLogic = new ZPServiceIntegrationLogic();
        mLogic.registerListener(this);

        View v = inflater.inflate(R.layout.zp_fragment_service_integration, container, false);
        mListView = (ListView)v.findViewById(android.R.id.list);
        mDownImageView = ((ImageView)v.findViewById(R.id.down_arrow));
        // The animation drawable is only created and started when attached to an activity;
        // stopDownImageAnimation and isDownImageAnimating rely on it being set here.
        if (getActivity() != null)
        {
            mDownImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_down_animated));
            mBackgroundDrawable = (AnimationDrawable)mDownImageView.getDrawable();
            mBackgroundDrawable.start();
        }
        mListViewHeader = v.findViewById(R.id.list_view_header);
        mListViewHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onServicesHeaderLayoutClicked();
                }
            }
        });
        mListViewHeaderText = (TextView) v.findViewById(R.id.header_text);

        // The host gets onServicesListPopulated once here at view creation, and again each time a
        // non-empty list arrives.
        if (mListener != null) {
            mListener.onServicesListPopulated();
        }

        mAdapter = new ZPServiceIntegrationListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        if (getActivity() != null) {
            // Three tries: if no response arrives within 3000 ms the logic requests again with 2,
            // then with 1, so at most three requests go out.
            mLogic.fetchServiceIntegrationsList(getActivity(), mZallezoModel, 3);
        }
        return v;
    }

    /**
     * Must run after the adapter has been filled; it is only called once a non-empty list was
     * added, so the count is at least 1.
     */
    private static void makeListViewNonScrollable(ListView listView) {
        ListAdapter myListAdapter = listView.getAdapter();
        if (myListAdapter == null) {
            return;
        }

        //Set listViewHeight to 0
        int listViewHeight = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;

        //Measure child views
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            // The previous row view is passed back as convertView, so one view is reused to
            // measure every row.
            listItem = myListAdapter.getView(size, listItem, listView);

            //Set layout params explicitly if you are using a custom layout for adapter views
            if (size ==0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            listViewHeight += listItem.getMeasuredHeight();
        }

        //setting height explicitly to not fetch it dynamically, that way the listview becomes non-scrollable
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus the gaps between them, e.g. three rows of 100 px with 2 px dividers give 300 +
        // 2 × 2 = 304 px.
        params.height = listViewHeight + (listView.getDividerHeight() * (myListAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the interface fails here at attach time, not at the
            // first callback.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener makes every later callback a no-op, because each use checks for
        // null.
        mListener = null;
    }

    /**
     * If the previous fetch has finished, it resets the flag and fetches again for the new model;
     * otherwise it retries this call every 3000 ms until that fetch reports back.
     */
    public void updateServicesList(final ZPZallezoModel model)
    {
        mZallezoModel = model;
        if (mLogic.isServicesListFetched) {
            mLogic.isServicesListFetched = false;
            if (getActivity() != null) {
                mLogic.fetchServiceIntegrationsList(getActivity(), mZallezoModel, 3);
            }
        }
        else
        {
            Handler h = new Handler();
            h.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    updateServicesList(model);
                }
            }, 3000L);
        }
    }

    public void startDownImageAnimation()
    {
        if (getActivity() != null) {
            mDownImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_down_animated));
            mBackgroundDrawable = (AnimationDrawable) mDownImageView.getDrawable();
            mBackgroundDrawable.start();
        }
    }

    /**
     * Needs mBackgroundDrawable, which only exists once onCreateView or startDownImageAnimation
     * ran while attached.
     */
    public void stopDownImageAnimation()
    {
        mBackgroundDrawable.stop();
        if (getActivity() != null) {
            mDownImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_down));
        }
    }

    public boolean isDownImageAnimating()
    {
        return mBackgroundDrawable.isRunning();
    }

    public void hideDownImage()
    {
        mDownImageView.setVisibility(View.GONE);
    }

    public void showDownImage()
    {
        mDownImageView.setVisibility(View.VISIBLE);
    }

    public boolean isDownImageVisible()
    {
        return (mDownImageView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onServicesListFetched(List<ZPServiceIntegrationModel> list, ZPException error)
    {
        // 1008: the zallezo has already been deleted
        if (error != null && error.getErrorCode() == 1008)
        {
            if (mListener != null) {
                mListener.onZallezoAlreadyDeleted();
            }
        }
        else
        {
            // On any error other than 1008, the logic passes an empty list, so this path clears
            // the rows and hides the list and header.
            mAdapter.clear();
            if (list.size() > 0)
            {
                mAdapter.addAll(list);
                if (mShouldHaveNonScrollableListView)
                {
                    makeListViewNonScrollable(mListView);
                }
                if ((mListViewHeader != null) && (mListViewHeaderText != null)) {
                    mListViewHeader.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    // The header text uses the model as it is now, which updateServicesList may
                    // have replaced since the fetch started.
                    mListViewHeaderText.setText("Services Available for " + mZallezoModel.getZallezoCode());
                }
                if (mListener != null) {
                    mListener.onServicesListPopulated();
                }
            } else
            {
                // An empty result hides both the header and the list.
                mListViewHeader.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the rows for the list; each row shows a logo, a description and a call-to-action
     * button tied to one model.
     */
    private class ZPServiceIntegrationListAdapter extends ArrayAdapter<ZPServiceIntegrationModel>
    {
        private Context          mContext;
        private ZPServiceIntegrationHolder mHolder;

        public ZPServiceIntegrationListAdapter(Context context)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the default one.
            super(context, 0, new ArrayList<ZPServiceIntegrationModel>());
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Row views are recycled: a new view gets a holder saved in its tag, a reused one gets
            // its holder back from the tag.
            if (convertView == null)
            {
                convertView  = LayoutInflater.from(mContext).inflate(R.layout.zp_service_integration_item, parent, false);
                mHolder = new ZPServiceIntegrationHolder();
                mHolder.serviceLogo = (ImageView)convertView.findViewById(R.id.service_logo);
                mHolder.serviceInfo = (TextView)convertView.findViewById(R.id.service_info);
                mHolder.serviceCallToAction = (Button)convertView.findViewById(R.id.call_to_action);
                convertView.setTag(mHolder);
            }
            else
            {
                mHolder = (ZPServiceIntegrationHolder)convertView.getTag();
            }

            final ZPServiceIntegrationModel serviceIntegration = getItem(position);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Images are cached in memory and on disk, and a white color is shown while loading,
            // on failure, or when the URL is empty.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageForEmptyUri(R.color.white)
                    .showImageOnFail (R.color.white)
                    .showImageOnLoading(R.color.white).build();
            imageLoader.displayImage(serviceIntegration.getRegularImg(), mHolder.serviceLogo, options);
            mHolder.serviceInfo.setText(serviceIntegration.getDescription());
            mHolder.serviceCallToAction.setText(serviceIntegration.getCallToAction());
            // One listener serves both the button and the whole row: an unavailable service shows
            // a toast, and an available one is passed to the host.
            View.OnClickListener o = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!serviceIntegration.isServiceAvilable()) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), serviceIntegration.getTitle() + " service is not available in this Zallezo location.", Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {
                        if (mListener != null)
                        {
                            mListener.onCallToActionButtonClicked(serviceIntegration);
                        }
                    }
                }
            };
            mHolder.serviceCallToAction.setOnClickListener(o);
            convertView.setOnClickListener(o);

            // The button background marks availability: blue-green when available, greyed out when
            // not.
            if (serviceIntegration.isServiceAvilable()) {
                mHolder.serviceCallToAction.setBackgroundResource(R.drawable.background_selector_blue_green);
            } else
            {
                mHolder.serviceCallToAction.setBackgroundResource(R.drawable.background_selector_greyed_out);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView does not search for them again on reuse.
     */
    private class ZPServiceIntegrationHolder
    {
        public ImageView serviceLogo;
        public TextView  serviceInfo;
        public Button serviceCallToAction;
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this with a cast.
     */
    public interface OnFragmentInteractionListener
    {
        public void onCallToActionButtonClicked(ZPServiceIntegrationModel model);
        public void onZallezoAlreadyDeleted();
        public void onServicesHeaderLayoutClicked();
        public void onServicesListPopulated();
    }
}
