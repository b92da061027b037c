/*
 * Drives the invite panel, with a horizontal list of invitation rows, a footer with a more button
 * and spinner, and send, cancel and premium buttons. bind attaches a session and the current user,
 * then builds the adapter over session.items. For a normal invite view, bind also reads
 * remote-config limits, creates an InviteDataSource and starts loadMore. loadMore uses the
 * loadStatus and loadPage path or the loadUids path depending on session.allowCredits. The data
 * source reports back through showPrompt, setNoMore, showMoreButton and onDataLoaded, and it
 * writes loading, pendingLoad and offset directly. toggleItem keeps session.invitedCount equal to
 * the number of selected rows, subject to the caption length and invite-count limits.
 */
package com.galmelin.instamessage.free.invite;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.galmelin.instamessage.free.view.HorizontalListView;
import com.galmelin.instamessage.free.view.OnHorizontalScrollListener;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.eltevia.events.MainApplication;
import com.eltevia.network.NetworkRequestQueue;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class InviteListController {
    // ui
    public ProgressBar progressBar;
    ImageView moreButton;
    HorizontalListView listView;
    PanelListAdapter adapter;
    private TextView disableButton;
    private TextView enableButton;
    private TextView cancelButton;
    private TextView paAccountButton;
    private RelativeLayout promptLayout;
    private RelativeLayout listLayout;
    private RelativeLayout noNeedPaLayout;
    private LinearLayout noNeedPaLayoutBtn;
    private LinearLayout needPaLayout;
    private TextView promptText;

    // state
    public boolean loading;
    /**
     * pendingLoad is true only for the first load after bind, and every data-source callback
     * resets it together with loading.
     */
    public boolean pendingLoad;
    /**
     * Once true, loadMore does nothing, and the footer stays hidden.
     */
    boolean noMore;
    private boolean showSendInvitation;
    /**
     * Cap on rows in the uid path. The data source stops paging once the session would exceed it.
     */
    public final int maxItems = 100;
    /**
     * Per-invite selection cap. remote-config InviteCountLimit replaces it in bind when present.
     */
    int inviteLimit = 50;

    // model
    protected NetworkRequestQueue workerPool = new NetworkRequestQueue(10);
    public UserProfile currentUser;
    public InviteView session;
    public InviteDataSource dataSource;
    /**
     * Index in the friend list where the next loadUids window begins. 0 means the first, centred
     * window.
     */
    public int offset;
    // view
    private LayoutInflater mInflater;
    View footView;
    View progressView;

    /**
     * Shows the premium prompt and button when the chosen template needs a premium account and the
     * logged-in profile is not premium. Otherwise it shows the normal layout.
     */
    public void refreshPaPrompt() {
        UserProfile user = AccountManager.getProfile();
        if (needsPaAccount() && !user.isPremium()) {
            needPaLayout.setVisibility(View.VISIBLE);
            paAccountButton.setVisibility(View.VISIBLE);
            noNeedPaLayout.setVisibility(View.GONE);
            noNeedPaLayoutBtn.setVisibility(View.GONE);
        } else {
            needPaLayout.setVisibility(View.GONE);
            paAccountButton.setVisibility(View.GONE);
            noNeedPaLayout.setVisibility(View.VISIBLE);
            noNeedPaLayoutBtn.setVisibility(View.VISIBLE);
        }
    }

    public InviteListController(LinearLayout topView) {
        listView = (HorizontalListView) topView.findViewById(R.id.listview);
        mInflater = LayoutInflater.from(MainApplication.getInstance());
        // add at footer the more button and progress bar
        footView = mInflater.inflate(R.layout.invite_list_foot_view, null);
        listView.addFooterView(footView);
        moreButton = (ImageView) footView.findViewById(R.id.iv_more);
        progressView = footView.findViewById(R.id.layout_progress);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        progressBar = (ProgressBar) topView.findViewById(R.id.progressbar);

        disableButton = (TextView) topView.findViewById(R.id.iv_invite_friend_disable);
        enableButton = (TextView) topView.findViewById(R.id.iv_invite_friend_enable);
        cancelButton = (TextView) topView.findViewById(R.id.tv_invite_cancel);
        paAccountButton = (TextView) topView.findViewById(R.id.tv_go_pa_account);
        paAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PremiumGate.gatePremium(session);

            }
        });
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfile user = AccountManager.getProfile();
                // Same premium check as refreshPaPrompt: a non-premium user on a premium template
                // is sent to the credits screen instead of sending.
                if (needsPaAccount() && !user.isPremium()) {
                    PremiumGate.showCredits(session.getContext());
                } else {
                    session.runPendingActions();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.dismiss();
            }
        });

        listLayout = (RelativeLayout) topView.findViewById(R.id.listview_layout);
        promptLayout = (RelativeLayout) topView.findViewById(R.id.prompt_layout);
        needPaLayout = (LinearLayout) topView.findViewById(R.id.need_pa_account_layout);
        noNeedPaLayout = (RelativeLayout) topView.findViewById(R.id.no_need_pa_account_layout);
        noNeedPaLayoutBtn = (LinearLayout) topView.findViewById(R.id.no_need_pa_btn_layout);
        promptText = (TextView) topView.findViewById(R.id.tv_invite_prompt);
        // The premium prompt is recomputed once the login profile finishes loading, since premium
        // status may change then.
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                refreshPaPrompt();
            }
        });
    }

    /**
     * Flips one row's selection. A position at or beyond session.items.size() is the footer and is
     * ignored.
     */
    final void toggleItem(int position) {
        if (position < session.items.size()) {
            InvitationState item = session.items.get(position);
            boolean sent = item.sent;
            String item_uid = item.profile.attributes.username;
            if (sent) {
                session.invitedCount--;
                if(session instanceof AddFriendsInviteView){
        			FlurryReporter.logEvent("AddInvitationView_User_unSelect", new HashMap());
        		}
        		else{
        			FlurryReporter.logEvent("InviteView_User_unSelect", new HashMap());
        		}
            } else {
                // Selecting a row adds its username plus two characters to the caption. For
                // example, caption 130 plus 2 is 132, and a 10-character name gives 142. With
                // maxCaptionLength 140, the tap is rejected with a toast and nothing changes.
                int extraLen = session.captionBuilder.length() + 2;
                if (extraLen + item_uid.length() >= session.maxCaptionLength) {
                    String tuncated = session.getContext().getResources().getString(R.string.caption_text);
                    Toast.makeText(session.getContext(), tuncated, Toast.LENGTH_SHORT).show();
                    return;
                } else if (session.invitedCount >= inviteLimit) {
                    String tuncated = session.getContext().getResources().getString(R.string.invite_limit).replace("%1", String.valueOf(inviteLimit));
                    Toast.makeText(session.getContext(), tuncated, Toast.LENGTH_SHORT).show();
                    return;
                }
                session.invitedCount++;
            }
            item.sent = !sent;
            adapter.notifyDataSetChanged();
            refreshButtons();
        }
    }

    /**
     * Templates whose id ends in _pa, such as inviteview_template_vip1_pa, require a premium
     * account.
     */
    final boolean needsPaAccount() {
        return session.pagerView.selectedTemplate.endsWith("_pa");
    }

    /**
     * With no selection, only the disabled button shows. Otherwise the enabled button shows a
     * one-friend label or a count label with %1 replaced, so 3 selected gives that string with 3.
     */
    private void refreshButtons() {
        if (session.invitedCount == 0) {
            disableButton.setVisibility(View.VISIBLE);
            enableButton.setVisibility(View.GONE);
            if (session instanceof AddFriendsInviteView && showSendInvitation) {
                disableButton.setText(R.string.send_invitation);
                
            } else if (session instanceof AddFriendsInviteView) {
                disableButton.setText(R.string.add_invite_friend);
            }
        } else {
            disableButton.setVisibility(View.GONE);
            enableButton.setVisibility(View.VISIBLE);
            if (session instanceof AddFriendsInviteView && showSendInvitation) {
                enableButton.setText(R.string.send_invitation);
            } else if (session instanceof AddFriendsInviteView) {
                if (session.invitedCount == 1) {
                    enableButton.setText(R.string.add_one_friend);
                } else {
                    String tuncated = session.getContext().getResources().getString(R.string.add_invite_more_friend);
                    enableButton.setText(tuncated.replace("%1", String.valueOf(session.invitedCount)));
                }
            } else if (session.invitedCount == 1) {
                enableButton.setText(R.string.invite_one_friend);
            } else {
                String tuncated = session.getContext().getResources().getString(R.string.invite_more_friend);
                enableButton.setText(tuncated.replace("%1", String.valueOf(session.invitedCount)));
            }
        }
    }

    /**
     * The add-friends view has no paging footer, so it has no footer spinner either.
     */
    private void showProgress() {
        if (session instanceof AddFriendsInviteView) {
            // do nothing
        } else {
            moreButton.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

    }

    public void showPrompt(int textId) {
        listLayout.setVisibility(View.GONE);
        promptLayout.setVisibility(View.VISIBLE);
        promptText.setText(textId);
    }

    /**
     * Hides the top spinner, refreshes the button labels and the list, and scrolls to
     * selectedIndex unless it is negative.
     */
    public void onDataLoaded(int selectedIndex, boolean still_loading) {
        if (still_loading) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        refreshButtons();
        adapter.notifyDataSetChanged();
        if (selectedIndex >= 0) {
            listView.scrollToPosition(selectedIndex, true);
        }
    }

    /**
     * Must run before loadMore, toggleItem or refreshPaPrompt, because they all read session,
     * currentUser and adapter, which are set here.
     */
    public void bind(final InviteView topView, UserProfile profile) {
        this.session = topView;
        this.currentUser = profile;
        adapter = new PanelListAdapter(session, session.items, InviteItemView.class);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleItem(position);
            }
        });
        listView.setOnScrollListener(new OnHorizontalScrollListener() {
            @Override
            public void onScrollStateChanged(HorizontalListView view, int scrollState) {
            }

            @Override
            public void onScroll(HorizontalListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last visible position equals session.items.size() only when the footer is on
                // screen. For example, 10 rows with first 7 and 4 visible gives 10.
                int lastItem = firstVisibleItem + visibleItemCount - 1;
                if (lastItem == session.items.size() && !(session instanceof AddFriendsInviteView)) {
                    if (loading) {
                        // During the first load the top progress bar already spins, so the footer
                        // spinner stays hidden.
                        progressView.setVisibility(pendingLoad ? View.INVISIBLE : View.VISIBLE);
                        moreButton.setVisibility(View.INVISIBLE);
                    } else {
                        progressView.setVisibility(View.INVISIBLE);
                        if (noMore) {
                            footView.setVisibility(View.GONE);
                            listView.requestLayout();
                        } else {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // The add-friends view pages nothing: no data source is created, and the footer hides
        // straight away. showSendInvitation stays false if the config entry is missing.
        if (topView instanceof AddFriendsInviteView) {
            progressBar.setVisibility(View.GONE);
            disableButton.setVisibility(View.GONE);
            enableButton.setVisibility(View.VISIBLE);
            try {
                showSendInvitation = (Boolean) RemoteConfigReader.getMap("FriendsInviteSection").get("showSendInvitation");
            } catch (Exception e) {
            }
            refreshButtons();
            setNoMore(true);
            pendingLoad = true;
            adapter.notifyDataSetChanged();
        } else {
            try {
                // A missing or non-integer config value throws while unboxing or casting. It is
                // caught, and the previous limit stays in place.
                inviteLimit = (Integer) RemoteConfigReader.getDataMap().get("InviteCountLimit");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                topView.maxCaptionLength = (Integer) RemoteConfigReader.getDataMap().get("CaptionLengthLimit");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset so that the first loadMore runs and counts as the initial load.
            noMore = false;
            pendingLoad = true;
            dataSource = new InviteDataSource(topView, this);
            loadMore();
        }
    }

    /**
     * Only true changes the footer by hiding it. False records the state and leaves the footer's
     * visibility to the scroll listener.
     */
    public void setNoMore(boolean value) {
        noMore = value;
        if (value) {
            footView.setVisibility(View.GONE);
        }
        listView.requestLayout();
    }

    public void showMoreButton() {
        progressBar.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * On the credit path, the status check runs only on the first load, and every call requests a
     * feed page. The other path requests the next window of friend uids.
     */
    public void loadMore() {
        if (noMore) {
            return;
        }
        loading = true;
        showProgress();
        if (pendingLoad) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (session.allowCredits) {
            if (pendingLoad) {
                dataSource.loadStatus();
            }
            dataSource.loadPage();
        } else {
            dataSource.loadUids();
        }
        refreshButtons();
    }

}
