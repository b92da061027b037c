/*
 * Explore fetcher for popular users whose fetch size and scoring constants come from remote
 * configuration, with the defaults in ExploreFetcher kept for anything not loaded.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;

import java.util.Map;

public class PopularCache extends ExploreFetcher {

    public PopularCache() {
        // Fetch size is the remote "PopularFetchCount" value, or 80 if it is not set.
        super(RemoteConfigReader.getInt("PopularFetchCount", 80));
    }


    @Override
    protected void loadParams() {
        try {
            // Reads the "DiscoverCalcParams" map and assigns each key in order. A missing key, a
            // missing map or a unit stored as something other than Integer throws; the catch then
            // stops the remaining assignments, so fields already set keep the remote values and
            // the later ones keep their defaults.
            Map calcParams = RemoteConfigReader.getMap("DiscoverCalcParams");
            followedByUnit = (Integer) calcParams.get("FollowedByUnit");
            // Weights go through toString so that both integer and decimal config values parse as
            // double.
            followedByWeight = Double.valueOf(calcParams.get("FollowedByWeight").toString());
            lastActiveTimeUnit = (Integer) calcParams.get("LastActiveTimeUnit");
            lastActiveTimeWeight = Double.valueOf(calcParams.get("LastActiveTimeWeight").toString());
            lastMsgSendTimeUnit = (Integer) calcParams.get("LastMsgSendTimeUnit");
            lastMsgSendTimeWeight = Double.valueOf(calcParams.get("LastMsgSendTimeWeight").toString());
            maxFollowedByWeight = Double.valueOf(calcParams.get("MaxFollowedByWeight").toString());
            maxLastActiveTimeWeight = Double.valueOf(calcParams.get("MaxLastActiveTimeWeight").toString());
            maxLastMsgSendTimeWeight = Double.valueOf(calcParams.get("MaxLastMsgSendTimeWeight").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void calculateScore(UserProfile profile) {
        super.calculateScore(profile);
    }
}
