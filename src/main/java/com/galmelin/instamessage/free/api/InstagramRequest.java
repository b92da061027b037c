/*
 * Adapts NetworkRequest to Instagram responses and adds analytics reporting. onData parses the
 * body as JSON. It hands the result to deliver unless parsing fails or meta.code is outside 2xx,
 * and in those cases it calls fail. fail logs the URL with the token masked, reports
 * meta.error_message, and may post an ACCESS_TOKEN_INVALID error on the event bus when remote
 * config allows it. It then always marks the request Failed and notifies the callback. onResponse
 * separately reports the remaining rate-limit header in bands of 1000.
 */
package com.galmelin.instamessage.free.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class InstagramRequest extends NetworkRequest {

    /**
     * A static counter that each constructor call raises by one, across all instances.
     */
    public static int requestCount = 0;

    public InstagramRequest(String path, HttpMethod method, String body, ResponseListener responseListener) {
        super(path, method, body, responseListener);
        requestCount++;
    }

    public InstagramRequest(String path, ResponseListener responseListener) {
        this(path, HttpMethod.GET, null, responseListener);
    }

    @Override
    public void onResponse(final int statusCode, String errorMsg, Map headers) {
        try {
            // Only values from 0 to 2999 fall into a band, and actualValue counts whole hundreds
            // within the band. For example, 2450 gives (2450 - 2000) / 100 = 4 under the "less
            // than 3000" event, and 350 gives 3 under "less than 1000".
            if (headers.containsKey("X-Ratelimit-Remaining")) {
                final String remaining = (String)headers.get("X-Ratelimit-Remaining");
                int n = Integer.parseInt(remaining);
                String event = null;
                int actualValue = 0;
                Map<String, String> params = new HashMap<String, String>();
                if (n >= 2000 && n < 3000) {
                    actualValue = (n - 2000) / 100;
                    event = "InstagramAPIAccess_Remaining_Less_than_3000";
                }
                else if (n >= 1000 && n < 2000) {
                    event = "InstagramAPIAccess_Remaining_Less_than_2000";
                    actualValue = (n - 1000) / 100;
                }
                else if (n >= 0 && n < 1000) {
                    event = "InstagramAPIAccess_Remaining_Less_than_1000";
                    actualValue = n / 100;
                }
                params.put("ActualValue", String.valueOf(actualValue));
                FlurryReporter.logEvent(event, params);
            }
        }
        catch (Exception ex) {

        }
    }

    // Hides the access token before the url is written to the log
    private static String maskAccessToken(String url) {
        // The match stops at the next "&", so "access_token=abc&count=5" becomes
        // "access_token=hidden&count=5".
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=hidden");
    }

    @Override
    protected final void fail(int statusCode, boolean needRetry, String message) {
        // Decodes the raw response bytes with the platform default charset before logging and
        // parsing them.
        final String err = new String(this.getResponseBytes());

        Logger.debug(maskAccessToken(this.getUrl()) + "\n" + err);
        String igmErrorMessage = "";

        try {
            // If the body is not JSON or has no meta object, the outer catch skips all reporting,
            // but the state change and callback below still run.
            final JSONObject result = new JSONObject(err);
            final JSONObject meta = result.optJSONObject("meta");
            igmErrorMessage = meta.optString("error_message");
            // A 429 status ends the timed OAuth rate-limit analytics event.
            if (statusCode == 429) {
                FlurryReporter.endEvent("InstagramAPIAccess_OAuthRateLimitException");
            }

            Map<String, String> igmErrorCount = new HashMap<String, String>();
            igmErrorCount.put("errorMessage", igmErrorMessage);
            AnalyticsAgent.getInstance().logEvent("IGM_ErrorMessage", igmErrorCount);

            // The forced-logout path runs only when remote config enables showAlert under
            // "IGMInvalidAccessToken"; the default is false.
            if (RemoteConfigReader.getBoolean("IGMInvalidAccessToken", "showAlert", false)) {
                try {
                    ArrayList<String> array = (ArrayList<String>)RemoteConfigReader.getMap("IGMInvalidAccessToken").get("showAlertCondition");
                    for (final String item : array) {
                        // Only the first entry equal to the error message triggers the reporting
                        // and the event-bus post; the break stops after it.
                        if (TextUtils.equals(item, igmErrorMessage)) {
                            Map<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("Reason", igmErrorMessage);
                            AnalyticsAgent.getInstance().logEvent("IGM_ForceLogout_isAllowed", hashMap);
                            // Uses a preferences file named after the Instagram id. The flag only
                            // decides whether the first or second alert event name is logged, and
                            // it is not written here.
                            SharedPreferences sp = MainApplication.getInstance().getSharedPreferences(AccountManager.getInstagramId(), Context.MODE_PRIVATE);
                            boolean igmInvalidAccessTokenAlerted = sp.getBoolean("IGMInvalidAccessTokenAlerted", false);
                            if (igmInvalidAccessTokenAlerted) {
                                AnalyticsAgent.getInstance().logEvent("IGM_ForceLogoutAlert2_isShowed", hashMap);
                            }
                            else {
                                AnalyticsAgent.getInstance().logEvent("IGM_ForceLogoutAlert1_isShowed", hashMap);
                            }
                            Map<String, String> params = new HashMap<String, String>();
                            String action = this.url;
                            // Cuts the URL at its last "/". For example,
                            // ".../users/42/follows/?count=5&access_token=x" is logged as
                            // ".../users/42/follows".
                            params.put("Action", String.valueOf(action.substring(0, action.lastIndexOf("/"))));
                            String country = null;
                            final UserProfile profile = AccountManager.getProfile();
                            if (profile != null && profile.cityJson != null) {
                                country = profile.cityJson.optString("Country");
                            }
                            // Prefers the country from the profile's city JSON, and falls back to
                            // the device locale's country code.
                            params.put("Country", (!TextUtils.isEmpty((CharSequence)country)) ? country : Locale.getDefault().getCountry());
                            FlurryReporter.logEvent("InstagramAPIAccess_InvalidToken", params);
                            MainApplication.eventBus.postWithData("APP_CONNECTION_EXCEPTION", new ErrorResponse(ErrorType.ACCESS_TOKEN_INVALID, result));
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex) {

        }

        // Runs whatever happened in the reporting above, so the callback always learns of the
        // failure.
        this.state = RequestState.Failed;
        if (this.callback != null) {
            this.callback.onFail(statusCode, needRetry, message);
        }
    }

    @Override
    public boolean onData(byte[] bytes) {
        String err = new String(bytes);
        Logger.debug(maskAccessToken(this.getUrl()) + "\n" + err);
        JSONObject result = null;
        try {
            result = new JSONObject(err);
        } catch (org.json.JSONException e) {
            // A body that is not JSON is reported with status -1 and the retry flag set.
            this.fail(-1, true, e.getMessage());
            return false;
        }
        JSONObject meta = result.optJSONObject("meta");
        if(meta != null){
            int code = meta.optInt("code");
            // Integer division checks the hundreds digit. 200 gives 2 and passes, 400 gives 4 and
            // fails, and a missing code reads as 0 and fails. A response with no meta object at
            // all is delivered.
            if(code /100 != 2){
                this.fail(code, true, "Instagram meta code:" + String.valueOf(code));
                return false;
            }
        }

        this.deliver(result);
        return true;
    }

}
