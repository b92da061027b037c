/*
 * Fills a profile card with up to eight accounts the user follows and routes taps on them.
 * loadPhotos requests 20 of them through getFollows, keeps the first eight as UserProfile objects
 * in followings and their picture URLs in photoIds, then reports success or failure to the base
 * panel; loadImages gives followings to photoGrid. The eighth cell opens the following page and
 * any other cell opens that account's profile. applyPrivacyState can mark the card loaded without
 * any request.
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
import com.galmelin.instamessage.free.follow.FollowingPage;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.eltevia.navigation.PageStack;
import com.eltevia.network.ResponseListener;
import com.eltevia.view.ViewWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingsSection extends InstagramCardPanel {

    /**
     * Grid positions index into this list because accounts are added in the order the reply lists
     * them.
     */
    FollowUserList followings = new FollowUserList();

    public FollowingsSection(Context context, UserProfile profile, String filter) {
        super(context, profile, filter);
        emptyMessage = getContext().getString(R.string.promote_prompt_no_following);
    }

    @Override
    protected Class getItemClass(int position) {
        return InstagramPhotoCard.class;
    }

    @Override
    protected void onGridItemClick(ViewWrapper view) {
        BaseScreen page;
        // The last cell opens the full following list
        if (view.positionY == 7) {
            page = new FollowingPage(getContext(), profile.attributes.uid);
        } else {
            String profileType = "";
            // OwnFollowing or OtherFollowing is chosen by comparing the shown profile's uid with
            // the logged-in account's Instagram id.
            if (TextUtils.equals(this.profile.attributes.uid, AccountManager.getInstagramId())) {
                profileType = "OwnFollowing";
            } else {
                profileType = "OtherFollowing";
            }
            page = new ProfilePage(getContext(), followings.get(view.positionY), profileType);
        }
        ((PageStack)findContainerPanel()).pushPage(page, true);

        FlurryReporter.endEvent("Profile_Followings_ProfilePicture_Clicked");
    }

    @Override
    protected void loadImages()
    {
        super.loadImages();
        photoGrid.setItems(followings);
    }

    @Override
    public void loadPhotos(String after) {
        // Nothing is requested while an earlier request is still pending.
        if (pendingRequest == null) {
            pendingRequest = InstagramApi.getFollows(this.profile.attributes.uid, 20, new ResponseListener() {
                @Override
                public void onSuccess(Object data) {
                    JSONObject object = (JSONObject) data;
                    try {
                        JSONArray photos = object.getJSONArray("data");
                        // Stops at eight or at the end of the reply: 5 accounts add 5, 20 add only
                        // 8.
                        for (int i = 0; i < 8; i++) {
                            if (i >= photos.length())
                                break;
                            // An account that fails to parse is logged and skipped without ending
                            // the loop.
                            try {
                                JSONObject iUser = photos.getJSONObject(i);
                                UserProfile profile = new UserProfile();
                                profile.parseUserObject(iUser);
                                followings.add(profile);
                                photoIds.add(profile.attributes.profilePicture);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        onRequestSuccess();
                    } catch (Exception e) {
                        // A reply with no data array reports failure.
                        onRequestFailed();
                    }
                }

                @Override
                public void onFail(int failCode, boolean isResponseOK, String msg) {
                    // A 400 reply sets privacy to 0 on this profile before failure is reported.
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
        // When privacy is non-zero and follows is zero the card is marked loaded with no request.
        if (profile.privacy != 0 && profile.follows == 0) {
            setLoadState(LoadState.success);
        }
    }

    @Override
    protected void destroy() {
        followings.clear();
        super.destroy();
    }
}
