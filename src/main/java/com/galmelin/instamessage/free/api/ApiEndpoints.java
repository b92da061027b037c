/*
 * Builds every server endpoint string once, at class initialization, by appending a fixed path to
 * one of several base addresses. isTestServer defers to Logger.isDebug, and each base, the two
 * store URLs and the relay URL each pick a test or production address from that one answer.
 * Because all fields are static final, the choice is fixed for the life of the class, and a later
 * change to the debug flag has no effect. Callers read the public constants directly; no method
 * has to be called first.
 */
package com.galmelin.instamessage.free.api;

import com.tormerio.util.Logger;

public class ApiEndpoints {

	/**
	 * Each base-address initializer below reads this, but only while the class initializes, so
	 * later calls do not re-point any constant.
	 */
	public static boolean isTestServer() {
		return Logger.isDebug();
	}

	/**
	 * Static fields initialize top to bottom, so every URL built from baseUrl must stay below this
	 * line; a simple-name forward reference to it would not compile. Each base ends in a slash, so
	 * the paths appended to it start without one.
	 */
	private static final String baseUrl = isTestServer() ? "http://203.0.113.10/" : "http://user.api.example/";
	public static final String userQueryUrl = baseUrl + "app/v1/user/query";
	public static final String userQueryListUrl = baseUrl + "app/v1/user/query_list";
	public static final String userQueryDistanceUrl = baseUrl
			+ "app/v1/user/query/distance";
	public static final String userUpdateUrl = baseUrl + "app/v1/user/update";
	public static final String userTokenUrl = baseUrl + "app/v1/user/token";

	/**
	 * Explore, message and relation endpoints each use their own base, but all three resolve to
	 * the same test address when isTestServer is true.
	 */
	private static final String exploreBaseUrl = isTestServer() ? "http://203.0.113.10/" : "http://explore.api.example/";
	public static final String exploreSearchUrl = exploreBaseUrl + "app/v1/explore/u3/search";
	public static final String explorePopularUrl = exploreBaseUrl
			+ "app/v1/explore/u3/popular";
    public static final String exploreNearbyUrl = exploreBaseUrl
            + "app/v1/explore/u3/nearby";
    public static final String exploreRecentlyOnlineUrl = exploreBaseUrl
            + "app/v1/explore/u3/recentlyonline";

	private static final String messageBaseUrl = isTestServer() ? "http://203.0.113.10/" : "http://message.api.example/";
	public static final String messageSendUrl = messageBaseUrl + "app/v1/message/send";
	public static final String messageReceiveUrl = messageBaseUrl + "app/v1/message/receive";
	public static final String messageDeleteUrl = messageBaseUrl + "app/v1/message/delete";
	public static final String messagePlusSendUrl = messageBaseUrl + "app/v1/messageplus/send";

	private static final String relationBaseUrl = isTestServer() ? "http://203.0.113.10/" : "http://relation.api.example/";
	public static final String buddyQueryUrl = relationBaseUrl + "app/v1/relation/buddy/query";
	public static final String blockQueryUrl = relationBaseUrl + "app/v1/relation/block/query";
	public static final String blockUpdateUrl = relationBaseUrl + "app/v1/relation/block/update";
	public static final String inviteQueryUrl = relationBaseUrl + "app/v1/relation/invite/query";
    public static final String inviteQueryUsersUrl = relationBaseUrl + "app/v1/relation/invite/query/users";
    public static final String inviteQueryFollowsUrl = relationBaseUrl + "app/v1/relation/invite/query/follows";
    public static final String inviteQueryByPromoteUrl = relationBaseUrl + "app/v1/relation/invite/query/bypromote";
    public static final String inviteUpdateUrl = relationBaseUrl + "app/v1/relation/invite/update";
	public static final String likeQueryPassiveUrl = relationBaseUrl
			+ "app/v1/relation/u2/like/query/list/passive";
	public static final String likeQueryActiveAllUrl = relationBaseUrl
			+ "app/v1/relation/u2/like/query/list/active/all";
	public static final String contactQueryPassiveUrl = relationBaseUrl
			+ "app/v1/relation/u2/contact/query/list/passive";
	public static final String contactQueryActiveAllUrl = relationBaseUrl
			+ "app/v1/relation/u2/contact/query/list/active/all";
	public static final String friendQueryActiveAllUrl = relationBaseUrl
			+ "app/v1/relation/u2/friend/query/list/active/all";
    public static final String friendsInitUrl = relationBaseUrl
            + "app/v1/relation/friends/init";
	public static final String rboxQueryListUrl = relationBaseUrl
			+ "app/v1/relation/u2/rbox/query/list";
	public static final String rboxDeleteUrl = relationBaseUrl
			+ "app/v1/relation/u2/rbox/delete";
	public static final String friendAddUrl = relationBaseUrl
			+ "app/v1/relation/u2/friend/add";
	public static final String friendAddAltUrl = relationBaseUrl + "app/v1/relation/u2/friend/add";
	public static final String friendAddWithContactUrl = relationBaseUrl + "app/v1/relation/u2/friend/add/withcontact";
	public static final String friendDeleteUrl = relationBaseUrl
			+ "app/v1/relation/u2/friend/delete";
	public static final String likeAddUrl = relationBaseUrl
			+ "app/v1/relation/u2/like/add";
	public static final String likeDeleteUrl = relationBaseUrl
			+ "app/v1/relation/u2/like/delete";
	public static final String likePlusAddUrl = relationBaseUrl
			+ "app/v1/relation/u2/likeplus/add";


	/**
	 * The two store URLs spell out their full path in each branch instead of joining a base, and
	 * only their production branch uses https.
	 */
	public static final String creditsBuyUrl = isTestServer() ? "http://203.0.113.10/credits/common/buy" : "https://store.api.example/credits/common/buy";
	public static final String iapBuyUrl = isTestServer() ? "http://203.0.113.10/iap/v1/buy" : "https://store.api.example/iap/v1/buy";

	/**
	 * These endpoints reuse the user-service base declared at the top rather than a base of their
	 * own.
	 */
	public static final String reportUserUrl = baseUrl + "app/v1/report/user";
	public static final String notificationTapUrl = baseUrl + "app/v1/notification/tap";
	public static final String notificationPubUrl = baseUrl + "app/v1/notification/pub";
	public static final String motivationFollowersUrl = baseUrl + "app/v1/motivation/getfollowers";

	/**
	 * Unlike the other bases, the relay host has no trailing slash and uses a different test
	 * address, so its path is joined with a leading slash.
	 */
	public static final String relayUrl = (isTestServer() ? "http://203.0.113.20" : "http://relay.api.example") + "/relay/app";

    /**
     * Resolves to the motivation daily check-in path on the user-service base.
     */
    public static final String appConfigUrl = baseUrl + "app/v1/motivation/dailycheckin";
	public static final String freeCreditsUrl = baseUrl + "app/v1/motivation/credits/free";

}
