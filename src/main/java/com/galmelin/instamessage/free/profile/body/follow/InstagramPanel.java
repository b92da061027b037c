/*
 * Shows a profile's media, follower and following counts as three tappable headers, each switching
 * the card area below to a matching sub-panel. onCreate builds the three cards, hides all but the
 * photos card and adds a follow button. The card list's index must equal the InstagramTab
 * ordinals, because selectTab looks cards up by ordinal. Counts and privacy state are refreshed
 * each time the user query event fires, and onDestroy tears down each card.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.eltevia.navigation.Panel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class InstagramPanel extends Panel{
	
	private RelativeLayout photosInfoLayout, followersInfoLayout, followingInfoLayout;
	public InstagramPhotosPanel photosCard;
	FollowersSection followersCard;
	FollowingsSection followingCard;
	TextView photosCountView;
	TextView followersCountView;
	TextView followingCountView;
	TextView photosLabel;
	TextView followersLabel;
	TextView followingLabel;
	private final String userId;

	/**
	 * Holds the cards in the order photos, followers, following, matching the InstagramTab
	 * ordinals. It is a raw list, so every use casts its elements to InstagramCardPanel.
	 */
	private ArrayList cards;
	private InstagramTab selectedTab;
	/**
	 * The card that is currently visible. onCreate sets it to the photos card before the first
	 * selectTab, because selectTab calls setGone on it.
	 */
	private InstagramCardPanel currentCard;
	private final UserProfile user;
	private final ProfileType viewerType;
	private RelativeLayout followTrackLayout;
	private FollowButton followCard;

	public InstagramPanel(Context context, UserProfile user, ProfileType viewerType, String userId) {
		super(context, R.layout.profile_instagram);
		this.cards = new ArrayList();
		this.user = user;
		this.viewerType = viewerType;
		this.userId = userId;
	}

	/**
	 * Hides the visible card and shows the card at the tab's ordinal; selecting the current tab
	 * again does nothing. On the first call selectedTab is null, so even selecting photos hides
	 * and then reshows the photos card, and that call gives selectedTab its first value.
	 */
	private void selectTab(InstagramTab tab) {
		if(this.selectedTab != tab) {
			this.currentCard.setGone();
			this.selectedTab = tab;
			int index = tab.ordinal();
			this.currentCard = (InstagramCardPanel)this.cards.get(index);
			this.currentCard.setVisible();
		}

	}

	/**
	 * Asks every card to apply its privacy state. It runs once at the end of onCreate and again
	 * each time the user query event fires.
	 */
	final void runPendingActions() {
		for(Object card : cards)
			((InstagramCardPanel)card).applyPrivacyState();
	}
	
	/**
	 * Starts a photo load on every card, passing a fixed string that names this caller.
	 */
	private void refreshAllCardsUser() {
		for(Object card : cards)
			((InstagramCardPanel)card).loadPhotos("ProfileInstagramPanel.refreshAllCardsUser");
	}
	
	// Counts of a thousand and more are shortened with K, M or B; negative counts are left blank.
	final void updateCounts() {
		// Integer division keeps only whole thousands, so 1,500 shows as 1K and 999,999 as 999K,
		// while 2,500,000 reaches the M branch and shows as 2M.
		if(this.user.mediaCount >= 1000 && this.user.mediaCount < 1000000)
			photosCountView.setText((new StringBuilder(String.valueOf(user.mediaCount / 1000))).append("K").toString());
		else
		if(this.user.mediaCount >= 1000000 && this.user.mediaCount < 1000000000)
			photosCountView.setText((new StringBuilder(String.valueOf(user.mediaCount / 1000 / 1000))).append("M").toString());
		else
		if(this.user.mediaCount >= 1000000000)
			photosCountView.setText((new StringBuilder(String.valueOf(user.mediaCount / 1000 / 1000 / 1000))).append("B").toString());
		else
			photosCountView.setText((new StringBuilder(String.valueOf( user.mediaCount>=0 ? user.mediaCount: ""))).toString());
		// Followers use the same bands, so 12,345 becomes 12K and 0 shows as 0.
		if(this.user.followedBy >= 1000 && this.user.followedBy < 1000000)
			followersCountView.setText((new StringBuilder(String.valueOf(user.followedBy / 1000))).append("K").toString());
		else
		if(user.followedBy >= 1000000 && user.followedBy < 1000000000)
			followersCountView.setText((new StringBuilder(String.valueOf(user.followedBy / 1000 / 1000))).append("M").toString());
		else
		if(this.user.followedBy >= 1000000000)
			followersCountView.setText((new StringBuilder(String.valueOf(user.followedBy / 1000 / 1000 / 1000))).append("B").toString());
		else
			followersCountView.setText((new StringBuilder(String.valueOf( user.followedBy>=0 ? user.followedBy: ""))).toString());
		
		// Followed accounts use the same bands again; only the whole band count survives, so
		// 1,999,999,999 shows as 1B.
		if(this.user.follows >= 1000 && this.user.follows < 1000000)
			followingCountView.setText((new StringBuilder(String.valueOf(user.follows / 1000))).append("K").toString());
		else
		if(this.user.follows >= 1000000 && this.user.follows < 1000000000)
			followingCountView.setText((new StringBuilder(String.valueOf(user.follows / 1000 / 1000))).append("M").toString());
		else
		if(this.user.follows >= 1000000000)
			followingCountView.setText((new StringBuilder(String.valueOf(user.follows / 1000 / 1000 / 1000))).append("B").toString());
		else
			followingCountView.setText((new StringBuilder(String.valueOf( user.follows>=0 ? user.follows: ""))).toString());
		
	}

	/**
	 * Looks up the count views, labels, header layouts and follow tracker view first, because the
	 * click listeners and updateCounts read these fields.
	 */
	protected void onCreate() {
		super.onCreate();
		photosCountView = (TextView)this.getRootView().findViewById(R.id.tv_photos_count);
		followersCountView = (TextView)this.getRootView().findViewById(R.id.tv_followers_count);
		followingCountView = (TextView)this.getRootView().findViewById(R.id.tv_following_count);
		photosInfoLayout = (RelativeLayout)this.getRootView().findViewById(R.id.profile_info1);
		followersInfoLayout = (RelativeLayout)this.getRootView().findViewById(R.id.profile_info2);
		followingInfoLayout = (RelativeLayout)this.getRootView().findViewById(R.id.profile_info3);
		photosLabel = (TextView)this.getRootView().findViewById(R.id.tv_photos);
		followersLabel = (TextView)this.getRootView().findViewById(R.id.tv_followers);
		followingLabel = (TextView)this.getRootView().findViewById(R.id.tv_following);
		followTrackLayout = (RelativeLayout) this.getRootView().findViewById(R.id.layout_follow_track);
		
		// Only the owner's own root profile gets the follower tracker entry; for any other viewer
		// its visibility stays as the layout defines it.
		if (viewerType == ProfileType.ME_ROOT) {
			followTrackLayout.setVisibility(View.VISIBLE);
			followTrackLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					FlurryReporter.endEvent("FollowerTracker_IGM_Clicked");
					FollowerTrackAlert.launchFollowerTracker(getContext(), "FollowerTracker_IGM_Clicked");
				}
			});
		}
		
		// The cards are added both as sub-panels and to cards in photos, followers, following
		// order; changing one order without the other breaks selectTab.
		ViewGroup container = (ViewGroup)this.getRootView().findViewById(R.id.profile_instagram_cards);
		photosCard = new InstagramPhotosPanel(this.getContext(), user, userId);
		followersCard = new FollowersSection(this.getContext(), user, userId);
		followingCard = new FollowingsSection(this.getContext(), user, userId);
		this.addSubPanel(photosCard, container);
		this.addSubPanel(followersCard, container);
		this.addSubPanel(followingCard, container);
		this.cards.add(photosCard);
		this.cards.add(followersCard);
		this.cards.add(followingCard);
		this.currentCard = photosCard;
		// Only the photos card starts out visible.
		followersCard.setGone();
		followingCard.setGone();
		final View photosIcon = this.getRootView().findViewById(R.id.iv_instagram_selected1);
		final View followersIcon = this.getRootView().findViewById(R.id.iv_instagram_selected2);
		final View followingIcon = this.getRootView().findViewById(R.id.iv_instagram_selected3);
		// Each header listener selects its tab, colors its own count and label with
		// ui_default_color and the other two with fixed colors, shows only its own indicator icon
		// and reports a click event. Until a header is tapped the colors come from the layout,
		// because nothing else sets them.
		photosInfoLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InstagramPanel.this.selectTab(InstagramTab.photos);
				photosCountView.setTextColor(InstagramPanel.this.getContext().getResources().getColor(R.color.ui_default_color));
				photosLabel.setTextColor(InstagramPanel.this.getContext().getResources().getColor(R.color.ui_default_color));
				followersCountView.setTextColor(-13158601);
				followersLabel.setTextColor(-8487042);
				followingCountView.setTextColor(-13158601);
				followingLabel.setTextColor(-8487042);
				photosIcon.setVisibility(View.VISIBLE);
				followersIcon.setVisibility(View.GONE);
				followingIcon.setVisibility(View.GONE);
				FlurryReporter.endEvent("Profile_PhotosButton_Clicked");
			}
		});
		followersInfoLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InstagramPanel.this.selectTab(InstagramTab.followers);
				followersCountView.setTextColor(InstagramPanel.this.getContext().getResources().getColor(R.color.ui_default_color));
				followersLabel.setTextColor(InstagramPanel.this.getContext().getResources().getColor(R.color.ui_default_color));
				followingCountView.setTextColor(-13158601);
				followingLabel.setTextColor(-8487042);
				photosCountView.setTextColor(-13158601);
				photosLabel.setTextColor(-8487042);
				photosIcon.setVisibility(View.GONE);
				followersIcon.setVisibility(View.VISIBLE);
				followingIcon.setVisibility(View.GONE);
				FlurryReporter.endEvent("Profile_FollowersButton_Clicked");
			}
		});
		followingInfoLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InstagramPanel.this.selectTab(InstagramTab.following);
				followingCountView.setTextColor(InstagramPanel.this.getContext().getResources().getColor(R.color.ui_default_color));
				followingLabel.setTextColor(InstagramPanel.this.getContext().getResources().getColor(R.color.ui_default_color));
				photosCountView.setTextColor(-13158601);
				photosLabel.setTextColor(-8487042);
				followersCountView.setTextColor(-13158601);
				followersLabel.setTextColor(-8487042);
				photosIcon.setVisibility(View.GONE);
				followersIcon.setVisibility(View.GONE);
				followingIcon.setVisibility(View.VISIBLE);
				FlurryReporter.endEvent("Profile_FollowingsButton_Clicked");
			}
		});
		// Gives selectedTab its first value.
		this.selectTab(InstagramTab.photos);
		// The follow button sits in its own view group, and its pending actions run here only when
		// the viewer is looking at someone else's profile.
		followCard = new FollowButton(user, userId, (ViewGroup)this.getRootView().findViewById(R.id.igmfollow_button));
		this.addSubPanel(followCard);
		
		if (viewerType == ProfileType.OTHER) {
			this.followCard.runPendingActions();
		}
		
		// The cards were added before these calls, so each one gets its privacy state and a first
		// photo load.
		this.runPendingActions();
		this.refreshAllCardsUser();
		// Counts are written only when the query finishes, so until then the count views keep
		// their layout text. Privacy state is reapplied with the new data.
		this.observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer() {
			public void update(Observable observable, Object data) {
				InstagramPanel.this.updateCounts();
				InstagramPanel.this.runPendingActions();
			}
		});
	}

	/**
	 * Destroys each card before the panel itself is destroyed.
	 */
	public void onDestroy() {
		for(Object cardObj : cards) {
			InstagramCardPanel card = (InstagramCardPanel)cardObj;
			card.onDestroy();
		}
		super.onDestroy();
		
	}
}
