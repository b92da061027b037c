/*
 * Builds Instagram v1 REST endpoint URLs and wraps each one in an InstagramRequest for the
 * caller's ResponseListener. Every URL or body carries an access_token taken from
 * AccountManager.getUserId(). Read calls use GET through the two-argument InstagramRequest
 * constructor. Relationship changes and likes use POST, and unliking uses DELETE.
 */
package com.galmelin.instamessage.free.api;

import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.instagram.http2.HttpMethod;
import com.eltevia.network.ResponseListener;

public class InstagramApi {

    /**
     * Relation path segments for getUserRelations. getFollows and getFollowedBy pass literals
     * equal to the first two.
     */
    public static String followsAction = "follows";
    public static String followedByAction = "followed-by";
    public static String requestedByAction = "requested-by";

    /**
     * Values sent as the "action=" form body by setRelationship.
     */
    public static String followAction = "follow";
    public static String unfollowAction = "unfollow";

    public static InstagramRequest getFollows(String userId, int count, ResponseListener callback) {
        return InstagramApi.getUserRelations(userId, "follows", count, callback);
    }

    /**
     * A null or empty maxMediaId leaves out max_id, so the newest page is returned. For example,
     * user 42 with count 20 gives ".../users/42/media/recent/?access_token=...&count=20".
     */
    public static InstagramRequest getUserRecentMedia(String userInstagramId, int count, String maxMediaId, ResponseListener callback) {
        String url = "https://api.instagram.com/v1/users/" + userInstagramId + "/media/recent/?access_token=" + AccountManager.getUserId() + "&count=" + count;
        if(maxMediaId != null && maxMediaId.length() > 0){
            url += "&max_id=" + maxMediaId;
        }
        return new InstagramRequest(url, callback);
    }

    public static InstagramRequest getUser(String userInstagramId, ResponseListener callback) {
        String url = "https://api.instagram.com/v1/users/" + userInstagramId + "/?access_token=" + AccountManager.getUserId();
        return new InstagramRequest(url, callback);
    }

    public static InstagramRequest getUserRelations(String userInstagramId, String relationStr, int count, ResponseListener callback) {
        StringBuilder sb = new StringBuilder();
        // count is placed first as "?count=", so the token follows with "&". Example:
        // ".../users/42/follows/?count=50&access_token=...".
        sb.append("https://api.instagram.com/v1/")
                .append("users/").append(userInstagramId).append("/").append(relationStr)
                .append("/?count=").append(count)
                .append("&access_token=").append(AccountManager.getUserId());
        return new InstagramRequest(sb.toString(), callback);
    }

    public static InstagramRequest setRelationship(String userInstagramId, String actionStr, ResponseListener callback) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.instagram.com/v1/")
                .append("users/").append(userInstagramId).append("/relationship");
        sb.append("?access_token=").append(AccountManager.getUserId());

        // The token stays in the query string, while the relationship action goes in the POST
        // body.
        return new InstagramRequest(sb.toString(), HttpMethod.POST, "action=" + actionStr, callback);
    }

    public static InstagramRequest getFollowedBy(String userId, int count, ResponseListener callback) {
        return InstagramApi.getUserRelations(userId, "followed-by", count, callback);
    }

    public static InstagramRequest getRelationship(String targetUserId, ResponseListener callback) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.instagram.com/v1/")
                .append("users/").append(targetUserId).append("/relationship")
                .append("?access_token=").append(AccountManager.getUserId());

        return new InstagramRequest(sb.toString(), callback);
    }

    public static InstagramRequest getUserMedia(String userInstagramId, int count, ResponseListener callback) {
        // Passing "" fails the length check in getUserRecentMedia, so this always requests the
        // first page.
        return InstagramApi.getUserRecentMedia(userInstagramId, count, "", callback);
    }

    public static InstagramRequest getMedia(String mediaId, ResponseListener callback) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.instagram.com/v1/")
                .append("media/").append(mediaId)
                .append("/?access_token=").append(AccountManager.getUserId());
        return new InstagramRequest(sb.toString(), callback);
    }

    public static InstagramRequest likeMedia(String mediaId, ResponseListener callback) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.instagram.com/v1/")
                .append("media/").append(mediaId)
                .append("/likes");
        // For liking, the token goes in the POST body rather than the URL. unlikeMedia instead
        // puts it in the query string and sends no body with DELETE.
        StringBuilder sbBody = new StringBuilder();
        sbBody.append("access_token=").append(AccountManager.getUserId());
        return new InstagramRequest(sb.toString(), HttpMethod.POST, sbBody.toString(), callback);
    }

    public static InstagramRequest unlikeMedia(String mediaId, ResponseListener callback) {
        String strUrl = "https://api.instagram.com/v1/" + "media/" + mediaId + "/likes" + "/?access_token=" + AccountManager.getUserId();
        return new InstagramRequest(strUrl, HttpMethod.DELETE, null, callback);
    }
}
