/*
 * Base class for loading a filtered user list from the server and scoring each user. fetch starts
 * one request at a time and hands a FetchCallback that parses the reply, calls calculateScore on
 * each kept profile and sorts by the result. Subclasses set the fetch size and may replace the
 * scoring constants in loadParams.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.eltevia.network.RequestState;

import org.json.JSONObject;

public abstract class ExploreFetcher {


    /**
     * Request in flight, or null; FetchCallback sets it back to null when the request ends.
     */
    protected ApiRequest fetchTask;

    /**
     * Number of users asked for in each request.
     */
    protected int fetchCount = 100;
    protected int followedByUnit = 1000;
    protected double followedByWeight = 0.5;
    /**
     * 60 * 24 * 60 = 86400, the number of seconds in a day; recency scores are measured against
     * this unit.
     */
    protected int lastActiveTimeUnit = 60 * 24 * 60;
    protected double lastActiveTimeWeight = 0.2;
    protected int lastMsgSendTimeUnit = 60 * 24 * 60;
    protected double lastMsgSendTimeWeight = 0.3;
    /**
     * Upper caps on each partial score, so a single factor cannot dominate the sum.
     */
    protected double maxFollowedByWeight = 7.2;
    protected double maxLastActiveTimeWeight = 2.4;
    protected double maxLastMsgSendTimeWeight = 1.2;

    /**
     * loadParams runs inside this constructor, after the field defaults above are set, so a
     * subclass can overwrite them; subclass field initializers have not run yet at that point.
     */
    public ExploreFetcher(int fetchCount) {
        this.fetchCount = fetchCount;
        loadParams();
    }

    protected abstract void loadParams();

    /**
     * Stores the sum of three capped partial scores in rawDistance, which ScoreDescComparator
     * sorts on, highest first.
     */
    protected void calculateScore(UserProfile profile) {
        double lastActiveTimeScore = 0;
        double lastMsgSendTimeScore = 0;
        // Elapsed time in seconds, assuming the timestamps are in milliseconds; a more recent
        // activity gives a smaller value and so a larger score below.
        double lastActive = (System.currentTimeMillis() - profile.lastActiveTime) / 1000;
        double lastMsgSendTime = (System.currentTimeMillis() - profile.lastMsgSendTime) / 1000;
        // With the defaults, 3000 followers gives (3000 / 1000) * 0.5 = 1.5; the cap of 7.2
        // applies from 14400 followers upward, and negative counts are treated as zero.
        double followedByScore = (Math.max(profile.followedBy, 0) / followedByUnit) * followedByWeight;
        followedByScore = (followedByScore > maxFollowedByWeight ? maxFollowedByWeight : followedByScore);
        // A zero elapsed time would divide by zero, so that factor is left at 0.
        if(lastActive != 0){
            // With the defaults, last activity 43200 s ago gives (86400 / 43200) * 0.2 = 0.4; the
            // cap of 2.4 applies at 7200 s or less.
            lastActiveTimeScore = (lastActiveTimeUnit / lastActive) * lastActiveTimeWeight;
            lastActiveTimeScore = (lastActiveTimeScore > maxLastActiveTimeWeight ? maxLastActiveTimeWeight : lastActiveTimeScore);
        }
        if(lastMsgSendTime != 0){
            // With the defaults, the cap of 1.2 applies when the last message was sent 21600 s ago
            // or less; 86400 s ago gives 0.3.
            lastMsgSendTimeScore = (lastMsgSendTimeUnit / lastMsgSendTime) * lastMsgSendTimeWeight;
            lastMsgSendTimeScore = (lastMsgSendTimeScore > maxLastMsgSendTimeWeight ? maxLastMsgSendTimeWeight : lastMsgSendTimeScore);
        }

        profile.rawDistance = followedByScore + lastActiveTimeScore + lastMsgSendTimeScore;
    }

    /**
     * Cancels a still-running request first, so only the newest filter's result reaches its
     * listener.
     */
    public void fetch(JSONObject filter, ExploreFetchListener listener) {
        if (fetchTask != null && fetchTask.getState() == RequestState.Running) {
            fetchTask.cancel();
        }
        fetchTask = ApiRequests.getFilteredList(fetchCount, filter, new FetchCallback(this, listener));
        fetchTask.start();
    }

    /**
     * Stops any pending request and clears it, so a later fetch starts fresh.
     */
    public void cancel() {
        if (fetchTask != null) {
            fetchTask.cancel();
            fetchTask = null;
        }
    }


}
