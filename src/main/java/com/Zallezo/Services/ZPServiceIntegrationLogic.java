package com.Zallezo.Services;

import android.content.Context;
import android.os.Handler;

import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Model.ZPZallezoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the services list for a zallezo and re-requests it while no response has arrived.
 */
public class ZPServiceIntegrationLogic
{
    private ZPServiceIntegrationListener mListener;
    /**
     * Set to true after the first callback. Later responses are ignored until a caller resets it.
     */
    public boolean isServicesListFetched = false;

    // listener interface for service list for a zallezo
    public interface ZPServiceIntegrationListener
    {
        void onServicesListFetched(List<ZPServiceIntegrationModel> list, ZPException error);
    }

    public void registerListener(ZPServiceIntegrationListener listener)
    {
        mListener = listener;
    }

    /**
     * Each call sends one request and checks again 3 seconds later. With numberOfTries 3, requests
     * go out at about 0, 3 and 6 seconds at most.
     */
    public void fetchServiceIntegrationsList(final Context context, final ZPZallezoModel zallezoModel, final int numberOfTries) {
        ZPZallezoRestAPIProvider.getSharedInstance().fetchServiceIntegrationsList(context, zallezoModel, new ZPFetchServiceIntegrationsList()
        {
            @Override
            public void onListFetched(ArrayList<ZPServiceIntegrationModel> list, ZPException error) {
                if (error == null) {
                    if (!isServicesListFetched) {
                        mListener.onServicesListFetched(list, null);
                    }
                } else {
                    // on error, report an empty list with the error unless a result was already delivered
                    if (!isServicesListFetched) {
                        mListener.onServicesListFetched(new ArrayList<ZPServiceIntegrationModel>(), error);
                    }
                }
                // Set whether the response succeeded or failed, so only the first answer is
                // delivered.
                isServicesListFetched = true;
            }
        });

        // The Handler binds to the calling thread's looper, so this must be called on a looper
        // thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            // if haven't got a callback from API for fetching Services list, make another request
            public void run() {
                if (!isServicesListFetched) {
                    if (numberOfTries > 1) {
                        fetchServiceIntegrationsList(context, zallezoModel, numberOfTries - 1);
                    }
                }
            }
        }, 3000L);
    }
}
