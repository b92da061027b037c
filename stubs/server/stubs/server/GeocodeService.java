// Stand-in for the Google reverse-geocoding call the explore page makes
// (maps.googleapis.com/maps/api/geocode/json?latlng=<lat>,<lng>&sensor=true&language=en): names the
// nearest place the server knows within RADIUS_KM (AppData.places, and the cities users stored with
// their location through user/update) as one result of address_components (sublocality, locality,
// administrative_area_level_1, country with its code), status OK; else no results, status ZERO_RESULTS.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeService implements HttpHandler {

    public static final String PATH = "/maps/api/geocode/json";
    public static final double RADIUS_KM = 50;

    private final State state;

    GeocodeService(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        server.mountHost("maps.googleapis.com", new GeocodeService(server.state));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                StubServer.send(ex, 404, "text/plain", null);
                return;
            }
            StubServer.sendJson(ex, 200, lookup(StubServer.query(ex).get("latlng")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    JSONObject lookup(String latlng) throws JSONException {
        double lat;
        double lng;
        try {
            String[] p = latlng.split(",");
            lat = Double.parseDouble(p[0].trim());
            lng = Double.parseDouble(p[1].trim());
        } catch (Exception e) {
            return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
        }
        AppData.Place best = null;
        // At most one result comes back here: the single nearest known place within RADIUS_KM.
        // Google's reverse geocoder instead returns a list of matches for any point it can place,
        // from street address up to country.
        double bestKm = RADIUS_KM;
        for (AppData.Place p : known()) {
            double km = AppApi.distanceKm(lat, lng, p.lat, p.lng);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        JSONArray results = new JSONArray();
        if (best != null) {
            JSONArray components = new JSONArray();
            component(components, best.subLocality, best.subLocality, "sublocality");
            component(components, best.city, best.city, "locality");
            component(components, best.state, best.state, "administrative_area_level_1");
            component(components, best.country, best.countryCode, "country");
            StringBuilder address = new StringBuilder();
            for (String s : new String[]{best.subLocality, best.city, best.state, best.country}) {
                if (s != null && !s.isEmpty()) {
                    address.append(address.length() > 0 ? ", " : "").append(s);
                }
            }
            // Each result here has only address_components, formatted_address and types. Google's
            // results also carry geometry, place_id and other fields. The language parameter is
            // ignored, so names come back exactly as stored.
            results.put(new JSONObject().put("address_components", components).put("formatted_address", address.toString())
                    .put("types", new JSONArray().put("locality").put("political")));
        }
        return new JSONObject().put("results", results).put("status", best == null ? "ZERO_RESULTS" : "OK");
    }

    /** The table plus each stored user city that comes with a location. */
    private List<AppData.Place> known() {
        List<AppData.Place> list = new ArrayList<AppData.Place>(state.appData.places());
        synchronized (state) {
            for (String uid : state.appUserIds()) {
                JSONObject u = state.appUser(uid);
                JSONObject city = AppApi.cityOf(u);
                if (city != null && u.has("lat") && u.has("lng") && !city.optString("City").isEmpty()) {
                    list.add(new AppData.Place(u.optDouble("lat"), u.optDouble("lng"), city.optString("SubLocality"),
                            city.optString("City"), city.optString("State"), city.optString("Country"), city.optString("CountryCode")));
                }
            }
        }
        return list;
    }

    private static void component(JSONArray components, String longName, String shortName, String type) throws JSONException {
        if (longName == null || longName.isEmpty()) {
            return;
        }
        components.put(new JSONObject().put("long_name", longName).put("short_name", shortName == null ? longName : shortName)
                .put("types", new JSONArray().put(type).put("political")));
    }
}
