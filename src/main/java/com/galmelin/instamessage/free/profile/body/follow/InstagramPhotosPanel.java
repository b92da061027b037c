/*
 * Photo card for a profile. loadPhotos fetches up to 20 recent media for the profile uid, and
 * PhotoListRequestCallback fills photoList and the thumbnail ids. loadImages then queues the
 * downloads and hands photoList to the grid. A click on cell 7 opens the full list page, and a
 * click on any other cell opens a popup at that position. Per-media red point status
 * (DisplayState.SHOW) is cleared on clicks and summed up on hiding into the profile's
 * displayState, and the list is offered to other panels through the "PROFILE_CALLABLE_PHOTOLIST"
 * store callback.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.content.Context;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.SimpleCallback;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.photoview.MediaLoader;
import com.galmelin.instamessage.free.photoview.PhotoPopup;
import com.galmelin.instamessage.free.photoview.ProfilePhotosPage;
import com.eltevia.navigation.PageStack;
import com.eltevia.util.CacheManager;
import com.eltevia.view.ViewWrapper;

import java.io.File;
import java.util.ArrayList;

public class InstagramPhotosPanel extends InstagramCardPanel {
    private PhotoPopup photoDetailPanel;
    MediaList photoList = new MediaList();

    public InstagramPhotosPanel(Context context, UserProfile profile, String userId) {
        super(context, profile, userId);
        this.emptyMessage = this.getContext().getString(R.string.promote_prompt_no_photos);
    }

    @Override
    protected Class getItemClass(int index) {
        return InstagramVideoCard.class;
    }

    @Override
    protected void onGridItemClick(final ViewWrapper container) {
        // Ignore clicks on thumbnails that are not cached yet
        if (container.positionY < 7) {
            // A cell's tag is its InstagramMedia; cells 0 to 6 react only once the thumbnail file
            // exists in the cache, while cell 7 skips this check.
            String path = CacheManager.getCachedFilePath(((InstagramMedia)container.getTag()).thumbnailUrl);
            if (path == null || !(new File(path)).exists()) {
                return;
            }
        }

        // Keep only the first 8 items and continue paging after the last one kept
        int removedSize = photoList.size() - 8;

        // With 20 items removedSize is 12, and removing index 8 twelve times leaves items 0 to 7.
        // With 5 items it is -3, so nothing is removed and nextUrl stays as it was.
        for(int i = 0; i < removedSize; ++i) {
            photoList.remove(8);
        }

        if(removedSize > 0) {
            // max_id is the id of the last item kept after trimming, so paging resumes right after
            // the kept items.
            photoList.nextUrl = "https://api.instagram.com/v1/users/" + profile.attributes.uid + "/media/recent/?access_token=" + AccountManager.getUserId() + "&count=" + RemoteConfigReader.getNearbyRedPointPicCount() + "&max_id=" + photoList.get(photoList.size() - 1).id;
        }

        if(container.positionY == 7) {
            // Cell 7 opens a ProfilePhotosPage with the trimmed list instead of a single media.
            ProfilePhotosPage photosPage = new ProfilePhotosPage(this.getContext(), this.profile, photoList);
            ((PageStack)this.findContainerPanel()).pushPage(photosPage, true);

            if(profile.displayState != DisplayState.NOTDEAL) {
                DisplayState newState = DisplayState.NOTSHOW;

                // Only the first getNearbyRedPointPicCount items, capped by the list size, are
                // checked, and the event is sent if any of them is still SHOW.
                for(int i = 0; i < Math.min(RemoteConfigReader.getNearbyRedPointPicCount(), photoList.size()); ++i) {
                    if(photoList.get(i).status == DisplayState.SHOW) {
                        newState = DisplayState.SHOW;
                        break;
                    }
                }

                if(newState == DisplayState.SHOW) {
                    FlurryReporter.endEvent("PhotoSeeMore_RedPoint_isShowed");
                }
            }
            FlurryReporter.endEvent("Profile_InstagramCard_Photos_SeeMore_Clicked");
        } else {
            // A red point is cleared only when the profile is not NOTDEAL and the clicked item is
            // SHOW. The touch is recorded in the cache, the item becomes NOTSHOW, and a second
            // event is sent once no item in the counted range is still SHOW.
            if(this.profile.displayState != DisplayState.NOTDEAL && photoList.get(container.positionY).status == DisplayState.SHOW) {
                MediaCacheDatabase.getInstance().markTouched(photoList.get(container.positionY).id);
                photoList.get(container.positionY).status = DisplayState.NOTSHOW;
                container.setTag(container.getTag());
                FlurryReporter.endEvent("Profile_RedPoint_isDisappeared");
                DisplayState newState = DisplayState.NOTSHOW;

                for(int i = 0; i < Math.min(RemoteConfigReader.getNearbyRedPointPicCount(), photoList.size()); ++i) {
                    if(photoList.get(i).status == DisplayState.SHOW) {
                        newState = DisplayState.SHOW;
                        break;
                    }
                }

                if(newState == DisplayState.NOTSHOW) {
                    FlurryReporter.endEvent("Profile_AllRedPoint_isDisappeared");
                }
            }

            // The popup gets the whole list, the clicked index and a PhotoGridListener, through
            // which it reads item positions and scrolls the grid.
            this.photoDetailPanel = new PhotoPopup(this.getContext(), "ProfilePanel", this.profile, photoList, container.positionY, new PhotoGridListener(this));
            this.photoDetailPanel.setDataLoader((MediaLoader)null);
            ((MainActivity)this.getContext()).getMainTabs().presentNoAnim(this.photoDetailPanel);
            FlurryReporter.endEvent("Profile_InstagramCard_Photos_Photo_Clicked");
        }

        FlurryReporter.endEvent("Profile_Photos_SmallPhoto_Clicked");
    }

    @Override
    public void loadPhotos(String refer) {
        // A request already in flight makes this call do nothing. If getUserMedia returns null, no
        // request starts and the state is left as it was.
        if(this.pendingRequest == null) {
            this.photoList.clear();
            this.photoIds.clear();
            // Both lists are emptied first so the callback appends to fresh ones.
            photoList.cacheKey = this.profile.attributes.uid;
            this.pendingRequest = InstagramApi.getUserMedia(this.profile.attributes.uid, 20, new PhotoListRequestCallback(this));
            if(this.pendingRequest != null) {
                this.pendingRequest.start();
            }
        }
    }

    @Override
    protected void logRequestResult(String url, int statusCode, boolean isImage, String message) {
        super.logRequestResult(url, statusCode, isImage, message);
        (new SimpleCallback(url, "ProfilePhoto", this.photoList.size())).onFail(statusCode, isImage, message);
    }

    @Override
    public void applyPrivacyState() {
        super.applyPrivacyState();

        // A public profile with a mediaCount of 0 goes straight to success, which shows the empty
        // message while photoIds is empty.
        if(this.profile.privacy != 0 && this.profile.mediaCount == 0) {
            this.setLoadState(LoadState.success);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        this.addStoreCallback("PROFILE_CALLABLE_PHOTOLIST", new PhotoListCallable(this));
    }

    @Override
    protected void onHiding() {
        super.onHiding();
        // Unlike the click handlers, this scans the whole list and not only the red point count.
        // The profile's displayState is updated and "PERSONA_INFO_CHANGED" posted only when the
        // result differs, so a hide with no change posts nothing.
        if(!this.photoList.isEmpty() && this.profile.displayState != DisplayState.NOTDEAL) {
            DisplayState newState = DisplayState.NOTSHOW;

            for(int i = 0; i < this.photoList.size(); ++i) {
                if(this.photoList.get(i).status == DisplayState.SHOW) {
                    newState = DisplayState.SHOW;
                    break;
                }
            }

            if(this.profile.displayState == DisplayState.SHOW && newState == DisplayState.NOTSHOW) {
                FlurryReporter.endEvent("Nearby_RedPoint_isDisappeared");
            }

            if(this.profile.displayState != newState) {
                this.profile.displayState = newState;
                ArrayList params = new ArrayList();
                params.add(this.profile);
                IMApplication.eventBus.postWithData("PERSONA_INFO_CHANGED", params);
            }

        }
    }

    @Override
    protected void loadImages() {
        super.loadImages();
        // The items are set after super.loadImages has run the pending grid actions and queued the
        // downloads.
        this.photoGrid.setItems(this.photoList);
    }

    @Override
    protected void onLoadFailed() {
        FlurryReporter.endEvent("Profile_InstagramCard_Photos_DownloadFailed");
    }

    @Override
    public void onDestroy() {
        // The popup exists only after a cell click, so it may be null here.
        if(this.photoDetailPanel != null) {
            this.photoDetailPanel.onDestroy();
        }

        super.onDestroy();
    }
}
