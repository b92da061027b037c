/*
 * Reacts to each finished user query by comparing the page's premium flag with the received
 * profile. A switch to premium scrolls to the top and sends the will-change-to-premium event,
 * deferred until the root own page is shown. Losing premium on the root own page sends the
 * change-to-normal event instead. The first update that does not switch to premium also sends the
 * LAST animation step, which re-enables the page.
 */
package com.galmelin.instamessage.free.profile;

import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.navigation.PanelState;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class PremiumObserver implements Observer {

    final ProfilePage page;
    /**
     * True until the first update; a switch to premium clears it early, so that update sends no
     * LAST step.
     */
    private boolean firstUpdate;

    PremiumObserver(ProfilePage p) {
        page = p;
        firstUpdate = true;
    }

	@Override
	public void update(Observable observable, Object data) {
		if(page.premium != ((UserProfile)data).isPremium() && page.profileType != ProfileType.ME_OTHER) {
            if(page.profileType == ProfileType.OTHER){
                List<UserProfile> list = new ArrayList<UserProfile>();
                list.add(page.user);
                MainApplication.eventBus.postWithData("PERSONA_INFO_CHANGED", list);
            }
            if(((UserProfile)data).isPremium()) {
                firstUpdate = false;
                page.premium = true;
                page.scrollView.scrollTo(0, 0);
                if (page.profileType == ProfileType.ME_ROOT && page.getState() != PanelState.SHOWN) {
                    page.pendingAction = new PremiumDeferred(this, data);
                } else {
                    page.sendEvent("PROFILE_EVENT_WILL_CHANGE_TO_PREMIUM", data);
                }
            } else if (page.profileType == ProfileType.ME_ROOT) {
                page.premium = false;
                page.pendingAction = null;
                page.sendEvent("PROFILE_EVENT_WILL_CHANGE_TO_NORMAL", data);
            }
        }
		if(firstUpdate){
			page.sendEvent("PROFILE_EVENT_ANIMATION_DID_FINISH", AnimationStep.LAST);
			firstUpdate = false;
		}
	}
}
