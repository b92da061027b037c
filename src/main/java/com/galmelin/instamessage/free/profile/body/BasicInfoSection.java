/*
 * Shows the signed-in account's gender, birthday and city in a titled profile cell, reading from
 * the stored account profile and the profile preferences rather than from any passed-in user.
 * onCreate binds the value and label views, makes the title open the edit screen, and registers
 * two listeners. runPendingActions fills the views, so it depends on onCreate having bound them
 * first. It reruns whenever a user query finishes, or when the hide-location event posts true.
 */
package com.galmelin.instamessage.free.profile.body;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.profile.body.edit.BasicInfoEditActivity;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CommonUtils;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

public class BasicInfoSection extends TitledCell {
    private View cityLayout;
    private TextView genderValue;
    private TextView genderLabel;
    private TextView birthValue;
    private TextView birthLabel;
    private TextView cityValue;
    private TextView cityLabel;

    public BasicInfoSection(Context context) {
        super(context, R.layout.profile_body_basic_info, context.getString(R.string.profile_basic));
    }

    /**
     * Rebuilds all three rows from current stored data on every call, so repeated calls are
     * harmless and always reflect the latest profile and city preference.
     */
    final void runPendingActions() {
        String city = AccountManager.getProfilePreferences().getString("city", "");
        UserProfile user = AccountManager.getProfile();
        if (!TextUtils.isEmpty(user.attributes.gender)) {
            // Only the exact value "m" maps to male; any other non-empty value, whatever it is,
            // shows as female.
            if (user.attributes.gender.equals("m")) {
                genderValue.setText(R.string.profile_data_male);
            } else {
                genderValue.setText(R.string.profile_data_female);
            }
        } else {
            genderValue.setText(R.string.profile_data_not_specified);
        }
        genderLabel.setText(R.string.profile_data_gender);

        if (!TextUtils.isEmpty(user.attributes.dob)) {
            birthValue.setText(AppUtils.formatTimestampDate(user.attributes));
        } else {
            birthValue.setText(R.string.profile_data_not_specified);
        }
        birthLabel.setText(R.string.profile_data_birthday);

        // The city preference holds a JSON object string; cityStr stays empty when there is none
        // or when it cannot be parsed, which hides the row below.
        String cityStr = "";
        if (!TextUtils.isEmpty(city)) {
            // The separator and row are shown up front and hidden again further down if no text
            // results.
            getRootView().findViewById(R.id.iv_sep).setVisibility(View.VISIBLE);
            cityLayout.setVisibility(View.VISIBLE);
            try {
                JSONObject cityObj = new JSONObject(city);
                // org.json's optString yields "" for absent keys, so two missing fields also count
                // as equal and fall back to SubLocality; e.g. City "X", State "X", SubLocality
                // "S", Country "C" gives "S, X, C".
                if (TextUtils.equals(cityObj.optString("State"), cityObj.optString("City"))) {
                    cityStr = cityObj.optString("SubLocality");
                } else {
                    cityStr = cityObj.optString("City");
                }
                // Example: City "Paris", State "Ile-de-France", Country "France" builds "Paris,
                // Ile-de-France, France".
                if (!TextUtils.isEmpty(cityStr)) cityStr = cityStr + ", ";
                String state = cityObj.optString("State");
                if (!TextUtils.isEmpty(state)) cityStr = cityStr + state + ", ";
                cityStr = cityStr + cityObj.optString("Country");
            } catch (Exception ex) {
                // Malformed city data leaves whatever was built so far
            }
        }
        // An empty result hides the row instead of clearing cityValue, so the old text stays in
        // the hidden view.
        if (!TextUtils.isEmpty(cityStr)) {
            cityValue.setText(cityStr);
        } else {
            getRootView().findViewById(R.id.iv_sep).setVisibility(View.GONE);
            cityLayout.setVisibility(View.GONE);
        }
        cityLabel.setText(R.string.profile_data_city);

    }


    @Override
    protected void onCreate() {
        super.onCreate();
        cityLayout = getRootView().findViewById(R.id.ll_city);
        genderValue = (TextView) getRootView().findViewById(R.id.tv_gender_content);
        genderLabel = (TextView) getRootView().findViewById(R.id.tv_gender_name);
        birthValue = (TextView) getRootView().findViewById(R.id.tv_birth_content);
        birthLabel = (TextView) getRootView().findViewById(R.id.tv_birth_name);
        cityValue = (TextView) getRootView().findViewById(R.id.tv_city_content);
        cityLabel = (TextView) getRootView().findViewById(R.id.tv_city_name);

        setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rapid repeated taps are dropped so the edit activity is not launched twice.
                if (!CommonUtils.isRapidCall()) {
                    getHost().launchActivity(BasicInfoEditActivity.class);
                }
            }
        });

        MainApplication.eventBus.register(this, "HIDE_LOCATION_CHANGED", new Observer() {

            @Override
            public void update(Observable arg0, Object arg1) {
                // The payload is cast to Boolean, so posters must send one; only true triggers a
                // refresh.
                if ((Boolean) arg1) {
                    runPendingActions();
                }
            }

        });
        observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer() {

            @Override
            public void update(Observable arg0, Object arg1) {
                runPendingActions();
            }

        });
    }
}
