package com.galmelin.instamessage.free.api;

import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends NetworkRequest {
    public ApiRequest(String connectionURL, ResponseListener responseListener) {
        super(connectionURL, responseListener);
        if (responseListener instanceof Callback) {
            ((Callback) responseListener).request = this;
        }
    }

    /**
     * A listener that gets the request it was built with and one ApiResponse for either outcome.
     */
    public abstract static class Callback implements ResponseListener {
        ApiRequest request;

        public abstract void onCompleted(ApiRequest apiRequest, ApiResponse response);

        @Override
        public void onSuccess(Object data) {
            onCompleted(request, new ApiResponse(true, data));
        }

        @Override
        public void onFail(int returnCode, boolean recoverable, String message) {
            onCompleted(request, new ApiResponse(false, null));
        }
    }

    public static boolean isSuccessResponse(JSONObject jobject) {
        return (getStatusCode(jobject) == 200);
    }

    public static int getStatusCode(JSONObject jobject) {
        int statusCode = -1;
        try {
            JSONObject result = jobject.getJSONObject("result");
            statusCode = result.getInt("statusCode");
        } catch (JSONException ignored) {
        }
        return statusCode;
    }

    @Override
    public boolean onData(byte[] data) {

        String str = new String(data);
        boolean succeed = true;
        Logger.log("ihsapi", "response: " + str + " connectionURL:" + url);
        JSONObject jobject;
        try {
            jobject = new JSONObject(str);
            JSONObject result = jobject.getJSONObject("result");
            int statusCode = result.getInt("statusCode");
            String desc = result.getString("desc");
            if (400 == statusCode || 500 == statusCode || 1001 == statusCode || 1002 == statusCode || 1006 == statusCode) {
                fail(statusCode, true, desc);
                if (statusCode == 1001) {
                    MainApplication.eventBus.postWithData("APP_CONNECTION_EXCEPTION", new ErrorResponse(ErrorType.USER_OFFLINE, jobject));
                } else if (statusCode == 1002) {
                    MainApplication.eventBus.postWithData("APP_CONNECTION_EXCEPTION", new ErrorResponse(ErrorType.KICKOFF, jobject));
                } else if (statusCode == 1006) {
                    MainApplication.eventBus.postWithData("APP_CONNECTION_EXCEPTION", new ErrorResponse(ErrorType.COMPLAIN, jobject));
                }
                succeed = false;
            } else {
                deliver(jobject);
            }
        } catch (JSONException e) {
            fail(getErrorCode(), true, e.getMessage());
            succeed = false;
        }
        return succeed;
    }

}
