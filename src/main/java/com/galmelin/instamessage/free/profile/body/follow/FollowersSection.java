/*
 * Fills a profile card with up to eight of a user's followers and routes taps on them. loadPhotos
 * asks for 20 followers, keeps the first eight as UserProfile objects in followers and their
 * picture URLs in photoIds, then reports success or failure to the base panel; loadImages gives
 * followers to photoGrid. A tap on the eighth cell opens the followers page and any other cell
 * opens that follower's profile. applyPrivacyState can mark the card loaded without a request.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.content.Context;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.follow.FollowUserList;
import com.galmelin.instamessage.free.follow.FollowersPage;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.eltevia.navigation.PageStack;
import com.eltevia.network.ResponseListener;
import com.eltevia.view.ViewWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersSection extends InstagramCardPanel {

    /**
     * Grid positions index into this list, since users are added in response order.
     */
    FollowUserList followers = new FollowUserList();

    public FollowersSection(Context context, UserProfile profile, String filter) {
        super(context, profile, filter);
        emptyMessage = getContext().getString(R.string.promote_prompt_no_followers);
    }

    @Override
    protected Class getItemClass(int position) {
        return InstagramPhotoCard.class;
    }

    @Override
    public void onGridItemClick(ViewWrapper view) {
        BaseScreen page;
        // The last cell opens the full followers list
        if (view.positionY == 7) {
            page = new FollowersPage(getContext(), profile.attributes.uid);
        } else {
            String profileType = "";
            // The label passed to ProfilePage depends on whether the shown profile is the
            // logged-in account's own.
            if (TextUtils.equals(this.profile.attributes.uid, AccountManager.getInstagramId())) {
                profileType = "OwnFollowers";
            } else {
                profileType = "OtherFollowers";
            }
            page = new ProfilePage(getContext(), followers.get(view.positionY), profileType);
        }
        ((PageStack)findContainerPanel()).pushPage(page, true);

        FlurryReporter.endEvent("Profile_Followers_ProfilePicture_Clicked");
    }

    @Override
    protected void loadImages()
    {
        super.loadImages();
        photoGrid.setItems(followers);
    }

    @Override
    public void loadPhotos(String after) {
        // A call while a request is pending does nothing.
        if (pendingRequest == null) {
            pendingRequest = InstagramApi.getFollowedBy(this.profile.attributes.uid, 20, new ResponseListener() {
                @Override
                public void onSuccess(Object data) {
                    JSONObject object = (JSONObject)data;
                    try {
                        JSONArray photos = object.getJSONArray("data");

                        // At most eight users are kept: a reply with 3 users adds 3, a reply with
                        // 20 adds 8.
                        for (int i = 0; i < 8; i++) {
                            if (i >= photos.length())
                                break;
                            // A user that fails to parse is skipped and the rest still load.
                            try {
                                JSONObject iUser = photos.getJSONObject(i);
                                UserProfile profile = new UserProfile();
                                profile.parseUserObject(iUser);
                                followers.add(profile);
                                photoIds.add(profile.attributes.profilePicture);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        onRequestSuccess();
                     } catch (Exception e) {
                        onRequestFailed();
                    }
                }

                @Override
                public void onFail(int failCode, boolean isResponseOK, String msg) {
                    // A 400 reply sets the profile's privacy to 0 before the failure is reported.
                    if (failCode == 400) {
                        profile.privacy = 0;
                    }
                    onRequestFailed();
                }
            });
            pendingRequest.start();
        }
    }

    @Override
    public void applyPrivacyState() {
        super.applyPrivacyState();
        // A non-zero privacy with a followedBy of zero marks the card loaded without waiting for a
        // request.
        if (profile.privacy != 0 && profile.followedBy == 0) {
            setLoadState(LoadState.success);
        }
    }

    @Override
    protected void destroy() {
        followers.clear();
        super.destroy();
    }
}
