/*
 * Sets up an explore fetcher with its page size from remote key LBSOffFetchCount (default 80) and
 * its followed-by parameters from the LBSOffCalcParams map, with every activity-time and
 * message-time weight set to zero.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;

import java.util.Map;

public class LbsOffConfig extends ExploreFetcher
{
    public LbsOffConfig()
    {
        super(RemoteConfigReader.getInt("LBSOffFetchCount", 80));
    }

    @Override
    protected void loadParams()
    {
        // A missing key or a wrong type is only printed, and the fields it touches keep their
        // prior values.
        try
        {
            Map configMap = RemoteConfigReader.getMap("LBSOffCalcParams");
            followedByUnit = (Integer) configMap.get("FollowedByUnit");
            followedByWeight = Double.valueOf(configMap.get("FollowedByWeight").toString());
            maxFollowedByWeight = Double.valueOf(configMap.get("MaxFollowedByWeight").toString());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // A zero unit, whether from config or from a failed read, becomes 1.
        if (followedByUnit == 0)
            followedByUnit = 1;

        lastActiveTimeUnit = 0;
        lastActiveTimeWeight = 0.0;
        maxLastActiveTimeWeight = 0.0;
        maxLastMsgSendTimeWeight = 0.0;
    }

    @Override
    protected void calculateScore(UserProfile profile)
    {
        super.calculateScore(profile);
    }
}
