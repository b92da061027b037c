/*
 * Settings screen that combines a server-side push policy with local in-app alert toggles. On
 * create it reads the cached auto flag, draws, and then loads the current policy code. A code of 0
 * means auto mode; any other code is split into message and like values that the child lists read
 * from login preferences. The auto row toggles between these states through updatePolicy, and the
 * child lists send their own codes. Every server call goes through setUpdating, whose updating
 * field the list adapters check before accepting clicks. The sound, vibration and light toggles
 * only write preferences and redraw.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account2.PushPolicyCallback;
import com.galmelin.instamessage.free.alert.LocalPushScheduler;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.base.BaseScreen;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettings extends BaseScreen {
  private View autoLayout;
  ImageView autoCheck;
  private RelativeLayout inAppLightLayout;
  private ImageView inAppLightIcon;
  /**
   * Mirrors the light preference and is reloaded by refreshViews; the click handler flips it to
   * write the opposite value.
   */
  boolean inAppLight = false;
  private RelativeLayout inAppSoundLayout;
  private ImageView inAppSoundIcon;
  boolean inAppSound = false;
  private RelativeLayout inAppVibrationLayout;
  private ImageView inAppVibrationIcon;
  boolean inAppVibration = false;
  public LikeNotifications likeNotifications;
  private RelativeLayout notificationLayout;

  public MessageNotifications msgNotifications;
  public NearbyPhotoNotifications nearbyNotifications;
  /**
   * Push policy code sent to the server: 0 for auto, otherwise the message value plus the like
   * value shifted left by 2.
   */
  int policyCode = 0;
  private RelativeLayout progressLayout;
  /**
   * True when the policy code is 0; the child lists are hidden in this mode.
   */
  boolean autoMode = false;
  /**
   * True between the start of a server update and its callback; the message and like adapters drop
   * clicks while it is set.
   */
  public boolean updating = false;

  public NotificationSettings(Context context) {
    super(context, R.layout.settings_notification);

    notificationLayout = ((RelativeLayout) getRootView().findViewById(R.id.settings_notification));
    autoLayout = getRootView().findViewById(R.id.rl_auto_notifications);
    autoCheck = ((ImageView) getRootView().findViewById(R.id.iv_settings_notification));
    progressLayout = ((RelativeLayout) getRootView().findViewById(R.id.pb_update_policy));
    msgNotifications = ((MessageNotifications) getRootView().findViewById(R.id.msg_notifications));
    likeNotifications = ((LikeNotifications) getRootView().findViewById(R.id.like_notifications));
    nearbyNotifications = ((NearbyPhotoNotifications) getRootView().findViewById(R.id.nearby_notifications));

    inAppSoundLayout = ((RelativeLayout) getRootView().findViewById(R.id.rl_in_app_sound));
    inAppVibrationLayout = ((RelativeLayout) getRootView().findViewById(R.id.rl_in_app_vibration));
    inAppLightLayout = ((RelativeLayout) getRootView().findViewById(R.id.rl_in_app_light));
    inAppSoundIcon = ((ImageView) getRootView().findViewById(R.id.iv_settings_in_app_sound));
    inAppVibrationIcon = ((ImageView) getRootView().findViewById(R.id.iv_settings_in_app_vibration));
    inAppLightIcon = ((ImageView) getRootView().findViewById(R.id.iv_settings_in_app_light));

    inAppSoundLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The handler reads inAppSound after this call, so the logged status is the newly stored
        // value as reloaded by refreshViews.
        setInAppSound(!inAppSound);
        Map params = new HashMap();
        params.put("status", inAppSound ? "ON" : "OFF");
        FlurryReporter.logEvent("Settings_InAppNotification_Sound_Clicked", params);
      }
    });

    inAppVibrationLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setInAppVibration(!inAppVibration);
        Map params = new HashMap();
        params.put("status", inAppVibration ? "ON" : "OFF");
        FlurryReporter.logEvent("Settings_InAppNotification_Vibrate_Clicked", params);
      }
    });

    inAppLightLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setInAppLight(!inAppLight);
        Map params = new HashMap();
        params.put("status", inAppLight ? "ON" : "OFF");
        FlurryReporter.logEvent("Settings_Notifications_Light", params);
      }
    });

    // Each child list reads settings.updating in its adapter, so this link must exist before they
    // draw.
    msgNotifications.setSettings(this);
    likeNotifications.setSettings(this);
    nearbyNotifications.setSettings(this);
    updating = false;
  }

  final void updatePolicy() {
    // Enters the updating state, with progress shown and the auto row and list layout disabled
    // until a callback.
    setUpdating(false);
    com.galmelin.instamessage.free.account2.AccountManager.getInstance().updatePushPolicy(policyCode,
            new PushPolicyCallback() {
              @Override
              public void onSuccess() {
                boolean newAutoMode = false;
                setUpdating(true);
                // Here autoMode still holds the mode from before this change. It is flipped below,
                // and refreshViews then sets autoCheck again from the new mode.
                if (autoMode)
                {
                  autoCheck.setVisibility(View.VISIBLE);
                  FlurryReporter.endEvent("Settings_Auto_unSelected");
                } else {
                  autoCheck.setVisibility(View.INVISIBLE);
                }

                // The server accepted the code, so auto mode toggles: a 0 sent from manual mode
                // turns it on, and a composed code turns it off.
                if (autoMode)
                  newAutoMode = false;
                else
                  newAutoMode = true;
                autoMode = newAutoMode;
                // Persisted so onCreate can show the last known mode before loadPolicy reads the
                // current code.
                savePushStatus(autoMode);
                refreshViews();
                LocalPushScheduler.getInstance().refreshLocalPushNotifications();

                Map params = new HashMap();
                String status = "No";
                if (autoMode)
                  status = "Yes";
                params.put("Status", status);
                FlurryReporter.logEvent("Settings_Auto_isSeleted", params);
              }

              @Override
              public void onFailure() {
                // On failure autoMode is left unchanged and the views are redrawn from it.
                setUpdating(true);
                refreshViews();
              }
            });
  }

  final void refreshViews() {
    // The fields are reloaded from preferences, so the icons always match what was stored.
    inAppSound = isInAppSoundOn();
    inAppVibration = isInAppVibrationOn();
    inAppLight = isInAppLightOn();
    inAppSoundIcon.setVisibility(inAppSound ? View.VISIBLE : View.INVISIBLE);
    inAppVibrationIcon.setVisibility(inAppVibration ? View.VISIBLE : View.INVISIBLE);
    inAppLightIcon.setVisibility(inAppLight ? View.VISIBLE : View.INVISIBLE);
    this.msgNotifications.refresh();
    this.likeNotifications.refresh();
    this.nearbyNotifications.refresh();
    // In auto mode all three lists are hidden; otherwise the nearby list also needs remote config
    // and location to be on.
    if (autoMode)
    {
      this.msgNotifications.setVisibility(View.GONE);
      this.likeNotifications.setVisibility(View.GONE);
      this.nearbyNotifications.setVisibility(View.GONE);
    } else {
      this.msgNotifications.setVisibility(View.VISIBLE);
      this.likeNotifications.setVisibility(View.VISIBLE);
      if (isLocalPushOpen())
        this.nearbyNotifications.setVisibility(View.VISIBLE);
      else
        this.nearbyNotifications.setVisibility(View.GONE);
    }


    if (autoMode)
    {
      autoCheck.setVisibility(View.VISIBLE);
    } else {
      autoCheck.setVisibility(View.INVISIBLE);

    }

  }

  private void setInAppLight(boolean enabled) {
    AccountManager.getLoginPreferences().edit().putBoolean("InAppNotificationsLight", enabled).commit();
    refreshViews();
  }

  private void setInAppSound(boolean enabled) {
    AccountManager.getLoginPreferences().edit().putBoolean("InAppNotificationsSound", enabled).commit();
    refreshViews();
  }

  /**
   * Defaults to true when the key has never been written; the same holds for vibration and light.
   */
  public static boolean isInAppSoundOn() {
    return AccountManager.getLoginPreferences().getBoolean("InAppNotificationsSound", true);
  }

  private void setInAppVibration(boolean enabled) {
    AccountManager.getLoginPreferences().edit().putBoolean("InAppNotificationsVibration", enabled).commit();
    refreshViews();
  }

  /**
   * Writes only the auto flag; onCreate reads it back with a default of true.
   */
  final void savePushStatus(boolean autoEnabled) {
    SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
    editor.putBoolean("PushNotificationStatus", autoEnabled);
    editor.commit();
  }

  public static boolean isInAppVibrationOn() {
    return AccountManager.getLoginPreferences().getBoolean("InAppNotificationsVibration", true);
  }

  public static boolean isInAppLightOn() {
    return AccountManager.getLoginPreferences().getBoolean("InAppNotificationsLight", true);
  }

  private boolean isLocalPushOpen() {
    // Off unless remote config enables it, and even then only while location is enabled.
    boolean isOpen = RemoteConfigReader.getBoolean("LocalPushNotification", "IsOpen", false);
    return (AppUtils.isLocationEnabled()) && (isOpen);
  }

  private void setupAutoClick() {
    this.autoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Leaving auto mode rebuilds the code from stored values, so message 3 and like 1 give 3 +
        // 4 = 7; entering auto mode sends 0. autoMode itself flips only after the server confirms.
        if (autoMode)
        {
          SharedPreferences preferences = AccountManager.getLoginPreferences();
          int msgPolicy = preferences.getInt("msgPolicyValue", 1);
          int likePolicy = preferences.getInt("likePolicyValue", 1);
          policyCode = (msgPolicy + (likePolicy << 2));
        } else {
          policyCode = 0;
        }
        updatePolicy();
      }
    });
  }

  private void loadPolicy()
  {
    setUpdating(true);
    // The account's current code replaces whatever mode was cached in preferences.
    policyCode = com.galmelin.instamessage.free.account2.AccountManager.getInstance().getPushPolicy();
    autoMode = policyCode == 0;
    savePushStatus(autoMode);
    if (!autoMode) {

      // the like policy sits above the lowest two bits, the message policy in them
      int likePolicy = policyCode >> 2;
      // Subtracting the shifted like value leaves the low two bits: code 7 gives like 1 and
      // message 3, and code 13 gives like 3 and message 1.
      int msgPolicy = policyCode - (likePolicy << 2);

      SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
      editor.putInt("msgPolicyValue", msgPolicy);
      editor.putInt("likePolicyValue", likePolicy);
      // Always false here, since this branch runs only when the code is nonzero.
      editor.putBoolean("PushNotificationStatus", autoMode);
      editor.commit();

    }

    refreshViews();
  }

  /**
   * The argument means the update is done. True hides progress and re-enables the auto row and
   * list layout; false does the reverse and sets updating.
   */
  public void setUpdating(boolean done)
  {
    updating = (!done);
    if (done)
    {
      progressLayout.setVisibility(View.GONE);
      this.autoLayout.setClickable(true);
      notificationLayout.setEnabled(true);
    }
    else
    {
      progressLayout.setVisibility(View.VISIBLE);
      notificationLayout.setEnabled(false);
      this.autoLayout.setClickable(false);
    }
  }

  @Override
  protected void onCreate() {
    super.onCreate();
    findHolder().setTitle(getContext().getString(R.string.Notification));
    setupAutoClick();
    // Cached mode from the last load, defaulting to auto, so the screen draws before loadPolicy
    // reads the current code.
    autoMode = AccountManager.getLoginPreferences().getBoolean("PushNotificationStatus", true);
    refreshViews();
    // loadPolicy then overwrites autoMode and the stored message and like values from the
    // account's current code, and redraws.
    loadPolicy();

  }

  @Override
  protected void destroy() {
    super.destroy();
  }
}
