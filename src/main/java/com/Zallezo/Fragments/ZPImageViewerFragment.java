/*
 * Shows one zoomable image loaded from a URL with Universal Image Loader. newInstance stores the
 * URL. onViewCreated reads it back from the arguments, finds the TouchImageView and the progress
 * bar, and starts the load. The loading listener shows the progress bar when the load starts and
 * hides it when the load ends.
 */
package com.Zallezo.Fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.Zallezo.CustomComponents.TouchImageView;
import com.Zallezo.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ZPImageViewerFragment extends Fragment {
    private String url;
    private TouchImageView mImageView;
    private ProgressBar mProgressBar;

    /**
     * Empty constructor so the framework can re-create the fragment. After re-creation the URL
     * comes only from the arguments.
     */
    public ZPImageViewerFragment()
    {

    }

    public static ZPImageViewerFragment newInstance(String url)
    {
         ZPImageViewerFragment zpImageViewerFragment = new ZPImageViewerFragment();
         // The URL is also kept in the arguments bundle so it survives re-creation.
         Bundle args = new Bundle();
         args.putString("url", url);
         zpImageViewerFragment.setArguments(args);
         zpImageViewerFragment.url = url;
         return  zpImageViewerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.zp_image_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // The arguments value overrides the field set in newInstance, and it is the only
            // source after re-creation.
            url = getArguments().getString("url");
        }

        mImageView = (TouchImageView) view.findViewById( R.id.touch_image_view );
        mProgressBar = (ProgressBar) view.findViewById( R.id.load_progress );
        // Hidden until onLoadingStarted reports that a load has begun.
        mProgressBar.setVisibility(View.GONE);

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Caches the image in memory and on disk and scales the bitmap exactly to the view. It
        // shows white for an empty URL or a failure, and transparent while loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .showImageOnLoading(R.color.transparent_color)
                .build();

        imageLoader.displayImage(url, mImageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Every end state (failure, completion or cancellation) hides the progress bar
                // again.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }
}
