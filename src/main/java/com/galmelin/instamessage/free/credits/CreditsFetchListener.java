/*
 * Handles the credits fetch response for CreditsPage: on success it hides the loading view,
 * updates the credits text when the response carries a count, and dismisses the presented panel
 * with true. Each failure path, whether onFail, a non-200 status or a JSONException, dismisses it
 * with false.
 */
package com.galmelin.instamessage.free.credits;

import android.view.View;

import com.tormerio.util.Logger;
import com.eltevia.network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class CreditsFetchListener implements ResponseListener {

    private final CreditsPage page;

    CreditsFetchListener(CreditsPage page) {
        this.page = page;
    }

    @Override
    public void onFail(int responseCode, boolean action, String responseMessage) {
        String str = "onConnectionFailed:" + responseMessage;
        Logger.log(str);
        this.page.dismissPresentedPanel(false);
    }

    @Override
    public void onSuccess(Object jsonResponse) {
        this.page.loadingView.setVisibility(View.GONE);
        JSONObject response = (JSONObject) jsonResponse;

        String str = "jsonResponse:" + response;
        Logger.log(str);
        try {
            JSONObject result = response.getJSONObject("result");
            // Success needs result.statusCode equal to 200; a missing result or statusCode throws
            // JSONException and takes the false path.
            if (result.getInt("statusCode") == 200) {
                if (!response.isNull("credits")) {
                    int likeNumber = 0;
                    try {
                        // Credits are read as a string and parsed; a non-numeric value such as
                        // "abc" leaves likeNumber at 0, and that 0 is still shown.
                        likeNumber = Integer.valueOf(response.getString("credits"));
                    } catch (Exception ex) {
                    }
                    this.page.updateCreditsText(likeNumber);
                }
                this.page.dismissPresentedPanel(true);
            } else {
                this.page.dismissPresentedPanel(false);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            this.page.dismissPresentedPanel(false);
        }
    }
}
