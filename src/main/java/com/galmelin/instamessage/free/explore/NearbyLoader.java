/*
 * Pages nearby users from the server around a stored location and hands each page, filtered and
 * sorted nearest first, to a NearbyCallback. refresh stores the location and extra params and
 * fetches from offset 0; loadMore reuses them with a given offset, so refresh must run first. Each
 * of the two kinds keeps one live request and cancels the previous one when a new one starts.
 * userIndexMap remembers each user's absolute position in the server list across pages.
 */
package com.galmelin.instamessage.free.explore;

import android.location.Location;
import android.text.TextUtils;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.FollowDatabase;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyLoader {
   private ApiRequest loadMoreConnection;
   Location location;
   private ApiRequest refreshConnection;
   private JSONObject extraParams;

   /**
    * Maps uid to skipCount plus the index within the page, recorded before filtering, so users
    * filtered out still get entries; getUserIndex returns -1 for unknown ids.
    */
   final HashMap userIndexMap = new HashMap();

   private ApiRequest createConnection(final int skipCount, final NearbyCallback callback) {
      Logger.log("nearby", "getNearbyConnection request skipCount=" + skipCount);
      // Read on each request, so a changed remote value applies from the next page onward.
      final int fetchCount = RemoteConfigReader.getInt("LBSFetchCount", 80);
      return ApiRequests.getNearbyUsersAt(this.location, fetchCount, skipCount, this.extraParams, new ResponseListener() {

         @Override
         public void onFail(int code, boolean flag, String message) {
            Logger.log("nearby", "getNearbyConnection failed skipCount=" + skipCount);
            // The callback hears of the failure before the analytics event; a skipCount of 0 marks
            // refresh events apart from load-more events.
            callback.onFailed();
            HashMap resultMap = new HashMap();
            resultMap.put("Result", message);
            AnalyticsAgent.getInstance().logEvent(skipCount == 0?"LBSView_Refresh_Nearby":"LBSView_LoadMore_Nearby", resultMap);
         }

         @Override
         public void onSuccess(Object result) {
            JSONObject response = (JSONObject)result;
            if(!ApiRequest.isSuccessResponse(response)) {
               callback.onFailed();
            } else {
               JSONArray users = response.optJSONArray("users");
               if(users != null) {
                  Logger.log("nearby", "getNearbyConnection success skipCount=" + skipCount);
                  boolean isLastPage;
                  // A page shorter than fetchCount is the last; e.g. with 80, a page of 37 users
                  // ends paging, while exactly 80 needs one more request to find the end.
                  if(users.length() < fetchCount) {
                     isLastPage = true;
                  } else {
                     isLastPage = false;
                  }

                  String myId = AccountManager.getInstagramId();
                  ArrayList profiles = new ArrayList();

                  for(int i = 0; i < users.length(); ++i) {
                     JSONObject userJson = users.optJSONObject(i);
                     if(userJson != null) {
                        UserProfile profile = new UserProfile();
                        profile.isFriend = true;
                        profile.parseFromJson(userJson);
                        // e.g. the sixth user in the page fetched with skipCount 80 gets index 85.
                        NearbyLoader.this.userIndexMap.put(profile.attributes.uid, Integer.valueOf(skipCount + i));
                        // Keeps users with a non-empty uid that differs from the current account
                        // id from AccountManager, and whose privacy is nonzero or who are in the
                        // local Following list.
                        if(!TextUtils.isEmpty(profile.attributes.uid) && !TextUtils.equals(myId, profile.attributes.uid) && (profile.privacy != 0 || FollowDatabase.getInstance().contains("Following", profile.attributes.uid))) {
                           float[] results = new float[3];
                           Location.distanceBetween(NearbyLoader.this.location.getLatitude(), NearbyLoader.this.location.getLongitude(), profile.latitude, profile.longitude, results);
                           // results[0] is the distance in metres, so 2500 m becomes 2.5.
                           profile.distance = results[0] / 1000.0D;
                           if(MediaCacheDatabase.getInstance().hasNewMedia(profile)) {
                              profile.displayState = DisplayState.SHOW;
                           } else {
                              profile.displayState = DisplayState.NOTSHOW;
                           }

                           profiles.add(profile);
                        }
                     }
                  }

                  // Sorting covers this page only; the callback receives each page ordered on its
                  // own.
                  Collections.sort(profiles, new DistanceComparator(NearbyLoader.this));
                  callback.onLoaded(profiles, isLastPage);
                  HashMap resultMap = new HashMap();
                  resultMap.put("Result", "Success");
                  AnalyticsAgent.getInstance().logEvent(skipCount == 0?"LBSView_Refresh_Nearby":"LBSView_LoadMore_Nearby", resultMap);
               } else {
                  // A success response without a users array counts as a failure and logs no
                  // event.
                  callback.onFailed();
               }

            }
         }
      });
   }

   public int getUserIndex(String userId) {
      Integer index = (Integer)this.userIndexMap.get(userId);
      return index != null?index.intValue():-1;
   }

   public void loadMore(int skipCount, NearbyCallback callback) {
      // Cancels before replacing, so only the latest load-more request stays live.
      if(this.loadMoreConnection != null) {
         this.loadMoreConnection.cancel();
      }

      this.loadMoreConnection = this.createConnection(skipCount, callback);
      this.loadMoreConnection.start();
   }

   public void refresh(Location location, JSONObject extraParams, NearbyCallback callback) {
      this.location = location;
      this.extraParams = extraParams;
      if(this.refreshConnection != null) {
         this.refreshConnection.cancel();
      }

      this.refreshConnection = this.createConnection(0, callback);
      this.refreshConnection.start();
   }

   public boolean isLoadingMore() {
      // Only the Running state counts; a finished or canceled request gives false.
      return this.loadMoreConnection != null && this.loadMoreConnection.getState() == RequestState.Running;
   }

   public boolean isRefreshing() {
      return this.refreshConnection != null && this.refreshConnection.getState() == RequestState.Running;
   }

   public void cancelAll() {
      if(this.refreshConnection != null) {
         this.refreshConnection.cancel();
         // References are cleared so both isRefreshing and isLoadingMore return false afterwards.
         this.refreshConnection = null;
      }

      if(this.loadMoreConnection != null) {
         this.loadMoreConnection.cancel();
         this.loadMoreConnection = null;
      }

   }
}
