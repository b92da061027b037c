/*
 * Runs a user search page: pressing Enter sends the typed text to the server, shows a spinner, and
 * fills a single-group list with the returned users. Each new search first cancels the request
 * still tracked in searchTask, so one request at a time is held. On success the list and its image
 * cache are cleared, registered users are added before unregistered ones, and tapping a row opens
 * that user's profile. The page also switches the window's soft-input mode to resize while shown
 * and back to no adjustment when hidden or destroyed.
 */
package com.galmelin.instamessage.free.explore;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.base.BaseListPage;
import com.eltevia.network.ResponseListener;
import com.eltevia.view.listview.GroupedAdapter;
import com.eltevia.view.listview.HSIMListView;
import com.eltevia.view.listview.OnPositionChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SearchFragment extends BaseListPage {

    private HSIMListView resultList;
    private ApiRequest searchTask;

    EditText searchInput ;
    ProgressBar progressBar ;
    public SearchFragment(Context context) {
        super(context, R.layout.search);
        setTag("SearchChat");
        setKeepOnHide(true);
        View rootView = getRootView();
        resultList = (HSIMListView) rootView.findViewById(R.id.lv_search);
        searchInput = (EditText) rootView.findViewById(R.id.edit_search);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar) ;
        // Every cell in every group is built as a SearchResultActions view.
        listView = new GroupedAdapter(this) {
            @Override
            protected Class getPanelClass(int i, int i2) {
                return SearchResultActions.class;
            }
        };
        // The adapter loads through cache, which each successful search clears before passing each
        // new picture key to addItem.
        listView.setLoader(cache);
        resultList.setAdapter(listView);


        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean exec = false ;
                // Acts only on the key-up of Enter; every other event, including Enter's key-down,
                // returns false so the field handles it normally. The text is not checked, so an
                // empty field still triggers a search.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    Editable editable = searchInput.getText();
                    search(editable.toString());
                    exec = true ;
                }
                return exec;
            }
        });

        resultList.setOnCellClickListener(new OnPositionChangeListener() {
            @Override
            public void onPositionChanged(int group, int cell) {
                // Results always go into group 0, so only the cell index is used to look up the
                // profile.
                UserProfile userProfile = (UserProfile) listView.getItem(0, cell);
                if (userProfile != null) {
                    openProfile(userProfile, "Search");
                }
            }
        });
    }

    private void search(String s) {
        // Cancels any earlier request before searchTask is replaced, so only the newest search is
        // held and can later be cancelled.
        runPendingActions();
        hideKeyboard();

        searchTask = ApiRequests.searchUsers(s, new ResponseListener() {

            @Override
            public void onSuccess(Object o) {
                JSONObject jo = (JSONObject) o;
                // A response that parses but is not a success only hides the spinner, leaving the
                // previous results on screen.
                if (ApiRequest.isSuccessResponse(jo)) {
                    hideProgress();
                    listView.clearAll();
                    cache.clear();
                    ArrayList<UserProfile> userProfiles = new ArrayList<>();
                    // Registered users are parsed first and flagged isFriend, so they precede
                    // unregistered users in the list.
                    parseUsers(userProfiles, jo, true);
                    parseUsers(userProfiles, jo, false);
                    for (UserProfile userProfile : userProfiles) {
                        addItem(userProfile.attributes.profilePicture);
                    }
                    listView.addItems(0, userProfiles);
                } else {
                    onFailed();
                }
            }

            // A missing or non-array key skips that whole group, and an entry that is not an
            // object is skipped alone; each kept entry is read by both parse methods of
            // UserProfile.
            private void parseUsers(ArrayList<UserProfile> userProfiles, JSONObject jo, boolean contact) {
                String key = contact ? "registered" : "un-registered";
                JSONArray array = null;
                try {
                    array = jo.getJSONArray(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject user = null;
                    try {
                        user = array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (user == null) {
                        continue;
                    }
                    UserProfile userProfile = new UserProfile();
                    userProfile.isFriend = contact;
                    userProfile.parseUserObject(user);
                    userProfile.parseFromJson(user);
                    userProfiles.add(userProfile);
                }

            }

            @Override
            public void onFail(int response, boolean onMainThread, String message) {
                onFailed();
            }

            private void onFailed() {
                hideProgress();
            }

            private void hideProgress() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        searchTask.start();
        // The spinner is shown after the request starts and is hidden again on success, failure or
        // an unsuccessful response.
        progressBar.setVisibility(View.VISIBLE);
    }



    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    public void runPendingActions() {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
    }

    @Override
    public String getTag() {
        return "search";
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findHolder().setTitle(getContext().getString(R.string.search_caption));
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // ADJUST_RESIZE lets the window shrink above the soft keyboard while the page is shown;
        // onHiding and destroy return it to ADJUST_NOTHING.
        getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onHiding() {
        super.onHiding();
        hideKeyboard();
        getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    protected void destroy() {
        // Cancels the pending request and hides the keyboard before the base class tears the page
        // down.
        runPendingActions();
        hideKeyboard();
        getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.destroy();
    }
}
