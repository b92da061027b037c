// Stand-in for the account service com.tormerio.account talks to ({AccountUrl}/signup, validate, update,
// logout, bind, unbind; AccountUrl from assets config.ya). Each call is a signed POST form (content =
// JSON, sig_kv, signature); the answer is {meta{code, error_type, session_info}, data{main_account{mid,
// sesn_id, updt_tm, psh_ntfctn_set}, sub_accounts[{sid, acnt_typ, usr_nm, fl_nm}], server_time, …}}; the
// profile section of signup and validate comes from the Instagram user and the app server's user record.
// Sign-up takes the Instagram OAuth code from tp_info.auth_code, exchanges it for an access token, and
// finds or creates the main account the Instagram user is bound to (is_firsttime_signup when created);
// each sign-up starts a new session, so an older one is told SignupAgainRequired. The signature is
// checked for presence only: its key is hidden in the app (KeyUtils.decodeKey) and is not decoded here.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccountService implements HttpHandler {

    public static final String BASE = "/account/";

    private final State state;
    private final InstagramService instagram;

    public AccountService(State state, InstagramService instagram) {
        this.state = state;
        this.instagram = instagram;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith(BASE)) {
                StubServer.sendJson(ex, 404, fail(404, "NotFoundException", null));
                return;
            }
            Map<String, String> form = StubServer.params(ex);
            StubServer.sendJson(ex, 200, call(path.substring(BASE.length()), form));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** One call by its name (signup, validate…) with the posted form fields; the JSON answer. */
    public JSONObject call(String name, Map<String, String> form) throws JSONException {
        if (form.get("content") == null || form.get("signature") == null || form.get("signature").isEmpty()) {
            return fail(400, "SignatureError", null);
        }
        JSONObject content;
        try {
            content = new JSONObject(form.get("content"));
        } catch (JSONException e) {
            return fail(400, "ParameterError", null);
        }
        synchronized (state) {
            if (name.equals("signup")) {
                return signup(content);
            }
            State.MainAccount main = state.main(content.optString("mid", null));
            JSONObject sessionError = checkSession(main, content.optString("sesn_id"), name.equals("logout"));
            if (sessionError != null) {
                return sessionError;
            }
            if (name.equals("validate")) {
                // its Instagram account bound to another main account (bind with force_bind) ends the session
                return main.subs.get("instagram") == null ? fail(401, "SessionError", null) : ok(sessionData(main, true));
            } else if (name.equals("update")) {
                return update(main, content);
            } else if (name.equals("logout")) {
                main.loggedOut = true;
                return ok(new JSONObject());
            } else if (name.equals("bind")) {
                return bind(main, content);
            } else if (name.equals("unbind")) {
                return unbind(main, content);
            }
        }
        return fail(404, "NotFoundException", null);
    }

    private JSONObject signup(JSONObject content) throws JSONException {
        JSONObject tp = content.optJSONObject("tp_info");
        if (tp == null) {
            return fail(400, "ParameterError", null);
        }
        Instagram ig = exchange(tp);
        if (ig.error != null) {
            return ig.error;
        }
        State.IgUser user = ig.user;
        State.MainAccount main = state.mainOfInstagramUser(user.id);
        boolean first = main == null;
        if (first) {
            main = state.newMain();
            state.bindSub(main, subJson(user));
        } else if (main.status != null) {
            JSONObject data = new JSONObject().put("sid", user.id).put("usr_nm", user.username);
            return fail(403, "SessionError", main.status).put("data", data);
        } else {
            // the user may have renamed on Instagram since
            state.bindSub(main, subJson(user));
        }
        main.sesnId = state.randomHex(16);
        main.loggedOut = false;
        main.updtTm = System.currentTimeMillis();
        if (content.optJSONObject("device_info") != null) {
            main.deviceInfo = content.getJSONObject("device_info");
        }
        if (content.optJSONObject("account_info") != null) {
            main.accountInfo = content.getJSONObject("account_info");
            if (main.accountInfo.has("psh_ntfctn_set")) {
                main.pshNtfctnSet = main.accountInfo.getString("psh_ntfctn_set");
            }
        }
        JSONObject data = sessionData(main, true);
        data.put("is_firsttime_signup", first);
        data.put("auth_info", ig.authInfo);
        return ok(data);
    }

    private JSONObject update(State.MainAccount main, JSONObject content) throws JSONException {
        if (content.optJSONObject("account_info") != null) {
            main.accountInfo = content.getJSONObject("account_info");
            if (main.accountInfo.has("psh_ntfctn_set")) {
                main.pshNtfctnSet = main.accountInfo.getString("psh_ntfctn_set");
            }
        }
        if (content.optJSONObject("device_info") != null) {
            main.deviceInfo = content.getJSONObject("device_info");
        }
        main.updtTm = System.currentTimeMillis();
        return ok(sessionData(main, false));
    }

    private JSONObject bind(State.MainAccount main, JSONObject content) throws JSONException {
        JSONObject tp = content.optJSONObject("tp_info");
        if (tp == null) {
            return fail(400, "ParameterError", null);
        }
        Instagram ig = exchange(tp);
        if (ig.error != null) {
            return ig.error;
        }
        State.MainAccount owner = state.mainOfInstagramUser(ig.user.id);
        if (owner != null && owner != main && content.optInt("force_bind", 0) == 0) {
            return fail(400, "SubAccountAlreadyBoundException", null);
        }
        state.bindSub(main, subJson(ig.user));
        main.updtTm = System.currentTimeMillis();
        JSONObject data = sessionData(main, false);
        data.put("auth_info", ig.authInfo);
        return ok(data);
    }

    private JSONObject unbind(State.MainAccount main, JSONObject content) throws JSONException {
        String type = content.optString("acnt_typ");
        JSONObject sub = main.subs.get(type);
        if (sub == null || !sub.getString("sid").equals(content.optString("sid"))) {
            return fail(400, "SubAccountNotFoundException", null).put("data", sessionData(main, false));
        }
        state.unbindSub(main, type);
        main.updtTm = System.currentTimeMillis();
        return ok(sessionData(main, false));
    }

    /** null when the session is current, else the SessionError answer with the reason in session_info. */
    private JSONObject checkSession(State.MainAccount main, String sesnId, boolean loggingOut) throws JSONException {
        String info = null;
        if (main == null) {
            info = "MainAccountNotFound";
        } else if (main.status != null) {
            info = main.status;
        } else if (!sesnId.equals(main.sesnId)) {
            info = "SignupAgainRequired";
        } else if (main.loggedOut) {
            if (loggingOut) {
                // a second logout of the same session: the client counts 400 as done
                return fail(400, "SessionError", "HasLogout");
            }
            info = "HasLogout";
        }
        if (info == null) {
            return null;
        }
        JSONObject answer = fail(401, "SessionError", info);
        if ("AccountFreeze".equals(info)) {
            JSONObject ig = main.subs.get("instagram");
            if (ig != null) {
                answer.put("data", new JSONObject().put("sid", ig.getString("sid")).put("usr_nm", ig.getString("usr_nm")));
            }
        }
        return answer;
    }

    /** main_account, sub_accounts and server_time; with the assets and profile sections when full. */
    JSONObject sessionData(State.MainAccount main, boolean full) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("main_account", new JSONObject().put("mid", main.mid).put("sesn_id", main.sesnId)
                .put("updt_tm", main.updtTm).put("psh_ntfctn_set", main.pshNtfctnSet));
        JSONArray subs = new JSONArray();
        for (JSONObject sub : main.subs.values()) {
            subs.put(sub);
        }
        data.put("sub_accounts", subs);
        data.put("server_time", System.currentTimeMillis());
        if (full) {
            JSONArray basic = new JSONArray();
            if (main.paExpire > 0) {
                basic.put(new JSONObject().put("name", "pa").put("expire", main.paExpire));
            }
            basic.put(new JSONObject().put("name", "credits").put("amount", main.credits));
            data.put("assets", new JSONObject().put("basic", basic));
            JSONObject ig = main.subs.get("instagram");
            if (ig != null) {
                State.IgUser user = state.igUser(ig.getString("sid"));
                JSONObject profile = new JSONObject().put("usr_nm", user.username).put("fl_nm", user.fullName);
                if (user.profilePicture != null) {
                    profile.put("ptrt", user.profilePicture);
                }
                // the rest from the app server's record of the user, as com.tormerio.profile.UserProfile reads it
                JSONObject stored = state.hasAppUser(user.id) ? state.appUser(user.id) : new JSONObject();
                String gender = stored.optString("gender");
                if (gender.equals("f") || gender.equals("m")) {
                    profile.put("gndr_v", gender.equals("m") ? 1 : 0).put("gndr_s", 2); // source 2: given by the user
                }
                if (!stored.optString("dob").isEmpty()) {
                    // seconds, as the app stores dob; the app copies brth_v back into dob unchanged
                    profile.put("brth_v", (long) Double.parseDouble(stored.optString("dob"))).put("brth_s", 2);
                }
                String[][] texts = {{"sign", "sgntur"}, {"hobby", "intrst"}, {"bio", "abtme"}, {"cover", "cvr"},
                        {"audio_signature_url", "voc"}};
                for (String[] text : texts) {
                    if (stored.has(text[0])) {
                        profile.put(text[1], String.valueOf(stored.get(text[0])));
                    }
                }
                if (stored.has("audio_length")) {
                    profile.put("voc_duration", Double.parseDouble(String.valueOf(stored.get("audio_length"))));
                }
                data.put("profile", profile);
            }
        }
        return data;
    }

    private static JSONObject subJson(State.IgUser user) throws JSONException {
        return new JSONObject().put("sid", user.id).put("acnt_typ", "instagram").put("usr_nm", user.username)
                .put("fl_nm", user.fullName);
    }

    /** The outcome of exchanging tp_info's OAuth code with Instagram. */
    private static class Instagram {
        State.IgUser user;
        JSONObject authInfo;
        JSONObject error;
    }

    private Instagram exchange(JSONObject tp) throws JSONException {
        Instagram result = new Instagram();
        if (!"instagram".equals(tp.optString("acnt_typ"))) {
            result.error = fail(400, "UnsupportedAccountTypeException", null);
            return result;
        }
        Map<String, String> p = new HashMap<String, String>();
        p.put("code", tp.optString("auth_code"));
        if (tp.has("auth_client_id") && !tp.isNull("auth_client_id")) {
            p.put("client_id", tp.getString("auth_client_id"));
        }
        InstagramService.Reply reply = instagram.exchangeCode(p);
        if (reply.code != 200) {
            result.error = fail(400, "AuthFailedException", null);
            return result;
        }
        String id = reply.body.getJSONObject("user").getString("id");
        result.user = state.igUser(id);
        JSONObject user = reply.body.getJSONObject("user");
        result.authInfo = new JSONObject().put("access_token", reply.body.getString("access_token")).put("user", user);
        return result;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data);
    }

    private static JSONObject fail(int code, String type, String sessionInfo) throws JSONException {
        JSONObject meta = new JSONObject().put("code", code).put("error_type", type);
        if (sessionInfo != null) {
            meta.put("session_info", sessionInfo);
        }
        return new JSONObject().put("meta", meta);
    }
}
