/*
 * Builds the body of a profile screen as a set of sub-panels and reveals them once the profile
 * query finishes. onCreate creates each section; the credits and basic-info cells exist only on
 * the user's own root profile. Six sections start hidden behind a loading indicator. When the
 * query finishes, the indicator goes away, the about and interests panels always show, and four
 * others show in ME_ROOT or when the loaded user has matching content. A failed query only removes
 * the indicator, and onDestroy tears down each sub-panel before the base panel.
 */
package com.galmelin.instamessage.free.profile.body;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.profile.body.follow.InstagramPanel;
import com.galmelin.instamessage.free.profile.body.section.AboutField;
import com.galmelin.instamessage.free.profile.body.section.HobbyField;
import com.galmelin.instamessage.free.profile.body.section.SignatureField;
import com.galmelin.instamessage.free.profile.body.section.TextCellField;
import com.galmelin.instamessage.free.profile.body.sections.ProfileBodyPanel;
import com.eltevia.navigation.Panel;

import java.util.Observable;
import java.util.Observer;

public class ProfileBodyView extends Panel {
    /**
     * Fields hold differently named types: aboutSection is a ProfileBodyPanel, photoSection a
     * SignatureField, locationSection a HobbyField and statusSection an AboutField.
     */
    ProfileBodyPanel aboutSection;
    TextCellField photoSection;
    private CreditsEntryCell creditsCell;
    PremiumEntryCell premiumCell;
    InstagramPanel interestsSection;
    private BasicInfoSection basicInfoCell;
    TextCellField locationSection;
    TextCellField statusSection;

    private final UserProfile userInfo;
    final ProfileType profileMode;
    private final String userKey;

    public ProfileBodyView(UserProfile shownUser, ProfileType profileMode, String instagramId, ViewGroup container) {
        super(container, R.layout.profile_body);
        userInfo = shownUser;
        this.profileMode = profileMode;
        this.userKey = instagramId;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        aboutSection = new ProfileBodyPanel(getContext(), userInfo, profileMode, userKey);
        addSubPanel(aboutSection);

        photoSection = new SignatureField(getContext(), profileMode);
        addSubPanel(photoSection);

        premiumCell = new PremiumEntryCell(getContext(), userInfo, profileMode);
        addSubPanel(premiumCell);

        // Credits are shown only on the user's own root profile; elsewhere creditsCell stays null.
        if (profileMode == ProfileType.ME_ROOT) {
            creditsCell = new CreditsEntryCell(getContext());
            addSubPanel(creditsCell);

        }

        interestsSection = new InstagramPanel(getContext(), userInfo, profileMode, userKey);
        addSubPanel(interestsSection);

        if (profileMode == ProfileType.ME_ROOT) {
            basicInfoCell = new BasicInfoSection(getContext());
            addSubPanel(basicInfoCell);

        }

        locationSection = new HobbyField(getContext(), profileMode);
        addSubPanel(locationSection);

        statusSection = new AboutField(getContext(), profileMode);
        addSubPanel(statusSection);

        // The credits and basic-info cells are not hidden here, so in ME_ROOT they show before the
        // query finishes.
        aboutSection.setGone();
        interestsSection.setGone();
        premiumCell.setGone();
        photoSection.setGone();
        locationSection.setGone();
        statusSection.setGone();

        final View loadingView = getRootView().findViewById(R.id.body_loading_progress);


        observe("PROFILE_EVENT_USERQUERY_FINISHED",
                new Observer() {

                    @Override
                    public void update(Observable arg0, Object arg1) {

                        loadingView.setVisibility(View.GONE);
                        // Uses the event payload, which must be a UserProfile, and shadows the
                        // constructor's userInfo field.
                        UserProfile userInfo = (UserProfile) arg1;

                        aboutSection.setVisible();
                        interestsSection.setVisible();

                        // Example: another user who is not premium, has empty sign and bio but
                        // hobby "chess" shows only locationSection among these four.
                        if (profileMode == ProfileType.ME_ROOT || userInfo.isPremium()) {
                            premiumCell.setVisible();
                        } else {
                            premiumCell.setGone();
                        }
                        if (profileMode == ProfileType.ME_ROOT || !TextUtils.isEmpty(userInfo.attributes.sign)) {
                            photoSection.setVisible();
                        } else {
                            photoSection.setGone();
                        }
                        if (profileMode == ProfileType.ME_ROOT || !TextUtils.isEmpty(userInfo.attributes.hobby)) {
                            locationSection.setVisible();
                        } else {
                            locationSection.setGone();
                        }
                        if (profileMode == ProfileType.ME_ROOT || !TextUtils.isEmpty(userInfo.getDisplayBio())) {
                            statusSection.setVisible();
                        } else {
                            statusSection.setGone();
                        }
                    }

                });
        // On failure every hidden section stays gone; only the indicator is removed.
        observe("PROFILE_EVENT_USERQUERY_FAILED",
                new Observer() {

                    @Override
                    public void update(Observable arg0, Object arg1) {
                        loadingView.setVisibility(View.GONE);
                    }

                });
    }

    @Override
    public void onDestroy() {
        // The fields are assigned in onCreate, so this expects onCreate to have run; creditsCell
        // and basicInfoCell are null outside ME_ROOT, hence their checks.
        aboutSection.onDestroy();
        photoSection.onDestroy();
        if (creditsCell != null) {
            creditsCell.onDestroy();
        }
        if (premiumCell != null) premiumCell.onDestroy();
        interestsSection.onDestroy();
        if (basicInfoCell != null) basicInfoCell.onDestroy();
        locationSection.onDestroy();
        statusSection.onDestroy();

        // Base teardown runs after all children are destroyed.
        super.onDestroy();
    }
}
