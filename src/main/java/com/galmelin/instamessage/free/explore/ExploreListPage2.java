/*
 * Fills grid cells with user profiles taken one at a time from a shared candidate list.
 * loadNextProfile takes the head profile and either shows it at once or first looks it up with
 * InstagramApi.getUser. When a lookup fails, showOrLoadProfile moves the same cell on to the next
 * candidate. refreshData restarts loading at offset 0 through the subclass's fetchData.
 */
package com.galmelin.instamessage.free.explore;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

import java.util.ArrayList;

public abstract class ExploreListPage2 extends ExploreListPage
{

    ExploreListPage2(ExplorePage host, String tag)
    {
        super(host, tag);
    }

    @Override
    public void refreshData()
    {
        onShow();
        fetchData(0,null);
    }

    /**
     * Fallback after a failed lookup. With candidates left, the cell tries the next one and the
     * failed profile is dropped. With none left, the failed profile is shown anyway, given a fixed
     * placeholder picture if it has none.
     */
    private void showOrLoadProfile(int row, int column, UserProfile profile, ArrayList<UserProfile> nearbys)
    {
        if( nearbys.isEmpty() )
        {
            if( TextUtils.isEmpty(profile.attributes.profilePicture) )
            {
                profile.attributes.profilePicture = "http://images.ak.instagram.com/profiles/anonymousUser.jpg";
            }
            showProfile(row, column, profile);
        }
        else
        {
            loadNextProfile(row, column, nearbys);
        }
    }

    /**
     * Takes exactly one entry off list per call, synchronously, even when the lookup finishes
     * later, so filling several cells from one list gives each cell a different head profile; an
     * empty list does nothing.
     */
    protected void loadNextProfile(final int row,final int column, final ArrayList<UserProfile> list)
    {
        if (!list.isEmpty())
        {
            final UserProfile profile = list.remove(0);
            // Show directly when the privacy value is set and a profile photo is known,
            // otherwise fetch the user first
            if( profile.privacy != -1 && !TextUtils.isEmpty(profile.attributes.profilePicture) )
            {
                showProfile(row, column, profile);
            }
            else
            {
                requestQueue.submit(InstagramApi.getUser(profile.attributes.uid, new ResponseListener()
                {
                    @Override
                    public void onSuccess(Object response)
                    {
                        JSONObject jsonObject = (JSONObject) response;
                        try
                        {
                            // A missing "data" object or a parse error throws into the catch,
                            // which handles it the same way as a failed request.
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            profile.parseUserObject(dataObj);
                            showProfile(row, column, profile);
                        }
                        catch (Exception e)
                        {
                            showOrLoadProfile(row, column, profile, list);
                        }
                    }

                    @Override
                    public void onFail(int error, boolean isNetworkError, String response)
                    {
                        showOrLoadProfile(row, column, profile, list);
                    }
                }));
            }
        }
    }

    private void showProfile(int row, int column, UserProfile profile)
    {
        adapter.setItem(row, column, profile);
        loadItem(row, column);
    }
}
