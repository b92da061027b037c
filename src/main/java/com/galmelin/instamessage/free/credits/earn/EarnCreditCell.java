/*
 * Renders one earn-credits row from a CreditItem and handles taps on it. Binding the item through
 * setTag fills the icon and texts and runs updateState for the button area. It also subscribes to
 * the check-in success event, so a check-in row refreshes when the check-in finishes. Taps route
 * by item type to the premium gate, the rewards offer wall, the invite screen, or a check-in
 * through UserSyncManager. DOWNLOAD_APP items are only stored as the tag and get no binding here.
 */
package com.galmelin.instamessage.free.credits.earn;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserSyncManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.galmelin.instamessage.free.activity.sidebar.SideBar;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.ViewWrapper;

import java.util.Observable;
import java.util.Observer;

public class EarnCreditCell extends ViewWrapper {


    protected View cellRoot;

    protected ImageView itemIcon;
    protected TextView groupName;
    protected TextView titleView;
    protected TextView subTitleView;
    protected TextView buttonText;
    protected ProgressBar progressBar;
    protected View buttonIcon;
    protected ImageView markIcon;
    protected View textButtonLayout;
    protected View goButton;

    /**
     * Inflates the earn_free_credits_cell layout and caches its child views; setTag and
     * updateState use all of them.
     */
    public EarnCreditCell(Panel holder) {
        super(holder, R.layout.earn_free_credits_cell);

        cellRoot = getView().findViewById(R.id.rl_cell_root);
        itemIcon = (ImageView) getView().findViewById(R.id.item_icon);
        groupName = (TextView) getView().findViewById(R.id.tv_group_name);
        titleView = (TextView) getView().findViewById(R.id.tv_cell_title);
        subTitleView = (TextView) getView().findViewById(R.id.tv_sub_title);
        progressBar = (ProgressBar) getView().findViewById(R.id.pb_process);
        buttonText = (TextView) getView().findViewById(R.id.tv_item_btn_text);
        buttonIcon = getView().findViewById(R.id.iv_item_btn_icon);
        markIcon = (ImageView) getView().findViewById(R.id.iv_mark);
        textButtonLayout = getView().findViewById(R.id.layout_text_button);
        goButton = getView().findViewById(R.id.iv_go_button);
    }

    /**
     * Recomputes only the button area. GO_PREMIUM swaps the text button for the go button. For
     * other types, a running check-in replaces the check-in row's text and credit icon with a
     * spinner, and a check-in already recorded today grays that row's button. Otherwise the button
     * text is set to the next check-in reward.
     */
    private void updateState(final CreditItem item){

        if(item.type == CreditType.GO_PREMIUM){
            textButtonLayout.setVisibility(View.INVISIBLE);
            goButton.setVisibility(View.VISIBLE);
        }else{
            textButtonLayout.setVisibility(View.VISIBLE);
            goButton.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the text and icon's space, so the button keeps its
            // size while the spinner shows.
            if(UserSyncManager.getInstance().isCheckInRunning() && item.type == CreditType.DAILY_CHECK_IN){
                buttonText.setVisibility(View.INVISIBLE);
                buttonIcon.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

            }else{
                buttonText.setVisibility(View.VISIBLE);
                buttonText.setText(CreditsManager.getNextCreditsText());
                buttonIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            if(CreditsManager.isCheckedInToday() && item.type == CreditType.DAILY_CHECK_IN){
                textButtonLayout.setBackgroundResource(R.drawable.side_free_button_gray);
                buttonIcon.setBackgroundResource(R.drawable.points_ad_balance_disable);
            }else{
                textButtonLayout.setBackgroundResource(R.drawable.side_free_button);
                buttonIcon.setBackgroundResource(R.drawable.points_ad_balance);
            }
        }
    }

    @Override
    public void setTag(Object tag) {
        // The tag must be a CreditItem; any other object throws ClassCastException here.
        final CreditItem item = (CreditItem) tag;

        // Download rows are stored as the tag without binding views, a click listener or the event
        // subscription.
        if(item.type == CreditType.DOWNLOAD_APP){
            super.setTag(tag);
            return;
        }

        updateState(item);

        // When LOGIN_USER_DAILY_CHECK_IN_SUCCESS fires, the observer refreshes only check-in rows,
        // moving them from the spinner to the checked-in look.
        MainApplication.eventBus.register(this, "LOGIN_USER_DAILY_CHECK_IN_SUCCESS", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if(item.type == CreditType.DAILY_CHECK_IN){
                    updateState(item);
                }
            }
        });

        cellRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isRapidCall flags are ignored entirely.
                if(!CommonUtils.isRapidCall()){
                    switch (item.type){
                        case GO_PREMIUM:{
                            // The host panel closes before the premium gate opens on the main
                            // tabs; the cast requires the row to sit inside a MainActivity.
                            host.dismissPanel(false);
                            PremiumGate.gatePremium(((MainActivity)getActivity()).getMainTabs());
                            break;
                        }
                        case TONS_OF_CREDITS:{
                            // The analytics event name depends on whether the row sits in the
                            // sidebar or on the credits page; other hosts log nothing.
                            if(host instanceof SideBar){
                                FlurryReporter.endEvent("SideBar_OfferWall_Button_Clicked");
                            }else if(host instanceof EarnCreditsPage){
                                FlurryReporter.endEvent("Credits_OfferWall_Button_Clicked");
                            }
                            // The session uid is set on the rewards manager before show is called.
                            com.tormerio.rewards.RewardsManager.getInstance().setUserId(AccountManager.getSessionUid());
                            com.tormerio.rewards.RewardsManager.getInstance().show(getActivity(), new com.tormerio.rewards.RewardsListener() {
                                @Override
                                public void onResult(com.tormerio.rewards.RewardsResult offerWall, com.tormerio.rewards.RewardsInfo result) {

                                }
                            });
                            break;
                        }
                        case INVITE_FRIENDS:{
                            if(host instanceof SideBar){
                                FlurryReporter.endEvent("SideBar_Invite_Button_Clicked");
                            }else if(host instanceof EarnCreditsPage){
                                FlurryReporter.endEvent("Credits_Invite_Button_Clicked");
                            }
                            ((MainActivity)getActivity()).getMainTabs().openInvite(AccountManager.getProfile(), false);
                            break;
                        }
                        // Download rows never get this listener, because setTag returns early for
                        // them.
                        case DOWNLOAD_APP:
                            break;
                        case DAILY_CHECK_IN:{
                            // source stays empty when the host is neither the sidebar nor the
                            // credits page.
                            String source = "";
                            if(host instanceof SideBar){
                                source = "SideBar";
                            }else if(host instanceof EarnCreditsPage){
                                source = "Credits";
                            }
                            UserSyncManager.getInstance().checkIn(source);
                            // Refreshing right after checkIn shows the spinner if isCheckInRunning
                            // now reports true; the success event triggers the next refresh.
                            updateState(item);
                            break;
                        }
                    }
                }
            }
        });

        itemIcon.setImageResource(item.iconResId);

        titleView.setText(item.title);

        // An empty subtitle, as produced by getCreditItems(false), is hidden with GONE, so the
        // title takes its space.
        if(TextUtils.isEmpty(item.subTitle)){
            subTitleView.setVisibility(View.GONE);
        }else{
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(item.subTitle);
        }

        // Runs after updateState, so on first bind the item's own button text replaces the reward
        // text that updateState set. Later refreshes of a check-in row show the current next
        // reward.
        buttonText.setText(item.buttonText);

        // The base tag is stored last, after all views reflect the item.
        super.setTag(tag);
    }
}
