/*
 * Profile screen for one user: it builds header and body sub-panels, loads user data over the
 * network and drives premium-change animations through its own event bus. onCreate picks the
 * profile type, starts the queries and registers observers. Both query callbacks meet in
 * finishUserQuery, whose result event is held back while the panel is still showing. The observers
 * reach into the package-private fields here to update premium state, title bar, top margin and
 * scrolling.
 */
package com.galmelin.instamessage.free.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.profile.audiosignature.ProfileHeader;
import com.galmelin.instamessage.free.profile.body.ProfileBodyView;
import com.eltevia.events.CallbackRegistry;
import com.eltevia.events.EventBus;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PanelState;
import com.eltevia.view.HSIMScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfilePage extends BaseScreen {
	/**
	 * Set in onCreate; ME_ROOT, ME_OTHER or OTHER decides which queries and app-level observers
	 * run.
	 */
	ProfileType profileType;
	
	
	HSIMScrollView scrollView;
	UserProfile user;
	private InstagramRequest userQuery;
	ApiRequest profileQuery;
	
	/**
	 * Premium state the page currently displays; PremiumObserver compares it with each query
	 * result to detect a change.
	 */
	boolean premium;
	
	/**
	 * Holds one deferred action that onShown runs and clears; a newer assignment replaces an older
	 * one.
	 */
	Runnable pendingAction;
	ProfileHeader headerSection;
	ProfileBodyView bodySection;
	SettingsButton settingsButton;
	


	/**
	 * Private bus for this page's PROFILE_EVENT_* messages, installed with setBus in the
	 * constructor.
	 */
	private EventBus animationEvents = new EventBus();
    private CallbackRegistry observers = new CallbackRegistry();
    
    
	public ProfilePage(Context activity, UserProfile profile, String sourcePage){
		super(activity, R.layout.profile);
		setTag(sourcePage);
		this.user = profile;
        // Counts are reset to -1 on the given profile object before any query runs.
        user.follows = -1;
        user.followedBy = -1;
        user.mediaCount = -1;
        this.setBus(animationEvents);
        setStore(observers);
        this.setConsumesTouch(true);
	}
	

	/**
	 * Called by both query callbacks. A failure cancels the user query if it still exists. The
	 * result event is parked in pendingAction while the panel is still showing and sent at once
	 * otherwise.
	 */
	void finishUserQuery(boolean success) {
        if (!success && userQuery != null) {
            userQuery.cancel();
        }
        Runnable action = new UserQueryRunnable(this, success);

        if (this.getState() == PanelState.SHOWING) {
            pendingAction = action;
        } else {
            action.run();
        }
    }
	
	final void updateTitleBar(){
		// The bar is transparent only while premium and the cover still shows below it. For
		// example, a 600 px cover and a 100 px bar give a transparent bar for scrollY up to 499
		// and the standard style from 500.
		if(premium && scrollView.getScrollY() < headerSection.getCoverHeight() - this.findHolder().getHeight()) {
            this.findHolder().setBackgroundColor(0);
            this.findHolder().setTitle("");
            this.findHolder().setIconResource(R.drawable.selector_back_white);
            if (settingsButton != null) {
            	settingsButton.setIconResource(R.drawable.selector_settings);
            }
        } else {
            this.findHolder().applyStyle();
        	this.findHolder().setTitle(user.attributes.username);
            this.findHolder().setIconResource(R.drawable.selector_back);
            if (settingsButton != null) {
            	settingsButton.setIconResource(R.drawable.selector_settings_blue);
            }
        }
	}

	final void updateTopMargin(){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (bodySection.getRootView().getLayoutParams());
        // The negative margin pulls the body up by the header's info offset; for example, an
        // offset of 120 gives topMargin -120.
        params.topMargin = -headerSection.getInfoTopOffset();
        bodySection.getRootView().setLayoutParams(params);
    }
	
	private void requestUserInfo(){
		// Runs for every profile type; its callback finishes the page only when profileQuery is
		// null.
		userQuery = InstagramApi.getUser(user.attributes.uid, new UserQueryCallback(this));
        userQuery.start();
	}
	
	
	private void requestUserFields(){
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("sign");
		fields.add("gender");
		fields.add("dob");
		fields.add("city");
		fields.add("hobby");
		fields.add("bio");
		fields.add("cover");
		fields.add("profile_badge");
		fields.add("audio_length");
        fields.add("audio_signature_url");
		// Only other users' profiles request these attributes. profileQuery stays non-null until
		// its callback clears it, which holds back the user query's finish.
		profileQuery = ApiRequests.queryUserAttributes(user.attributes.uid, fields, new UserDataCallback(this));
		profileQuery.start();
	}
	
	
	public UserProfile getUser() {
		return user;
	}
	
	@Override
	public String getTag(){
		return "profile";
	}
	
	@Override
	protected void onCreate(){
		super.onCreate();
		// The profile is your own if its uid matches the logged-in id. The main tab's own profile
		// page is ME_ROOT and any other own page is ME_OTHER; own pages swap in the account's
		// profile object.
		if(!TextUtils.equals(user.attributes.uid, AccountManager.getInstagramId())){
			profileType = ProfileType.OTHER;
		} else {
			if(this == ((MainActivity)getHost()).getMainTabs().getProfilePage()){
				profileType = ProfileType.ME_ROOT;
			} else {
				profileType = ProfileType.ME_OTHER;
			}
			user = AccountManager.getProfile();
		}
		premium = user.isPremium();

        Map<String, String> params = new HashMap<String, String>();
		// Maps the source page to an analytics "from" value and ends that source's timed event.
		// Chat ends no event, and an unknown tag logs empty params.
		if(getTag2() != null){
			if(getTag2().equals("Popular")){
				params.put("from","Discover");
				FlurryReporter.endEvent("Popular_Profile");
			}else if(getTag2().equals("Chat")){
				params.put("from", "Chat");
			}else if(getTag2().equals("Nearby")){
				params.put("from", "LBSView");
				FlurryReporter.endEvent("LBSView_Profile");
			}else if(getTag2().equals("Search")){
				params.put("from", "SearchView");
				FlurryReporter.endEvent("Search_Profile");
			}else if(getTag2().equals("Friends")){
				params.put("from", "Buddylist");
				FlurryReporter.endEvent("Friends_Profile");
			}else if(getTag2().equals("Profile")){
				params.put("from", "Profile");
				FlurryReporter.endEvent("MyProfile_Profile");
			}
			FlurryReporter.logEvent("Profile_UserInfo", params);
		}

		this.addStoreCallback("PROFILE_CALLABLE_PROFILEPANEL", new PageCallable(this));
		
		scrollView = (HSIMScrollView)getRootView().findViewById(R.id.sv_ScrollView);
		ViewGroup parent = (ViewGroup)getRootView().findViewById(R.id.profile_linearlayout);
        
		headerSection = new ProfileHeader(user, profileType, parent);
		this.addSubPanel(headerSection);
		
		bodySection = new ProfileBodyView(user, profileType, getTag2(), parent);
		this.addSubPanel(bodySection);

		// Only the root own page refreshes when login profile loading finishes and reports
		// completeness when the app returns to the foreground.
		if(profileType == ProfileType.ME_ROOT){
			MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new CompleteRateObserver(this));
			MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new UserRefreshObserver(this));
		}
		
		if(profileType == ProfileType.OTHER){
			requestUserFields();
		} else {
			// Own profiles skip the attribute query, so the finished event is sent with the
			// current profile straight away.
			sendEvent("PROFILE_EVENT_USERQUERY_FINISHED", user);
		}
		requestUserInfo();
		
		
		
		this.observe("PROFILE_EVENT_GO_PREMIUM", new GoPremiumObserver(this));
		this.observe("PROFILE_EVENT_SMOOTH_SCROLL", new SmoothScrollObserver(this));
		this.observe("PROFILE_EVENT_USERQUERY_FINISHED", new PremiumObserver(this));
		this.observe("PROFILE_EVENT_WILL_CHANGE_TO_NORMAL", new ScrollRefresher(this));
		this.observe("PROFILE_EVENT_WILL_CHANGE_TO_PREMIUM", new BodyVisibilityObserver(this));
		this.observe("PROFILE_EVENT_ANIMATION_DID_FINISH", new AnimationObserver(this));
		scrollView.setOnScrollChangedListener(new ScrollListener(this));
		updateTitleBar();
		updateTopMargin();
        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.PROFILE);
	}
	
	
	@Override
    protected void onShown() {
		super.onShown();
		// Runs and then clears the deferred action, so each assignment fires once.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	@Override
	public void onDestroy(){
		// Sub-panels are torn down before the base class destroys the page.
		headerSection.onDestroy();
		bodySection.onDestroy();
		super.onDestroy();
	}
	
	
	@Override
	protected void destroy(){
		// Cancels and drops both outstanding queries, and unregisters the settings button if one
		// exists.
		if (userQuery != null) {
            userQuery.cancel();
            userQuery = null;
        }
		if(profileQuery != null){
			profileQuery.cancel();
			profileQuery = null;
		}
		if (settingsButton != null) {
			settingsButton.unregister();
		}
		super.destroy();
	}
}
