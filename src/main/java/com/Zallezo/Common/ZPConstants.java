/*
 * Gathers the app's shared constants in one uninstantiable holder, mostly as nested classes by
 * purpose. They cover integer codes for pages, actions and triggers, and string keys for server
 * JSON, Parse class and cloud-function names, and push payloads. They also hold Bundle extras,
 * preference names, local upload columns and local broadcast actions. Code reads them by name, and
 * a client and the thing it talks to must use the identical string or number. Final primitives and
 * strings set from literals are compile-time constants, which the compiler copies into each class
 * that uses them, so changing a value means recompiling those classes. The few non-final statics
 * are single shared values that any code may reassign.
 */
package com.Zallezo.Common;

import java.util.Locale;

/**
 * 
 * Application-wide constants.
 * 
 */
public final class ZPConstants
{
    /**
     * Sits outside both ranges of page codes below, 0 to 8 and 50 to 57, so a code compared
     * against it is never mistaken for a real page.
     */
    public static final int INVALID = -1;

    /**
     * Page codes are not declared in value order (SHARE_LOVE is 7 but comes before
     * SUPPORT_FEEDBACK at 6), and 5 is unused. A new code must be checked against the whole group,
     * not just the last line, so a switch over them keeps distinct case labels.
     */
    public static final int PROFILE = 0;
    public static final int INVITE_FRIENDS = 1;
    public static final int FAQS = 2;
    public static final int ZALLEZO_SUPPORT = 3;
    public static final int FEEDBACK = 4;
    public static final int SHARE_LOVE = 7;
    public static final int SUPPORT_FEEDBACK = 6;
    public static final int HOME = 8;

    /**
     * A second block of page codes starting at 50 keeps these apart from the 0 to 8 block. They
     * are all distinct, so one switch can hold both blocks.
     */
    public static final int SEARCH = 50;
    public static final int AUTO_LOGOUT = 51;
    public static final int VERIFY_EMAIL = 52;
    public static final int BECOME_REG_USER = 53;
    public static final int CREATE_ZALLEZO = 54;
    public static final int ZALLEZO_STORE = 55;
    public static final int REQUEST_ZALLEZO = 56;
    public static final int APP_VIRALITY_INVITE_FRIENDS = 57;

    /**
     * Not final, so it starts at 0 and holds one process-wide value that any class can overwrite.
     * Readers see whatever was assigned last rather than a compiled-in copy.
     */
    public static int zallezoPoints;

    // preferred dimensions of pictures uploaded to Zallezo servers
    public static final int PREF_PIC_WIDTH = 1290;
    /**
     * Width is larger than height, so the preferred upload shape is landscape, about 1.79 to 1
     * (1290 / 720).
     */
    public static final int PREF_PIC_HEIGHT = 720;

    // constants related to zipprs
    public static final int ZALLEZO_CODE_LENGTH = 8;
    /**
     * These limits and counts carry no unit or range check here. Any enforcement, such as stopping
     * after MAX_ALLOWED_NEW_REG, happens in the code that reads them.
     */
    public static final int MAX_ALLOWED_NEW_REG = 5;
    public static final int MAX_NEARBY_ZIPPRS = 20;
    public static final int MAX_NOTIFICATIONS = 100;
    public static final int PERSONAL_ZIPPRS_COUNT = 5;
    /**
     * A double with no stated unit; whatever unit the search code uses, this value is read in that
     * unit.
     */
    public static final double DEFAULT_ADD_BUILDING_SEARCH_RADIUS = 0.5;

    /**
     * Country names are upper-case, so a comparison with a name in another case needs
     * equalsIgnoreCase or an upper-cased input to match.
     */
    public static final class Countries
    {
        public static final String INDIA = "INDIA";
        public static final String GAMBIA = "GAMBIA";
        public static final String SENEGAL = "SENEGAL";
        public static final String NIGERIA = "NIGERIA";
    }

    // type constants

    /**
     * User created type range
     */
    public static final int userOwnedTypeRange = 200;

    /**
     * shared types range
     */
    public static final int TypeMeetMeHere = 1;
    /**
     * The shared type codes are 1, 2, 3, 5, 6 and, below, 7; none is 4. All of them are below
     * userOwnedTypeRange (200), so they never equal that value.
     */
    public static final int TypePermanentZallezo = 2;
    public static final int TypeBusiness = 3;
    public static final int TypeEmergency = 5;
    public static final int TypeBuilding = 6;

    /**
     * services like gas station or likewise which can be shared by government or trusted agencies
     */
    public static final int TypeGovtZallezo = 7;

    /**
     * name() and valueOf() use these lower-case spellings exactly, and ordinal() follows
     * declaration order from add = 0 to replace = 3. Renaming or reordering changes what either
     * returns.
     */
    public static enum Operation
    {
        add,
        remove,
        insert,
        replace
    };

    /**
     * Invalid is declared first, so its ordinal is 0, and values() lists it before the three real
     * lists.
     */
    public static enum Types
    {
        Invalid,
        MyZallezo, // all zipprs create by me
        RecentZallezo, // all zipprs that I have e opened
        FavoriteZallezo, // all zipprs that I have favorited
    }

    public static final int PREFERRED_MAP_TYPE = 1; // 1 - street map, 2 - satellite
    /**
     * A float so it can be passed directly to APIs taking a float zoom without a cast; 17.0f is
     * the zoom used when nothing else is chosen.
     */
    public static final float PREFERRED_ZOOM = 17.0f;

    // local database
    public static final String DATABASE_NAME = "zallezoDB";
    /**
     * As a compile-time constant this is inlined into each user, so any change needs those classes
     * recompiled along with this one.
     */
    public static final int DATABASE_VERSION = 2;

    public static final String BUGSENSE_APIKEY = "YOUR_BUGSENSE_API_KEY";
    public static final String ZP_API_KEY = "YOUR_ZALLEZO_API_KEY";
    public static final String ZP_ANDROID_REF_CODE = "100100100";
    public static final String ZP_URI_SCHEME = "zallezo";
    /**
     * Two letters long, the same length as a two-letter country code, so code that checks length
     * alone treats it as a code. It must be compared by value to detect the unknown case.
     */
    public static final String UNKNOWN_COUNTRY_CODE = "XX";
    /**
     * Not final, so assigning another Locale changes it for every later reader. With Locale.US a
     * call such as String.format(DEFAULT_LOCALE, "%.1f", 0.5) yields "0.5" with a dot whatever the
     * device locale is.
     */
    public static Locale DEFAULT_LOCALE = Locale.US;

    /**
     * Its keys are the same strings as Address.country, countryCode, state, city, postalCode,
     * locality, subLocality, roadName and version (zp_v). Because it is a literal, renaming one of
     * those constants does not update it; the two must be edited together.
     */
    public static final String TEMP_ADDRESS_JSON = "{\"country\":\"\",\"countrycode\":\"\",\"state\":\"\",\"city\":\"\",\"postal_code\":\"\",\"locality\":\"\",\"sublocality\":\" \",\"road_name\":\"\",\"zp_v\":\"\"}";

    /**
     * Values are capitalised display-style words. AssumedType.other and Values.unknownCity are
     * both "Other", so an equality test on that string cannot tell which one produced it.
     */
    public static final class AssumedType
    {
        public static final String home = "Home";
        public static final String work = "Work";
        public static final String other = "Other";
    }

    /**
     * Uses a dotted "Activity." prefix, like BundleKeys.loginAction's "Action." prefix, which
     * keeps these identifiers unlike plain lower-case keys.
     */
    public static final class Activity
    {
        public static final String HOME = "Activity.Home";
    }

    /**
     * The two modes are plain lower-case words; a receiver comparing with equals must get exactly
     * "create" or "edit".
     */
    public static final class LaunchModes
    {
        public static final String create = "create";
        public static final String edit = "edit";
    }

    /**
     * Holds Parse class names and cloud-function names as sent to the server. A call succeeds only
     * if the string matches the server-side name exactly, including case, whatever the Java field
     * is called.
     */
    public static final class Parse
    {
        // class names
        public static final String classNameZipprs = "Zipprs";
        public static final String classNameTransactions = "Transactions";
        public static final String classNamePremiumRequest = "PremiumRequest";
        /**
         * The field name and value differ, so searching the code for "PictureMetrics" finds this
         * constant only by its value.
         */
        public static final String classNameImageDownloadTransactions = "PictureMetrics";
        public static final String classNameNotifications = "ZallezoNotifications";
        public static final String classNameConfigurations = "Configurations";
        public static final String classNameFeedback = "Feedback";

        // cloud functions
        public static final String geocode = "geocode";
        public static final String reverseGeocode = "reverseGeocode";
        public static final String search = "search";

        /**
         * The value is "convertZipprsToV3", not the field name, so the server function to look for
         * is the value.
         */
        public static final String upgradeZipprsToV3 = "convertZipprsToV3";

        // functions related to anonymous user
        public static final String signupAnonymous = "signupAnonymous";
        /**
         * Both values here differ from their field names ("anonToRegistered",
         * "changeOwnerOfZipprs"); the string is what reaches the server.
         */
        public static final String anonymousRegister = "anonToRegistered";
        public static final String anonymousZallezoTransfer = "changeOwnerOfZipprs";
        public static final String syncSubscriptions = "syncSubscriptions";

        // functions related to user
        public static final String registerPhone = "registerWithPhone";
        public static final String verifyPhone = "verifyRegisterWithPhone";

        /**
         * This field's value is "verifyPhone", while the field named verifyPhone holds
         * "verifyRegisterWithPhone". When matching a server function name, go by the value, not
         * the field.
         */
        public static final String anonymousVerifyPhone = "verifyPhone";

        // zallezo creation functions
        public static final String createZallezoWithLocation = "createZallezoWithLocation";
        /**
         * Field name has no version, but the function called is "createZallezo_v3".
         */
        public static final String createZallezo = "createZallezo_v3";

        public static final String sendResetPasswordLinkToEmail = "sendResetPasswordLinkToEmail";
        /**
         * Each reset-password function name is spelled in full in its value, while several field
         * names are abbreviated, so the values are the reliable search terms.
         */
        public static final String sendResetPswdPintoSecndaryphone = "sendResetPasswordPinToSecondaryPhone";
        public static final String sendResetPswdPintoEmail = "sendResetPasswordPinToEmail";
        public static final String verifyResetPassword = "verifyResetPassword";
        public static final String resetPasswordWithVerificationPin = "resetPasswordWithVerificationPin";

        public static final String verificationEmail = "sendVerificationEmail";

    }

    /**
     * Values carry a "__" prefix, which keeps them apart from the ServerKeys values, none of which
     * start that way, so they can sit in one map without collision.
     */
    public static final class ModelKeys
    {
        public static final String userObjectId = "__zpUserObjectId";
        public static final String isFavorite = "__isFavorite";
        public static final String picture = "__picture";
        /**
         * Unlike its siblings this key is not final, so it is not inlined, and an assignment
         * anywhere changes the key every later reader uses.
         */
        public static String internalZallezoType = "__internalType";
    }

    /**
     * Several keys here share one string: name and contactName, country_code and countrycode,
     * description and serviceDescription, zallezoCodes and anonyZipprs, status and
     * notificationStatus. A switch over these values cannot list both members of a pair, since
     * duplicate case labels do not compile.
     */
    public static final class ServerKeys
    {
        /**
         * Values are mostly snake_case but not all (objectId, displayName, photoThumbnailUri,
         * createdAt, updatedAt, expiresAt, timeStamp), and JSON keys are case-sensitive. Copy the
         * exact value rather than inferring it from the field name.
         */
        public static final String location = "location";

        public static final String contacts = "contacts";
        public static final String contactName = "name";
        public static final String contactDisplayName = "displayName";
        public static final String contactPhotoThumbnailUri = "photoThumbnailUri";
        public static final String contactPhoneNumbers = "phone_numbers";
        public static final String contactEmails = "emails";
        public static final String contactLookupKey = "lookup_key";
        public static final String sendVerification = "send_verification";
        public static final String phoneNumber = "phone_number";

        public static final String refCode = "ref_code";
        public static final String version = "version";
        public static final String name = "name";
        public static final String firstName = "first_name";
        public static final String lastName = "last_name";
        public static final String userName = "username";
        public static final String password = "password";
        public static final String email = "email";
        public static final String emailVerified = "email_verified";
        public static final String recoveryEmail = "recovery_email";
        public static final String oldPassword = "old_password";
        public static final String newPassword = "new_password";
        public static final String confirmPassword = "confirm_password";
        public static final String verificationStatus = "verification_status";

        public static final String message = "message";
        public static final String result = "result";
        public static final String ok = "ok";
        public static final String status = "status";
        public static final String received = "received";

        public static final String recents = "recents";
        public static final String favorites = "favorites";

        /**
         * The field is named type but the key sent is "zp_type", so a payload shows this field
         * under that name.
         */
        public static final String type = "zp_type";
        public static final String zallezo = "zallezo";
        public static final String zallezoCode = "zallezo_code";
        public static final String zipprs = "zipprs";
        public static final String zallezoCodes = "zallezo_codes";
        public static final String objectId = "objectId";
        public static final String shareId = "share_id";
        public static final String createdBy = "created_by";

        public static final String duration = "duration";

        public static final String description = "description";
        public static final String price = "price";
        public static final String currency_symbol = "currency_symbol";
        public static final String zpCategory = "zp_category";
        public static final String images = "images";
        public static final String defaultImage = "default";

        public static final String address = "address";
        public static final String address_v3 = "address_v3";
        public static final String addresses = "addresses";
        public static final String city = "city";
        public static final String country = "country";
        public static final String country_code = "countrycode";
        public static final String countrycode = "countrycode";
        public static final String latitude = "latitude";
        public static final String longitude = "longitude";

        public static final String formattedAddress = "formatted_address";
        public static final String lat = "lat";
        public static final String lon = "lon";
        public static final String radius = "radius";
        public static final String zoom = "zoom";
        public static final String userToken = "user_token";
        public static final String phone = "phone";

        public static final String displayString = "display_string";
        public static final String formattedPrimaryString = "formatted_primary_string";
        public static final String formattedSecondaryString = "formatted_secondary_string";
        public static final String assumed_type = "assumed_type";
        public static final String matchedAddressField = "matched_address_field";
        public static final String comments = "comments";
        public static final String feedback = "feedback";
        public static final String mapSrc = "map_src";
        public static final String mapType = "map_type";

        public static final String response = "response";

        // recommendation items
        public static final String recommendations = "recommendations";
        public static final String title = "title";
        public static final String zallezoMedia = "zallezo_media";
        public static final String query = "query";
        public static final String searchString = "search_string";
        public static final String orderUrl = "order_url";
        public static final String serviceAvailable = "service_available";
        public static final String productAvailable = "product_available";
        public static final String successUrl = "success_url";
        public static final String serviceDescription = "description";
        public static final String merchantName = "merchant_name";
        /**
         * The field name is short, but the key is "international_phone_number"; code reading the
         * server response must look up the full key.
         */
        public static final String bussPhoneNums = "international_phone_number";
        public static final String callToAction = "call_to_action";
        public static final String hiResImg = "hires_image_url";
        public static final String thumbImg = "thumbnail_image_url";
        public static final String regularImg = "regular_image_url";
        public static final String offerImg = "offer_img";
        public static final String displayName = "display_name";
        public static final String zpURL = "zp_url";
        public static final String mediaId = "media_id";
        public static final String zoomLevel = "zoom_level";
        public static final String mapInfo = "map_info";
        public static final String gps = "gps";
        public static final String agps = "agps";
        /**
         * These three values have the form of HTTP header names ("x-" prefixed custom headers and
         * the standard Content-Type). Header names are case-insensitive in HTTP, unlike the JSON
         * keys in this class.
         */
        public static final String apiKey = "x-zallezo-api-key";
        public static final String sessionToken = "x-zallezo-sessiontoken";
        public static final String contentType = "Content-Type";

        // address validity states
        public static final String valid = "VALID";
        /**
         * The four validity states are upper-case with underscores, for example
         * "CAN_NOT_DETERMINE", so a comparison must use this exact case and spelling.
         */
        public static final String semiValid = "SEMI_VALID";
        public static final String invalid = "INVALID";
        public static final String cannotDetermine = "CAN_NOT_DETERMINE";

        public static final String after = "after";
        public static final String subscriptions = "subscriptions";
        public static final String subscriptions_meta_info = "subscriptions_meta_info";
        public static final String desired = "desired";
        public static final String given = "given";

        public static final String thumbnailImage = "thumbnail";
        /**
         * userAptNum and userBuildingName hold the same strings as Address.houseNum and
         * Address.buildingName, so either constant reads the same field.
         */
        public static final String userAptNum = "user_aptnum";
        public static final String userBuildingName = "user_buildingname";
        public static final String userObjId = "user_objectid";

        public static final String limit = "limit";
        public static final String category = "category";

        public static final String visibility = "visibility";
        public static final String voice = "voice";

        public static final String primary_phone_prefix = "primary_phone_prefix";

        public static final String android = "android";
        public static final String ios = "ios";
        public static final String size = "size";
        /**
         * createdAt and updatedAt are camelCase, like PictureUploadLocalDBKeys.createdAt, which
         * has the same value.
         */
        public static final String createdAt = "createdAt";
        public static final String updatedAt = "updatedAt";
        public static final String zpapikey = "zp_api_key";
        public static final String user = "user";
        public static final String url = "url";
        public static final String src = "src";

        // client details
        public static final String clientId = "client_id";
        public static final String clientInfo = "client_info";
        public static final String event = "event";

        // available places
        public static final String fields = "fields";

        public static final String hasCreatedZipprs = "has_created_zipprs";

        public static final String userLocality = "user_locality";
        public static final String image = "image";

        public static final String extraInfo = "extra_info";
        public static final String _id = "_id";

        /**
         * append and remove are possible values for the operation key, not keys themselves;
         * ServerKeys.remove equals the name() of Operation.remove.
         */
        public static final String acted = "acted";
        public static final String action = "action";
        public static final String actionData = "action_data";
        public static final String operation = "operation";
        public static final String append = "append";
        public static final String remove = "remove";

        // related to push notification received
        public static final String notificationReceivers = "notification_receivers";
        public static final String notificationData = "push_data";
        public static final String notificationStatus = "status";
        public static final String userType = "user_type";
        public static final String searchToken = "search_token";
        public static final String primaryPhone = "primary_phone";
        /**
         * The field name says expiry, but the key is "expiresAt".
         */
        public static final String notificationExpiry = "expiresAt";
        public static final String secondaryPhone = "secondary_phone";
        public static final String points = "points";
        public static final String personal_zipprs = "personal_zipprs";
        public static final String anonyZipprs = "zallezo_codes";
        /**
         * The value is all lower-case, "authdata", so a lookup with "authData" would miss it.
         */
        public static final String authData = "authdata";
        public static final String anonyObjId = "anon_user_obj_id";
        public static final String anonymOwnerObjId = "owner_user_obj_id";
        public static final String mapbox = "mapbox";
        // related to subscriptions and last sync timestamp
        public static final String timestamp = "timestamp";
        /**
         * timestamp and timeStamp differ only in case; because keys are case-sensitive they name
         * two separate fields, and using the wrong one finds nothing.
         */
        public static final String timeStamp = "timeStamp";
        public static final String zipprsCount = "zipprs_count";

        public static final String customMessage = "custom_message";
        public static final String accuracy = "accuracy";

        // points related
        public static final String refPoints = "ref_points";
    }

    /**
     * The codes are plain ints compared with an error code from a response; noError is 0, and the
     * others are distinct values with no shared range.
     */
    public static final class ErrorCodes
    {
        public static final int noError = 0;

        // registrations
        public static final int emailAlreadyTaken = 2131;
        public static final int phNumAlreadyInUse = 2117;
        public static final int userNameAlreadyTaken = 202;

        public static final int invalidPhNum = 2121;
        public static final int invalidRefCode = 2127;
    }

    /**
     * code and error are the keys under which an error's number and text are read; ok equals
     * ServerKeys.ok, so either constant reads the same key.
     */
    public static final class ErrorKeys
    {
        public static final String code = "code";
        public static final String error = "error";
        public static final String ok = "ok";
    }

    /**
     * Payload keys are single letters, so each must stay unique: a, t, d and o are all different,
     * and reusing one for a new field would overwrite the old one in the data object.
     */
    public static final class PushNotification
    {
        // push action types used as "a" value in data object
        public static final String actionOpenZallezo = "oz";
        /**
         * Actions are short string codes carried under key "a"; a receiver compares the value with
         * these, so "oz", "p" and "fz" must not be reused for another meaning.
         */
        public static final String actionOpenPage = "p";
        public static final String actionFetchZallezo = "fz";

        // push notification types used as "t" value in data object
        public static final int typePremiumZallezo = 1;
        /**
         * Types are ints carried under key "t", so a reader must parse that value as a number
         * before comparing it with 1 or 2.
         */
        public static final int typeRequestZallezo = 2;

        // some common payload keys
        public static final String action = "a";
        public static final String type = "t";
        public static final String dialog = "d";
        public static final String objectId = "o";

        // system payload keys
        public static final String channel = "com.parse.Channel";
        /**
         * These two keys use the Parse library's own "com.parse." names for the channel and the
         * data payload. They have to stay as written for payloads the library delivers to be read.
         */
        public static final String payload = "com.parse.Data";

        public static final String alert = "alert";
    }

    /**
     * Every value in this class is distinct, so any of these extras can be put into one Bundle
     * together without one overwriting another.
     */
    public static final class BundleKeys
    {
        public static final String latitude = "latitude";
        public static final String longitude = "longitude";
        public static final String selectedCountryName = "selcountryname";
        public static final String countryCode = "countrycode";

        /**
         * Sender and receiver both read this constant, so the value "presentationtite" works as
         * long as both sides use the field rather than a typed literal.
         */
        public static final String presentationTitle = "presentationtite";

        public static final String justSignedUp = "justSignedUp";
        public static final String justLoggedIn = "justLoggedIn";

        public static final String phoneNum = "phonenum";
        public static final String firstName = "first_name";

        public static final String there = "there";

        public static final String title = "title";
        public static final String subTitle = "subtitle";
        public static final String errorCode = "error_code";

        public static final String address = "address";
        public static final String zallezoCode = "zallezoCode";

        public static final String action = "action";

        public static final String confirmText = "confirmText";

        public static final String userName = "username";
        public static final String password = "password";
        public static final String email = "email";

        public static final String intentHandled = "intenthandled";
        public static final String skipToLast = "skiptolast";
        public static final String result = "result";
        public static final String showCongratsMsg = "showcongratsmsg";

        public static final String notThere = "notThere";
        public static final String secondaryInfoPresent = "secondaryInfoPresent";
        public static final String location = "location";

        /**
         * The value carries an "Action." prefix like Activity.HOME's "Activity." prefix, unlike
         * the plain keys around it.
         */
        public static final String loginAction = "Action.Login";
        public static final String pageToOpen = "pagetoopen";

        public static final String launchMode = "launchmode";

        public static final String primary_phone_prefix = "primary_phone_prefix";
        public static final String secondary_phone_prefix = "secondary_phone_prefix";

        public static final String height = "height";

        /**
         * These keys are not final, so they are not inlined, and an assignment anywhere changes
         * the key both the putter and the getter use.
         */
        public static String imageViewWidth = "imageview_width";
        public static String imageViewHeight = "imageview_height";

        public static final String updateWithCurrentLocation = "updateWithCurrentLocation";

        public static String isResumedUpload = "is_resumed_upload";
        public static String uploadResumedToast = "resume_upload";

        // used for processing requests of additional payload in case of push notifications
        public static final String ignoreList = "ignoreList";

        // used for passing model objects to corresponding services
        public static final String uploadModel = "uploadModel";
        public static final String zallezoModel = "zallezoModel";
        public static String zallezoStoreItem = "zallezoStoreItem";
        public static String serviceIntegrationModel = "serviceIntegrationModel";
    }

    /**
     * Column or field names for pending picture uploads; createdAt, status, operation and zallezo
     * share their strings with keys in other classes, which matters only if rows and server
     * payloads are mixed in one map.
     */
    public static final class PictureUploadLocalDBKeys
    {
        public static final String uploadId = "upload_id";
        public static final String status = "status";
        public final static String absPath = "abs_path";
        public final static String json_str = "json_str";
        public final static String createdAt = "createdAt";
        public final static String operation = "operation";
        public final static String zallezo = "zallezo";
    }

    /**
     * Every action code in this class is distinct, so one switch can list them all. They are not
     * declared in value order (actionSMS is 3 but follows 4, and login actions run 201, 204, 202,
     * 203, 200, 205), so check the whole class before adding a value.
     */
    public static final class Actions
    {
        public static final int actionInvalid = 0;
        /**
         * This code is six digits, far above the other action codes, the largest of which is 750,
         * so it cannot clash with them.
         */
        public static final int actionLogoutFailedDBMigrationInteranal = 100001;

        // zallezo actions
        public static final int actionFavorite = 1;
        public static final int actionUnfavorite = 2;
        public static final int actionSystemShare = 4;
        public static final int actionCall = 5;
        public static final int actionSMS = 3;
        public static final int actionEdit = 6;
        public static final int actionDelete = 7;
        public static final int actionPointOnMap = 8;
        public static final int actionDirections = 9;
        public static final int actionAddToRecents = 10;
        public static final int actionRemoveFromRecents = 11;
        public static final int actionDetails = 12;
        public static final int actionToggleFavorite = 13;
        public static final int actionCopy = 14;
        public static final int actionDetailMapTap = 15;
        public static final int actionQuickShare = 16;
        public static final int actionQuickNavigation = 17;
        public static final int actionQuickCopy = 18;
        public static final int actionQuickEdit = 19;
        public static final int actionPremiumRequest = 20;

        // actionDetails actions
        public static final int actionDetailsAddPicture = 550;
        /**
         * Detail and picture actions share the 550s: 550 and 551 here, then 552 to 555 below, so a
         * new 55x value must avoid all six.
         */
        public static final int actionDetailsShowPicture = 551;

        // login related actions
        public static final int actionLogin = 201;
        public static final int actionForgotPswd = 204;
        public static final int actionLogout = 202;
        public static final int actionUserUpdated = 203;
        public static final int actionSignup = 200;

        public static final int actionSkip = 205;

        // picture actions
        public static final int actionPicUpdated = 553;
        public static final int actionPicAdded = 552;

        public static final int actionPicFromGallery = 554;
        public static final int actionPicFromCamera = 555;

        public static final int actionCGAddPic = 700;
        public static final int actionCGRequestPremiumZallezo = 701;

        public static final int actionOnDemandAddressUpdate = 750;

        // zallezo creation actions
        public static final int actionCreateQuickZallezo = 401;
        public static final int actionCreatePermZallezo = 402;

        // actions to monitor google play services availability
        public static final int actionGooglePlayServicesUnavailable = 400;
        public static final int actionCreateZallezoFailed = 403;

        // actions related to zallezoRecieved
        public static final int actionZallezoRecieved = 404;
        public static final int actionMapPosChanges = 405;
        public static final int actionZallezoExtraInfo = 406;

        // actions related to sharing zipprs
        public static final int actionOpenedShareViaZallezo = 650;
        public static final int actionOpenedShareViaZallezoAnonymous = 651;
        public static final int actionOpenedShareViaZallezoUnverified = 652;
        public static final int actionSharedViaZallezo = 653;
        public static final int actionSharedUsingWhatsapp = 654;
        public static final int actionSharedUsingFb = 655;
        public static final int actionSharedUsingSms = 656;
        public static final int actionSharedUsingEmail = 657;
        public static final int actionSharedUsingSystemShare = 658;

        // actions related to building zallezo
        public static final int actionBuildingZallezoOpened = 600;
        public static final int actionBuildingsOpenedNearby = 601;
        public static final int actionBuildingsPickedNearby = 602;
        public static final int actionBuildingZallezoSearchWithCode = 603;

        public static final int actionBuildingZallezoCreated = 604;
        public static final int actionBuildingZallezoAddedToReceived = 605;

        // actions related to anonymous operations
        public static final int actionAnonymSignUp = 501;
        public static final int actionAnonymLogIn = 502;

        // ask location Action
        public static final int askLocation = 503;

        /**
         * Unlike the int codes, these two actions are strings, so they compare with equals, not
         * ==.
         */
        public static final String actionStringFav = "ZP_FAV";
        public static final String actionStringUnFav = "ZP_UNFAV";
    }

    /**
     * The trigger codes 601 to 605 equal some Actions codes (601 is both zallezoCountAnonym and
     * actionBuildingsOpenedNearby). An int alone cannot say which set it came from, so the two
     * sets need separate switches or context.
     */
    public static final class Trigger
    {
        public static final int zallezoCountAnonym = 601;
        public static final int zallezoCountUnverified = 602;
        public static final int zallezoCustomAnonym = 603;
        public static final int zallezoCustomUnverified = 604;
        public static final int login = 605;
        public static final int receivedParsePN = 606;
        public static final int openedParsePN = 607;
    }

    /**
     * Values mix "com.zallezo."-prefixed and bare forms. A value read back has to use the same
     * string it was written with, so renaming one orphans whatever was saved under the old name.
     */
    public static final class PrefKeys
    {
        // general keys
        public static final String firstTime = "key.firstTime";
        /**
         * hasReferrer and the other un-prefixed keys share one preference namespace with the
         * "com.zallezo." keys; only the exact value identifies an entry.
         */
        public static final String hasReferrer = "hasReferrer";

        public static final String countryCodesFilled = "countrycodesfilled";

        public static final String mapType = "maptype";

        /**
         * The "debug" segment is only part of the key's name; nothing here limits it to debug
         * builds.
         */
        public static final String debugAlwaysFindUserCity = "com.zallezo.debug.alwaysfindusercity";

        // keys related to registration
        public static final String countryCode = "countryCode";

        public static final String canShowAskLocTip = "com.zallezo.canshowaskloctip";
        public static final String canShowShareTip = "com.zallezo.canshowsharetip";

        public static final String subscriptionSynced = "com.zallezo.subscriptionsynced";
        public static final String whereAmIResult = "com.zallezo.whereamiresult";
        public static final String syncSubscriptonImmediately = "com.zallezo.syncsubscriptonimmediately";
        public static final String shouldRefreshImmediately = "com.zallezo.shouldrefreshnimmediately";
        public static final String swipeTutorialShown = "swipetutorialShown";

        public static final String selectedSegmentPos = "com.zallezo.selectedsegpos";
        public static final String newUserAddLocDialogShown = "com.zallezo.newuseraddlocdlgshown";

        // installation, push and AppVirality registration state
        public static final String isLoggedInUserUpdatedInstallation = "updateInstallation";
        public static final String isRegisteredForPushNotifications = "registerForPushNotifications";
        public static final String isUserInfoUpdatedToAppVirality = "isUserInfoUpdatedToAppVirality";

        public static final String lastNotificationSync = "lastNotificationSync";

        /**
         * Stores a count as a preference; MAX_ALLOWED_NEW_REG is a separate constant, and any
         * comparison between them is done by the code that reads both.
         */
        public static final String newRegCount = "newRegCount";
    }

    /**
     * Keys for address JSON. Several values (formatted_address, countrycode, city, country) equal
     * ServerKeys values, so either class's constant reads the same field.
     */
    public static final class Address
    {
        public static final String formattedAddress = "formatted_address";
        public static final String addressComps = "address_components";
        public static final String state = "state";
        public static final String street = "street_address";
        public static final String postalCode = "postal_code";
        public static final String locality = "locality";
        public static final String subLocality = "sublocality";
        public static final String country = "country";
        public static final String countryCode = "countrycode";
        public static final String city = "city";
        public static final String roadName = "road_name";
        /**
         * The version key is "zp_v", the same key that appears in TEMP_ADDRESS_JSON.
         */
        public static final String version = "zp_v";
        public static final String establishment = "establishment";
        public static final String longName = "long_name";
        public static final String shortName = "short_name";
        public static final String types = "types";

        // type keys
        public static final String street_number = "street_number";
        /**
         * Component type names such as route and administrative_area_level_1 are matched against
         * strings in a component's types list, so the spelling must match exactly.
         */
        public static final String route = "route";
        public static final String adminLevel1 = "administrative_area_level_1";
        public static final String adminLevel2 = "administrative_area_level_2";

        public static final String status = "status";
        public static final String results = "results";
        public static final String payload = "payload";
        public static final String parking = "parking";
        public static final String landmark = "landmark";
        public static final String location_type = "location_type";

        public static final String stateAndCountry = "state_country";

        // building
        public static final String houseNum = "user_aptnum";
        /**
         * The building fields reuse the user_ keys from ServerKeys, so a field written with one
         * class is read back with the other.
         */
        public static final String buildingName = "user_buildingname";

        public static final String unitNum = "unit_num";
        public static final String success = "success";
    }

    /**
     * The unknown-city label is "Other", the same string as AssumedType.other.
     */
    public static final class Values
    {
        public static final String unknownCity = "Other";
    }

    /**
     * This class is an inner class, not static, but its members are static final fields set from
     * constant expressions, which Java allows. They are read as ZPConstants.LocationConstants.NAME
     * without creating an instance.
     */
    public class LocationConstants
    {

        // Package Name used as prefix for the keys below
        public static final String PACKAGE_NAME = "com.Zallezo";

        /**
         * The two result codes are 0 and 1; a receiver compares the code it gets against these
         * two, so no third value is defined here.
         */
        public static final int SUCCESS_RESULT = 0;
        public static final int FAILURE_RESULT = 1;

        // keys for Address List or Location Street and Area
        public static final String ADDRESSES_LIST_DATA = PACKAGE_NAME + ".ADDRESSES_LIST";

        public static final String LOCATION_DATA_CITY = PACKAGE_NAME
            + ".LOCATION_DATA_CITY";
        public static final String LOCATION_DATA_STREET = PACKAGE_NAME
            + ".LOCATION_DATA_STREET";

        public static final String LOCATION_DATA_AREA = PACKAGE_NAME
            + ".LOCATION_DATA_AREA";

        public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME
            + ".LOCATION_DATA_EXTRA";

        // key to access resut string
        public static final String RESULT_DATA_KEY = PACKAGE_NAME
            + ".RESULT_DATA_KEY";

        // key to used in Intent Extras to accss the sender of the result
        public static final String RECEIVER = PACKAGE_NAME
            + ".RECEIVER";

        /**
         * An int with no stated unit; callers use it in whatever unit their distance API expects.
         */
        public static final int RADIUS_DISTANCE = 10000;

    }

    /**
     * Broadcast actions match only by exact string equality, so the sender and the receiver's
     * filter must use the same constant.
     */
    public static final class LocalBroadcast
    {
        public static final String directions = "com.zallezo.directions";

        public static final String configFetched = "com.zallezo.configfetched";
        /**
         * configFetchFailed's value begins with configFetched's value ("com.zallezo.configfetched"
         * followed by "failed"). A startsWith test against configFetched therefore also matches
         * the failure broadcast, so compare these with equals.
         */
        public static final String configFetchFailed = "com.zallezo.configfetchedfailed";

        public static final String uploadFailed = "com.zallezo.uploadfailed";
        public static final String layoutCompleted = "com.zallezo.layoutcompleted";

        public static final String logout = "com.zallezo.logout";
        public static final String anonymousUser = "com.zallezo.anonuser";
        /**
         * login and signup start with "con.zallezo." rather than "com.zallezo.", so code that filters
         * on the "com.zallezo." prefix does not match them; compare against these constants
         * directly.
         */
        public static final String login = "con.zallezo.login";
        public static final String signup = "con.zallezo.signup";

        /**
         * Like every other action in this class, it is a distinct string, so each of these
         * broadcasts reaches only receivers registered for that exact value.
         */
        public static final String invalidSession = "com.zallezo.invalidsession";
        public static final String finishedAddBuildingZallezoFlow = "com.zallezo.finishedbuildingzipprflow";

        // broadcast related to location updates
        public static final String locationUpdated = "com.zallezo.locationupated";

        // request Zallezo related notifications updated
        public static final String notificationsUpdated = "com.zallezo.notifupdated";

        // force update related
        public static final String checkForForceUpdate = "com.zallezo.checkforforceupdate";
    }

}
