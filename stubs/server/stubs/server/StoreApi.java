// Stand-in for the purchase verification on store.api.example (and the debug address) that
// com.tormerio.iap.verify.PurchaseVerifier calls: credits/common/buy (GET ?data=URL-encoded JSON
// {platform, bundleId, uid (main id), receipt-data (URL-encoded purchase JSON), signature}) answering
// {result{statusCode 200|600|4004, desc}, balance{uid, value}}, and iap/v1/buy (signed POST form:
// content = {app_id, bundle_id, platform, mid, source, receipt{product_id, receipt_signature,
// receipt_data}}; its signature is checked for presence only, its key being hidden in the app) answering
// {meta{code, success_type, error_type}}. A purchase is granted only against a payment the store
// confirmed; no payment provider stands behind this server (the billing stand-in never takes one), so
// every receipt is checked and refused: 4004 for an unknown account, 600 (bad invoice) for a malformed
// receipt or one with no confirmed payment. No credits or premium are ever granted here.
// Each check and its answer is kept in AppData.purchaseChecks.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StoreApi {

    public static final String CREDITS_PATH = "/credits/common/buy";
    public static final String IAP_PATH = "/iap/v1/buy";

    private final State state;

    StoreApi(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        final StoreApi api = new StoreApi(server.state);
        server.appApi.mountRaw(CREDITS_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    StubServer.sendJson(ex, 200, api.creditsBuy(StubServer.query(ex).get("data")));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        server.appApi.mountRaw(IAP_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (!"POST".equals(ex.getRequestMethod())) {
                        StubServer.sendJson(ex, 405, meta(405, "MethodNotAllowed"));
                        return;
                    }
                    StubServer.sendJson(ex, 200, api.iapBuy(StubServer.params(ex)));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    JSONObject creditsBuy(String data) throws JSONException {
        JSONObject request;
        try {
            request = new JSONObject(data);
        } catch (Exception e) {
            return result(null, 600, "Bad invoice: no request data", null);
        }
        String mid = request.optString("uid");
        JSONObject purchase = decodeReceipt(request.optString("receipt-data"));
        String refusal;
        int code;
        if (state.main(mid) == null) {
            code = 4004;
            refusal = "User not exist";
        } else {
            code = 600;
            refusal = "Bad invoice: " + check(purchase, request.optString("signature"), request.optString("bundleId"));
        }
        return result(request, code, refusal, mid);
    }

    JSONObject iapBuy(Map<String, String> form) throws JSONException {
        JSONObject content;
        try {
            content = new JSONObject(form.get("content"));
        } catch (Exception e) {
            return meta(400, "ParameterError");
        }
        if (form.get("signature") == null || form.get("signature").isEmpty()) {
            return record(content, meta(400, "SignatureError"));
        }
        if (state.main(content.optString("mid", null)) == null) {
            return record(content, meta(4004, "UserNotExist"));
        }
        JSONObject receipt = content.optJSONObject("receipt");
        String why = receipt == null ? "no receipt"
                : check(decodeReceipt(receipt.optString("receipt_data")), receipt.optString("receipt_signature"), content.optString("bundle_id"));
        JSONObject answer = meta(600, "InvalidReceipt");
        answer.getJSONObject("meta").put("error_message", why);
        return record(content, answer);
    }

    /**
     * Why the receipt is not a confirmed purchase. A well-formed receipt of this app (order id, product,
     * purchase token, state 0 = purchased, signature) still has no payment on record here.
     */
    private static String check(JSONObject purchase, String signature, String bundleId) {
        if (purchase == null) {
            return "receipt is not purchase JSON";
        }
        if (purchase.optString("orderId").isEmpty() || purchase.optString("productId").isEmpty()
                || purchase.optString("purchaseToken", purchase.optString("token")).isEmpty()) {
            return "receipt lacks orderId, productId or purchaseToken";
        }
        if (purchase.optInt("purchaseState", -1) != 0) {
            return "purchase is not in the purchased state";
        }
        if (!bundleId.isEmpty() && !bundleId.equals(purchase.optString("packageName", bundleId))) {
            return "receipt is for another package";
        }
        if (signature == null || signature.isEmpty()) {
            return "receipt is not signed";
        }
        return "no confirmed payment for order " + purchase.optString("orderId");
    }

    private static JSONObject decodeReceipt(String encoded) {
        try {
            return new JSONObject(URLDecoder.decode(encoded, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject result(JSONObject request, int code, String desc, String mid) throws JSONException {
        JSONObject answer = new JSONObject().put("result", new JSONObject().put("statusCode", code).put("desc", desc));
        state.appData.addPurchaseCheck(new AppData.Record(mid == null ? "" : mid, new JSONObject()
                .put("kind", "credits").put("request", request == null ? JSONObject.NULL : request).put("answer", answer)));
        return answer;
    }

    private JSONObject record(JSONObject content, JSONObject answer) throws JSONException {
        state.appData.addPurchaseCheck(new AppData.Record(content.optString("mid"), new JSONObject()
                .put("kind", "iap").put("request", content).put("answer", answer)));
        return answer;
    }

    static JSONObject meta(int code, String errorType) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", code).put("error_type", errorType).put("success_type", ""));
    }
}
