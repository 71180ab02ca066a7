/*
 * Contract for a local store of zallezo models, grouped by ZPConstants.Types, together with
 * recently searched entries, picture upload records and search. Every method takes a Context as
 * its first argument. Adding, favouriting, updating and deleting each come in a single-item and a
 * list form. Every method that changes zallezo or search records returns a boolean, while the
 * three upload-record mutators return nothing. Cursor results and getLoader feed list screens, and
 * the List getters return codes or models filtered by ownership, favourite or received state.
 */
package com.Zallezo.Core.Datastore;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Pictures.ZPPictureUploadModel;

import java.util.List;

/**
 * Base interface for datastores. Must be implemented by all datastore implementations.
 */
public interface ZPDataStoreInterface {
    int getPersonalZipprsCount(final Context context);

    int getZipprsCountByType(final Context context, final ZPConstants.Types type);

    Cursor getRecentlySearchedZipprs(final Context context);

    boolean addRecentlySearchedZallezo(final Context context, final ZPZallezoModel zallezoModel);

    boolean deleteAllRecentlySearchedZipprs(final Context context);

    /**
     * Checks a code within one type, while the overload below ignores the type.
     */
    boolean isZallezoExists(final Context context, final String zallezoCode, final ZPConstants.Types type);

    boolean isZallezoExists(final Context context, final String zallezoCode); // regardless of the type

    boolean addZallezoToPersonal(final Context context, final ZPZallezoModel zallezoModel);

    boolean addZallezoToReceived(final Context context, final ZPZallezoModel zallezoModel);

    /**
     * Takes a list so a batch can be added in one call. The single-item form above handles one
     * model.
     */
    boolean addZipprsToPersonal(final Context context, final List<ZPZallezoModel> zallezoModel);

    boolean addZipprsToReceived(final Context context, final List<ZPZallezoModel> zallezoModel);

    boolean toggleFavorite(final Context context, final String zallezoCode);

    boolean toggleFavorites(final Context context, final List<String> zallezoCodes);

    boolean updateZallezoModel(final Context context, final ZPZallezoModel zallezoModel);

    boolean updateZallezoModels(final Context context, final List<ZPZallezoModel> zallezoModel);

    boolean deleteZallezo(final Context context, final String zallezoCode);

    boolean deleteZipprs(final Context context, final List<String> zallezoCodes);

    boolean deleteAllZipprs(final Context context);

    ZPZallezoModel getZallezoModel(final Context context, final String zallezoCode);

    /**
     * Returns codes only. The getAllZallezoModels family returns full models for the same
     * groupings.
     */
    List<String> getAllZallezoCodes(final Context context);

    List<String> getOwnedZallezoCodes(final Context context);

    List<String> getFavoriteZallezoCodes(final Context context);

    List<String> getReceivedZallezoCodes(final Context context);

    /**
     * Generic form of the owned, favourite and received getters, selected by type.
     */
    List<String> getZallezoCodesByType(final Context context, final ZPConstants.Types type);

    List<ZPZallezoModel> getAllZallezoModels(final Context context);

    List<ZPZallezoModel> getOwnedZallezoModels(final Context context);

    List<ZPZallezoModel> getFavoriteZallezoModels(final Context context);

    List<ZPZallezoModel> getReceivedZallezoModels(final Context context);

    List<ZPPictureUploadModel> getAllPendingUploads(final Context context);

    /**
     * Records a new upload under the zallezoCode and uploadId pair that onUploadStatusChanged
     * later uses to find it.
     */
    void addUpload(final Context context, final String zallezoCode, final String uploadId, final String absolutePath);

    /**
     * The upload is identified by zallezoCode together with uploadId.
     */
    void onUploadStatusChanged(Context context, String zallezoCode, String uploadId, String newStatus);

    /**
     * Removes the upload records that getAllPendingUploads and addUpload work with.
     */
    void clearUploads(final Context context);
    
    /**
     * Returns a Cursor for the query text, the same result type as getRecentlySearchedZipprs.
     */
    Cursor getSearchResults(final Context context, final String query);

    /**
     * Returns a support-library Loader that yields a Cursor for one type, so list screens can load
     * rows through the loader framework.
     */
    Loader<Cursor> getLoader(final Context context, final ZPConstants.Types type);
}
