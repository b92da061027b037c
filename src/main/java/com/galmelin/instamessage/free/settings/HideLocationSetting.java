/*
 * Manages the "hide location" setting of a SettingsPage: a checkbox dialog, a boolean stored in
 * the login preferences, and an event posted whenever that flag is set. Turning the setting on is
 * not local: it starts a location/city API request, shows the host's whole-page progress bar and
 * saves the flag only after a successful response, which also removes the cached "city" from the
 * user's preferences. Turning it off saves at once. pendingRequest marks the in-flight request;
 * the callbacks, or cancelPending, clear it and hide the progress bar. Each outcome is logged
 * through FlurryReporter.
 */
package com.galmelin.instamessage.free.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HideLocationSetting {

    SettingsPage host;

    HideLocationSetting(SettingsPage host) {
        this.host = host;
    }

    ApiRequest pendingRequest;

    final void setHideLocation(boolean bHideLocation) {
        // commit() writes synchronously, so listeners of HIDE_LOCATION_CHANGED on the event bus
        // read the stored value.
        AccountManager.getLoginPreferences().edit().putBoolean("hideLocation", bHideLocation).commit();
        MainApplication.eventBus.postWithData("HIDE_LOCATION_CHANGED", bHideLocation);
    }

    public static boolean isHideLocation() {
        return AccountManager.getLoginPreferences().getBoolean("hideLocation", false);
    }

    final void startHideLocation() {
        // The field is assigned before start(), so the callbacks can set it back to null when the
        // request ends.
        this.pendingRequest = ApiRequests.getLocationAndCity(new ResponseListener() {
            private void reportFailure() {
                clearLocation();
                Map<String, String> classParams = new HashMap<String, String>();
                classParams.put("status", "Off");
                classParams.put("isSuccess", "No");
                FlurryReporter.logEvent("Settings_HideLocation_OperationResult", classParams);
            }

            private void clearLocation() {
                // Despite its name, this only ends the pending state: it hides the progress bar
                // and drops the request reference.
                host.wholePageProgressBar .setVisibility(View.GONE);
                HideLocationSetting.this.pendingRequest = null;
            }

            @Override
            public void onFail(final int statusCde, final boolean isTimeout, final String message) {
                reportFailure();
            }

            @Override
            public void onSuccess(Object obj) {
                JSONObject jsonObj = (JSONObject) obj;
                // A response that arrives but is not a success goes down the same path as onFail,
                // logging status "Off" and isSuccess "No".
                if (!ApiRequest.isSuccessResponse(jsonObj)) {
                    reportFailure();
                    return;
                }

                clearLocation();

                UserProfile profile = AccountManager.getProfile();

                Map<String, String> classParams = new HashMap<String, String>();
                classParams.put("myType", FlurryReporter.getPopularityTier(profile.followedBy));
                FlurryReporter.logEvent("ProfileInfo_City_Cleared", classParams);

                classParams = new HashMap<String, String>();
                classParams.put("status", "On");
                classParams.put("isSuccess", "Yes");
                FlurryReporter.logEvent("Settings_HideLocation_OperationResult", classParams);

                FlurryReporter.endEvent("LocationServicesOn_HideLocation");

                // The per-user preferences file is named after the profile uid, and the cached
                // city is removed there.
                SharedPreferences.Editor prefs = host.getContext().getSharedPreferences(profile.attributes.uid, Context.MODE_PRIVATE).edit();
                prefs.remove("city");
                prefs.commit();

                // The flag is set last, only once the server call has succeeded.
                setHideLocation(true);
            }
        });
        this.pendingRequest.start();
        // The progress bar is shown after start(); if a callback ran synchronously inside start(),
        // the bar would stay visible.
        host.wholePageProgressBar .setVisibility(View.VISIBLE);
    }

    boolean isPending() {
        return this.pendingRequest != null;
    }

    void showDialog() {
        View hideLocationDlgView = LayoutInflater.from(host.getContext()).inflate(R.layout.hidelocation, null);
        final CheckBox cb = (CheckBox) hideLocationDlgView.findViewById(R.id.cb_hidelocation);

        // The checkbox starts from the stored flag, so clicking OK without toggling does nothing.
        cb.setChecked(isHideLocation());

        AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext())
                .setTitle(R.string.Hide_Location_Title)
                .setView(hideLocationDlgView)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        boolean newHideLocationValue = cb.isChecked();
                        if (newHideLocationValue != isHideLocation()) {
                            // Enabling has to go through the server request, while disabling only
                            // writes the flag and logs success.
                            if (newHideLocationValue) {
                                startHideLocation();
                            } else {
                                setHideLocation(false);
                                Map<String, String> classParams = new HashMap<String, String>();
                                classParams.put("status", "Off");
                                classParams.put("isSuccess", "Yes");
                                FlurryReporter.logEvent("Settings_HideLocation_OperationResult", classParams);
                            }
                        }
                    }
                });
        builder.create().show();
    }

    void cancelPending() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
            // The progress bar becomes INVISIBLE here, while the request callbacks set it to GONE.
            host.wholePageProgressBar .setVisibility(View.INVISIBLE);
        }
    }

}
