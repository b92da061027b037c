/*
 * Handles the media list response for InstagramPhotosPanel. It appends the page to photoList,
 * copies up to eight thumbnail URLs into photoIds and records recent media in MediaCacheDatabase
 * for red points. It then finishes with onRequestSuccess or onRequestFailed.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

class PhotoListRequestCallback implements ResponseListener {
    final InstagramPhotosPanel owner;

    PhotoListRequestCallback(InstagramPhotosPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onFail(int errorCode, boolean cancelled, String errorMessage) {
        // A 400 response sets privacy to 0, so the failed state shows the private text instead of
        // the refresh button.
        if(errorCode == 400) {
            this.owner.profile.privacy = 0;
        }

        this.owner.onRequestFailed();
    }

    @Override
    public void onSuccess(Object result) {
        // appendPage returning false is handled like a failed request.
        if(!this.owner.photoList.appendPage((JSONObject)result)) {
            this.owner.onRequestFailed();
        } else {
            MediaCacheDatabase cache;
            if(!this.owner.photoList.isEmpty()) {
                for(int i = 0; i < 8 && i < this.owner.photoList.size(); ++i) {
                    this.owner.photoIds.add(this.owner.photoList.get(i).thumbnailUrl);
                }

                if(this.owner.profile.displayState != DisplayState.NOTDEAL) {
                    cache = MediaCacheDatabase.getInstance();
                    // When lastMediaTime is ahead of the first item's createdTime by more than the
                    // configured deviation, an extra entry keyed "D#" plus the server time is
                    // saved with the flag true.
                    if(this.owner.profile.lastMediaTime - this.owner.photoList.get(0).createdTime > RemoteConfigReader.getRedPointTimeDeviation()) {
                        cache.saveMedia(this.owner.profile.attributes.uid, "D#" + String.valueOf(AccountManager.getServerTime()), this.owner.profile.lastMediaTime, true);
                    }

                    for(int i = 0; i < RemoteConfigReader.getNearbyRedPointPicCount() && i < this.owner.photoList.size(); ++i) {
                        InstagramMedia media = this.owner.photoList.get(i);
                        // Dividing by 1000 puts the expire time on createdTime's scale. The loop
                        // ends at the first item below it, so no later item is saved.
                        if(media.createdTime < MediaCacheDatabase.getExpireTime() / 1000L) {
                            break;
                        }

                        cache.saveMedia(this.owner.profile.attributes.uid, media.id, media.createdTime, false);
                    }

                    this.owner.photoList.updateRedPoints();
                }
            }

            // Also reached with an empty list; photoIds then stays empty and the success state
            // shows the empty message.
            this.owner.onRequestSuccess();
        }
    }
}
