package zallezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replacement server's small seeded catalog, standing in for the maker's own content: the
 * services offered for a zallezo (also shown as home banners) and the store items. Each answer is
 * computed from these entries: which services a zallezo's country lists, whether its city is
 * served, whether the user's points pay for an item. Images and order pages are served by the
 * server itself.
 */
final class Catalog {

    /** client_id, display_name, title, description, call_to_action, countries, cities, banner. */
    private static final String[][] SERVICES = {
            {"rides", "Rides", "Ride", "Book a ride to or from this address.", "BOOK A RIDE", "IN", "", "no"},
            {"courier", "Courier", "Courier", "Have a parcel picked up from this address.", "SCHEDULE PICKUP",
                    "IN", "Hyderabad,Bengaluru,Mumbai", "yes"},
            {"groceries", "Groceries", "Groceries", "Get groceries delivered to this address.", "ORDER NOW",
                    "IN", "Hyderabad", "no"},
            {"addresscard", "Address card", "Address card", "Order a printed card with this code and address.",
                    "ORDER CARD", "", "", "yes"},
    };

    /** client_id, display_name, title, description, call_to_action, price in points. */
    private static final String[][] STORE = {
            {"customcode", "Custom code", "Custom Zallezo code", "Choose your own 4 letters and 4 digits.", "BUY", "499"},
            {"doorplate", "Door plate", "Zallezo door plate", "A metal plate showing your code.", "ORDER", "299"},
            {"stickers", "QR stickers", "Zallezo QR stickers", "Ten stickers that open your zallezo.", "ORDER", "99"},
    };

    /** A 1x1 PNG served as the catalog's placeholder art. */
    static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private final String mBaseUrl;

    Catalog(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** Services listed for the zallezo's country; available where its city is served. */
    JsonArray servicesFor(JsonObject zallezo) {
        String cc = ServerState.str(zallezo, "countrycode");
        JsonObject address = ServerState.obj(zallezo, "address");
        String city = ServerState.str(address, "city");
        String locality = ServerState.str(address, "locality");
        JsonArray result = new JsonArray();
        for (String[] s : SERVICES) {
            if (listed(s[5], cc)) {
                JsonObject item = service(s, listed(s[6], city) || listed(s[6], locality));
                item.addProperty("order_url", item.get("order_url").getAsString()
                        + "&zallezo=" + ServerState.str(zallezo, "zallezo"));
                result.add(item);
            }
        }
        return result;
    }

    /** The services promoted on the home screen; with a place, those listed for its area. */
    JsonArray banners(String countryCode, String city) {
        JsonArray result = new JsonArray();
        for (String[] s : SERVICES) {
            if (s[7].equals("yes") && (countryCode == null || listed(s[5], countryCode))) {
                result.add(service(s, city == null || listed(s[6], city)));
            }
        }
        return result;
    }

    /** The store items; each can be bought (product_available) when the points cover its price. */
    JsonArray store(int points) {
        JsonArray result = new JsonArray();
        for (String[] s : STORE) {
            JsonObject item = new JsonObject();
            item.addProperty("client_id", s[0]);
            item.addProperty("currency_symbol", "\u20b9");
            item.addProperty("display_name", s[1]);
            item.addProperty("title", s[2]);
            item.addProperty("description", s[3]);
            item.addProperty("price", Integer.parseInt(s[5]));
            item.addProperty("call_to_action", s[4]);
            addImages(item, s[0]);
            item.addProperty("hires_image_url", mBaseUrl + "catalog/" + s[0] + ".png");
            item.addProperty("order_url", mBaseUrl + "store/order?item=" + s[0]);
            item.addProperty("product_available", points >= Integer.parseInt(s[5]));
            result.add(item);
        }
        return result;
    }

    /** The web page an order URL opens; its link to "comzippr://done" closes the app's screen. */
    String orderPage(String path, Map<String, String> query) {
        String id = path.startsWith("/store/") ? query.get("item") : query.get("service");
        String title = null;
        for (String[] s : path.startsWith("/store/") ? STORE : SERVICES) {
            if (s[0].equals(id)) {
                title = s[2];
            }
        }
        if (title == null) {
            return null;
        }
        String code = query.get("zallezo");
        return "<h1>" + title + "</h1><p>" + (code == null ? "" : "Zallezo " + code.replace("<", ""))
                + "</p><a href=\"comzippr://done\">Done</a>";
    }

    private JsonObject service(String[] s, boolean available) {
        JsonObject item = new JsonObject();
        item.addProperty("client_id", s[0]);
        item.addProperty("display_name", s[1]);
        item.addProperty("title", s[2]);
        item.addProperty("description", s[3]);
        item.addProperty("call_to_action", s[4]);
        addImages(item, s[0]);
        item.addProperty("order_url", mBaseUrl + "zip.pr/v3/internal/services/order?service=" + s[0]);
        item.addProperty("service_available", available);
        return item;
    }

    private void addImages(JsonObject item, String id) {
        String url = mBaseUrl + "catalog/" + id + ".png";
        item.addProperty("thumbnail_image_url", url);
        item.addProperty("regular_image_url", url);
        item.addProperty("offer_img", url);
    }

    /** True if the comma list is empty (everywhere) or names the value. */
    private static boolean listed(String list, String value) {
        if (list.isEmpty()) {
            return true;
        }
        return value != null && List.of(list.toLowerCase(Locale.ROOT).split(","))
                .contains(value.trim().toLowerCase(Locale.ROOT));
    }
}
