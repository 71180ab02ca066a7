package com.Zallezo.Maps;

import android.content.Context;
import android.content.DialogInterface;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPGeocoderResult;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Model.ZPZallezoModel;

import java.util.List;

/**
 * This is the interface of a simple MVC Controller;
 */
public interface ZPMapLogicInterface
{
    /**
     * Callbacks that the map logic sends back to its view. ZPMapLogicProvider passes the
     * implementation to ZPMapLogic when it constructs it.
     */
    interface MapLogicOutput
    {
        /**
         * The callback that should be called by this class to display dialogs
         *
         * @param optionUnavailable the option that is unavailable
         */
        void showServiceUnavailableDialog(int optionUnavailable);

        /**
         * These callbacks should be called when the Zallezo is being created
         */
        void willCreateZallezo();
        /**
         * Comes after willCreateZallezo and receives both the resulting model and an exception, so
         * this one method reports success and failure alike.
         */
        void didCreateZallezo(ZPZallezoModel createdZallezo, ZPException exception);

        /**
         * These callbacks should be called when the Zallezo is being updated
         */
        void willUpdateZallezo();
        /**
         * Closes a willUpdateZallezo in the same way, with both the model and an exception.
         */
        void didUpdateZallezo(ZPZallezoModel updatedZallezo, ZPException exception);

        /**
         * These callbacks should be called when the Zallezo is being validated
         */
        void willValidateZallezo();
        /**
         * Besides the model and the exception, validation also delivers the formatted address text
         * for display.
         */
        void didValidateZallezo(ZPZallezoModel validatedZallezo, String formattedAddress, ZPException exception);

        /**
         * Callback to notify the view for reverse geocoding method
         */
        public void willStartReverseGeocoding();
        /**
         * Gets only the display text, while showAddressEntry below also gets the structured
         * address.
         */
        void setFormattedAddress(String address);
        /**
         * Passes both the text and the structured ZPAddress so the entry screen keeps the wording;
         * onAddressConfirmed takes the same pair back.
         */
        void showAddressEntry(String address, ZPAddress zpAddress);

        /**
         * This callback should be called when location services are enabled or disabled, so that the UI can update
         * @param enabled whether location services are enabled
         */
        void onLocationServicesStatusChanged(boolean enabled);

        /**
         * A callback for when geo-coding is complete.
         *
         * @param queryString The query string.
         * @param results     The results.
         */
        void didFetchGeoSearchResults(String queryString, List<ZPGeocoderResult> results);

        /**
         * A callback for when enough information has been collected to create a Zallezo
         * @param model - The ZPZallezoModel object
         */
        void didCollectZallezoCreationInfo(ZPZallezoModel model);

        /**
         * Checks if the mode is in creation mode.
         *
         * @return true, if a Zallezo should be created
         */
        boolean shouldCreateZallezo();

        /**
         *
         * @param title The title of the dialog to be shown
         * @param onClickListener The click listener to be called when the positive button is chosen
         */
        void showLocationAccuracyWarning(String title, DialogInterface.OnClickListener onClickListener);
    }
    
    /**
     * The possible modes which can be set through this class
     */
    // In creation mode, a new Zallezo is being created
    int CREATE_MODE = 1;
    // In edit mode, an existing Zallezo is being edited
    int EDIT_MODE = 2;

    /**
     * Called by a client who wants to initiate the Zallezo creation UX.
     *
     */
    void onMapSelectionConfirmed(Context context);

    /**
     * Called by a client who wants to cancel creation of a new Zallezo
     *
     */
    void onMapSelectionDismissed(Context context);

    /**
     * Called by the client to ask the logic to update the ZPZallezoModel object with the address provided
     * The address and formatted text are provided so that textual description is preserved
     */
    void onAddressConfirmed(Context context, String formattedAddress, ZPAddress address);

    /**
     * Called by the client to ask the logic class to dismiss the address entry screen
     */
    void onAddressEntryDismissed(Context context);

    /**
     * Creates or updates the Zallezo.
     *
     * @param activity the calling context
     * @param zpZallezoModel the Zallezo to create
     */
    void createOrUpdateZallezo(Context activity, ZPZallezoModel zpZallezoModel);

    boolean isAGpsEnabled();

    /**
     * Asynchronously geocodes the address text provided
     *
     * @param addressQuery The address.
     */
    void geocode(String addressQuery);

    /**
     * Initiate generation of objects required by the client
     *
     * @param applicationContext the application context
     */
    void onResume(Context applicationContext);

    /**
     * Tear-down of objects used by the client
     *
     * @param applicationContext the application context
     */
    void onStop(Context applicationContext);

    /**
     * Initiate generation of objects required by the client
     *
     * @param applicationContext the application context
     */
    void onStart(Context applicationContext);

    /**
     * Called by client view to indicate that the prediction item has been clicked
     *
     * @param item the prediction that was clicked
     */
    void onPredictionItemClicked(String item);

    /**
     * Getter for the data model being created/edited
     *
     * @return the data model
     */
    ZPZallezoModel getZallezoModel();

    /**
     * Getter for the last geocoded object
     *
     * @return the last geocoded result
     */
    ZPGeocoderResult getLastGeocodedResult();

    /**
     * Setter for the map controller
     * @param mapController The class that supports generic map operations like moving the view and returning latlong
     */
    void setMapController(ZPMapControllerInterface mapController);


}
