/*
 * Banner panel whose status is stored per session uid in device preferences as an
 * ExpiredBannerStatus ordinal. Tapping close records NORMAL_CLOSE and dismisses the banner.
 * Tapping the mask opens the premium gate. A finished profile load that reports premium also
 * dismisses it. Each dismissal goes through runPendingActions, which hides the panel and then runs
 * onDismiss.
 */
package com.galmelin.instamessage.free.chat.bubble;

import android.content.Context;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;

import java.util.Observable;
import java.util.Observer;

public class ChatBubbleExpiredBanner extends Panel {
	/**
	 * Optional callback run after each dismissal; it may be null.
	 */
	public Runnable onDismiss;
	
	public static void setStatus(ExpiredBannerStatus status){
        // The key carries the session uid, so each account on the device keeps its own status.
        AccountManager.getDevicePreferences().edit().putInt("ChatBubbleExpiredBannerStatus_" + AccountManager.getSessionUid(), status.ordinal()).commit();
	}
	
	public static ExpiredBannerStatus getStatus(){
		// Returns ordinal 0 (INIT) when nothing is stored. The stored number depends on enum
		// order, so reordering the constants changes what saved values mean.
		return ExpiredBannerStatus.values()[AccountManager.getDevicePreferences().getInt("ChatBubbleExpiredBannerStatus_" + AccountManager.getSessionUid(), 0)];
	}
	
	public ChatBubbleExpiredBanner(Context context) {
		super(context, R.layout.chat_bubble_expired_banner);
	}

	final void runPendingActions() {
		dismissPanel(false);
		if (onDismiss != null) {
			onDismiss.run();
		}
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		FlurryReporter.endEvent("PA_Bubble_ExpiredBanner_Show");
		
		getRootView().findViewById(R.id.chat_bubbleexpiredbanner_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setStatus(ExpiredBannerStatus.NORMAL_CLOSE);
				runPendingActions();
				FlurryReporter.endEvent("PA_Bubble_ExpiredBanner_Close");
			}
		});
		
		getRootView().findViewById(R.id.chat_bubbleexpiredbanner_mask).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PremiumGate.gatePremium(ChatBubbleExpiredBanner.this);
				FlurryReporter.endEvent("PA_Bubble_ExpiredBanner_Clicked");
			}
		});
		
		// Dismisses the banner once a loaded profile reports premium. A non-premium profile leaves
		// it showing.
		MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
			@Override
			public void update(Observable arg0, Object arg1) {
				if (AccountManager.getProfile().isPremium()){
					runPendingActions();
					FlurryReporter.endEvent("PA_Bubble_ExpiredBanner_Disappear");
				}
			}
		});
	}

}
