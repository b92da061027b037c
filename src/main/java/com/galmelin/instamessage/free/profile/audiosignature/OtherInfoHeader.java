/*
 * Panel showing a profile's basic details (gender icon, age, city and distance) and a like button
 * that slides in and out. For another user's profile, onCreate sends a distance request and
 * subscribes to persona, like, query and premium events. Those observers and callbacks call back
 * into refreshInfo, updateLikeButton, animateLikeButton and alignInfoLayout. likeAnimation acts as
 * a lock: while it is set, new slides are refused and updateLikeButton leaves the button alone,
 * until UnlikeAnimationListener clears it at the end of the slide. destroy cancels the pending
 * request and the animation.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.location.Location;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.like.LikeManager;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;

import java.util.Locale;

import org.json.JSONObject;

public class OtherInfoHeader extends Panel {

    private final ProfileType profileType;
    /**
     * Shared with DistanceCallback, which writes its distance, and with the observers, which
     * compare its uid.
     */
    final UserProfile userInfo;
    private LinearLayout infoLayout;
    private View infoBackground;
    private ImageView genderIcon;
    private TextView ageText;
    private ImageView distanceIcon;
    private TextView distanceText;
    private TextView cityText;
    private ImageView likeButton;

    /**
     * Pending distance request; while it is non-null, loadDistance does not send another.
     */
    private ApiRequest distanceQuery;
    /**
     * The running like-button slide, or null. It is package-visible so that the click and
     * animation listeners can test and clear it.
     */
    Animation likeAnimation;

    public OtherInfoHeader(UserProfile userInfo, ProfileType profileType, ViewGroup parentLayout) {
        super(parentLayout, R.layout.profile_header_otherinfo);
        this.userInfo = userInfo;
        this.profileType = profileType;
    }


    /**
     * When show is true, slides the button from 35 dp below up into place; otherwise it slides 35
     * dp down, over duration ms. The button is made visible first so that even the slide-out can
     * be seen. The end listener then sets its final visibility. Calls are ignored while a slide is
     * running.
     */
    void animateLikeButton(final boolean show, int duration) {
        if (likeAnimation == null) {
            likeButton.setVisibility(View.VISIBLE);
            if (show) {
                likeAnimation = new TranslateAnimation(0, 0, PanelActivity.dpToPx(35.0F), 0);
            } else {
                likeAnimation = new TranslateAnimation(0, 0, 0, PanelActivity.dpToPx(35.0F));
            }
            likeAnimation.setDuration(duration);
            likeAnimation.setAnimationListener(new UnlikeAnimationListener(this));
            likeButton.startAnimation(likeAnimation);
        }
    }

    /**
     * Premium profiles get 40 dp margins on both sides and centred content; passing 0 to addRule
     * removes any LEFT_OF anchor. Normal profiles get a 100 dp left margin, and the row ends to
     * the left of the like button.
     */
    final void alignInfoLayout() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
        if (userInfo.isPremium()) {
            layoutParams.leftMargin = layoutParams.rightMargin = PanelActivity.dpToPx(40.0F);
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            infoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            layoutParams.leftMargin = PanelActivity.dpToPx(100.0F);
            layoutParams.rightMargin = 0;
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.iv_profile_header_like);
            infoLayout.setGravity(Gravity.LEFT);
        }
        infoLayout.setLayoutParams(layoutParams);
    }

    /**
     * Asks the server for the distance between the nearby tab's last known location and this user.
     * Nothing is sent without a location or while a request is outstanding. The context must be a
     * MainActivity for the cast to succeed.
     */
    private void loadDistance() {
        Location loc = ((MainActivity) getContext()).getMainTabs().getExplorePage().nearbyTab.getLastLocation();
        if (distanceQuery == null && loc != null) {
            distanceQuery = ApiRequests.sendLocationToUser(loc.getLatitude(), loc.getLongitude(), userInfo.attributes.uid, new DistanceCallback(this));
            distanceQuery.start();
        }
    }

    /**
     * Shows the button only on another user's profile that is currently liked. The check is
     * skipped during a slide, so that setting visibility does not cut the slide short.
     */
    final void updateLikeButton() {
        if (likeAnimation == null) {
            if (profileType == ProfileType.OTHER && LikeManager.getInstance().isLiked(userInfo.attributes.uid)) {
                likeButton.setVisibility(View.VISIBLE);
            } else {
                likeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds every field from userInfo; it is called after distance results, query results and
     * persona changes. With no basic info, the background and row become INVISIBLE, which keeps
     * their layout space.
     */
    final void refreshInfo() {
        if (hasBasicInfo()) {
            infoBackground.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            infoBackground.setVisibility(View.INVISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);
        }
        // Gender "m" or "f" picks the matching icon; any other value, including null, hides it.
        if (TextUtils.equals(userInfo.attributes.gender, "m")) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setBackgroundResource(R.drawable.profile_gender_male);
        } else if (TextUtils.equals(userInfo.attributes.gender, "f")) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setBackgroundResource(R.drawable.profile_gender_female);
        } else {
            genderIcon.setVisibility(View.GONE);
        }


        String dob = userInfo.attributes.formatDob();
        if (TextUtils.isEmpty(dob)) {
            ageText.setVisibility(View.GONE);
        } else {
            ageText.setVisibility(View.VISIBLE);
            ageText.setText(dob);
        }
        // City and distance are only shown inside this branch; without cityJson, all three views
        // hide.
        if (userInfo.cityJson != null && !TextUtils.isEmpty(userInfo.cityJson.toString())) {
            cityText.setVisibility(View.VISIBLE);
            // When the viewer's own city is known, a profile in the same country shows only its
            // city, and a profile in another country shows only its country.
            final JSONObject myReverseAddress = AccountManager.getProfile().cityJson;
            if (myReverseAddress != null && !TextUtils.isEmpty(myReverseAddress.toString())) {
                final String myCountry = myReverseAddress.optString("Country");
                final String targetCountry = userInfo.cityJson.optString("Country");
                if (TextUtils.equals(targetCountry, myCountry)) {
                    cityText.setText(userInfo.cityJson.optString("City"));
                } else {
                    cityText.setText(targetCountry);
                }
            } else {
                // Without the viewer's city, builds "City, State, Country". A city equal to its
                // state is replaced by SubLocality, so State=Tokyo, City=Tokyo,
                // SubLocality=Shibuya, Country=Japan gives "Shibuya, Tokyo, Japan". An empty city
                // or state adds no text.
                final StringBuilder addressBuilder = new StringBuilder();
                if (TextUtils.equals(userInfo.cityJson.optString("State"), userInfo.cityJson.optString("City"))) {
                    addressBuilder.append(userInfo.cityJson.optString("SubLocality"));
                } else {
                    addressBuilder.append(userInfo.cityJson.optString("City"));
                }
                if (addressBuilder.length() > 0) {
                    addressBuilder.append(", ");
                }
                String stateStr = userInfo.cityJson.optString("State");
                if (!TextUtils.isEmpty(stateStr)) {
                    addressBuilder.append(stateStr).append(", ");
                }
                addressBuilder.append(userInfo.cityJson.optString("Country"));
                cityText.setText(addressBuilder.toString());
            }

            // The viewer's own profile shows a fixed zero distance, in miles when the default
            // locale's country is US and in kilometres otherwise. Other profiles show the fetched
            // distance, or hide it while it is -1.
            String myLoc = Locale.getDefault().getCountry();
            boolean isUS = myLoc.equals("US");
            if (TextUtils.equals(userInfo.attributes.uid, AccountManager.getInstagramId())) {
                distanceIcon.setVisibility(View.VISIBLE);
                String distanceMyloc = isUS ? "0.00mi" : "0.00km";
                distanceText.setText(distanceMyloc.toString());
                distanceText.setVisibility(View.VISIBLE);

            } else if (userInfo.distance != -1) {
                distanceIcon.setVisibility(View.VISIBLE);
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(userInfo.getDistanceText());
            } else {
                distanceIcon.setVisibility(View.GONE);
                distanceText.setVisibility(View.GONE);
            }
        } else {
            cityText.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * True when at least one of gender, formatted birth date or city data is present.
     */
    public boolean hasBasicInfo() {
        if (TextUtils.isEmpty(userInfo.attributes.gender)
                && TextUtils.isEmpty(userInfo.attributes.formatDob())
                && (userInfo.cityJson == null || TextUtils.isEmpty(userInfo.cityJson.toString()))) {
            return false;
        }
        return true;
    }


    /**
     * Binds the views, then sets up by profile type. ME_ROOT hides the info row. OTHER fetches the
     * distance and registers the observers that drive refreshes. Every type except ME_OTHER starts
     * hidden; for OTHER, UserQueryObserver shows the panel once the user query finishes.
     */
    @Override
    protected void onCreate() {
        infoBackground = getRootView().findViewById(R.id.info_bg);
        infoLayout = (LinearLayout) getRootView().findViewById(R.id.info_layout);
        genderIcon = (ImageView) getRootView().findViewById(R.id.iv_other_gender_icon);
        ageText = (TextView) getRootView().findViewById(R.id.tv_other_age);
        distanceIcon = (ImageView) getRootView().findViewById(R.id.iv_other_dis_icon);
        distanceText = (TextView) getRootView().findViewById(R.id.tv_other_distance);
        cityText = (TextView) getRootView().findViewById(R.id.tv_other_city);
        likeButton = (ImageView) getRootView().findViewById(R.id.iv_profile_header_like);
        if (profileType == ProfileType.ME_ROOT) {
            infoLayout.setVisibility(View.INVISIBLE);
        } else if (profileType == ProfileType.OTHER) {
            loadDistance();
            // Persona changes arrive through the application event bus, not through this panel's
            // observe channel.
            MainApplication.eventBus.register(this, "PERSONA_DATA_CHANGED", new PersonaDataObserver(this));
            observe("MODULE_EVENT_LIKE_STATE_CHANGED", new LikeStateObserver(this));
            observe("PROFILE_EVENT_USERQUERY_FINISHED", new UserQueryObserver(this));
            observe("PROFILE_EVENT_LIKEPLUS_ANIMATION_WILL_START", new LikePlusAnimationObserver(this));
            observe("PROFILE_EVENT_WILL_CHANGE_TO_PREMIUM", new PremiumChangeObserver(this));
        }

        if (profileType != ProfileType.ME_OTHER) {
            setInvisible();
        }
        alignInfoLayout();
        likeButton.setOnClickListener(new UnlikeClickListener(this));
    }

    /**
     * The listener is detached before cancelling, so that an end callback cannot run
     * updateLikeButton while the panel is being torn down.
     */
    @Override
    protected void destroy() {
        if (distanceQuery != null) {
            distanceQuery.cancel();
            distanceQuery = null;
        }
        if (null != likeAnimation) {
            likeAnimation.setAnimationListener(null);
            likeAnimation.cancel();
        }
        super.destroy();
    }

}
