/*
 * Feeds the credits purchase list in CreditsPage and reads the page's priceItems and
 * showFreeRewards directly on every call. When showFreeRewards is set, row 0 is a free-rewards
 * entry and each later row maps to the priceItems entry one index lower; otherwise rows map to
 * priceItems one to one. getView binds each row through a CreditsViewHolder kept in the row's tag.
 * Its click handlers write back into the page: a product tap stores purchaseStatus and, when that
 * status is non-negative, turns on the purchasing state that CreditsPage uses to block dismissal.
 */
package com.galmelin.instamessage.free.credits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.credits.earn.EarnCreditsPage;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.rewards.RewardsInfo;
import com.tormerio.rewards.RewardsListener;
import com.tormerio.rewards.RewardsManager;
import com.tormerio.rewards.RewardsResult;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;

class CreditsAdapter extends BaseAdapter {
    /**
     * Shared with the click handlers, which read the page's list and views and write its
     * purchaseStatus and purchasing fields.
     */
    final CreditsPage page;
    private LayoutInflater inflater;

    public CreditsAdapter(CreditsPage creditsPage, Context c) {
        this.page = creditsPage;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        int count;
        count = page.priceItems.size();
        // One extra row for the free-rewards entry. For example, five products with
        // showFreeRewards set give six rows.
        return page.showFreeRewards ? (count + 1) : count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row index itself rather than a product, so callers cannot get a
        // CreditsProduct from the adapter.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View conv, ViewGroup parent) {
        CreditsViewHolder holder;
        // A fresh row is inflated and its views are looked up once. A recycled row reuses the
        // holder stored in its tag, so every visible field below must be reset on each bind.
        if (conv == null) {
            conv = inflater.inflate(R.layout.credits_add_item, null);
            holder = new CreditsViewHolder(this);
            holder.hotMark = (ImageView) conv.findViewById(R.id.iv_hot_mark);
            holder.icon = (ImageView) conv.findViewById(R.id.iv_credits_add_icon);
            holder.numberText = (TextView) conv.findViewById(R.id.tv_credits_add_number);
            holder.scaleText = (TextView) conv.findViewById(R.id.tv_credits_add_scale);
            holder.priceText = (TextView) conv.findViewById(R.id.tv_credits_add_price);
            holder.newBadge = conv.findViewById(R.id.iv_new);
            holder.freeMask = conv.findViewById(R.id.free_mask);

            conv.setTag(holder);
        } else {
            holder = (CreditsViewHolder) conv.getTag();
        }
        // Stored before setNewBadgeVisible is called, because the holder only shows the badge when
        // its position is 0.
        holder.position = position;
        // Reset here because a recycled row may still show the hot mark from a product it
        // displayed earlier. Only hot products turn it back on.
        holder.hotMark.setVisibility(View.GONE);
        if (page.showFreeRewards && position == 0) {
            holder.icon.setBackgroundResource(R.drawable.points_1);
            holder.numberText.setText(R.string.credits_points_free_describe);
            holder.scaleText.setText("");
            holder.priceText.setText(R.string.credits_points_free_button);
            holder.priceText.setBackgroundResource(R.drawable.points_free);

            holder.setNewBadgeVisible(CreditsManager.isBadgeNew());

            // Replaces any listener left from a previous bind. The holder captured here is the one
            // bound to this row.
            holder.freeMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is dropped when CommonUtils.isRapidCall() reports true.
                    if (CommonUtils.isRapidCall()) {
                        return;
                    }

                    if (CreditsManager.isCreditsOpen()) {
                        // Clearing the "FreeCreditsBadgeNew" preference and posting
                        // MAIN_TAB_BADGE_CHANGED for the PROFILE tab both happen only the first
                        // time, while the badge is still new. commit() writes the change
                        // synchronously.
                        if (CreditsManager.isBadgeNew()) {
                            holder.setNewBadgeVisible(false);
                            AccountManager.getLoginPreferences().edit().putBoolean("FreeCreditsBadgeNew", false).commit();
                            MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.PROFILE);
                        }

                        EarnCreditsPage earnPage = new EarnCreditsPage(page.getContext());
                        page.findPresentingPanel().pushPage(earnPage, true);
                    } else {
                        AnalyticsAgent.getInstance()
                                .logEvent("Profile_Rewards_Cell_Clicked");
                        // The session uid is set before show, so the rewards screen opens for the
                        // current account.
                        RewardsManager.getInstance().setUserId(AccountManager.getSessionUid());
                        RewardsManager.getInstance().show(page.getHost(), new RewardsListener() {
                            @Override
                            public void onResult(RewardsResult rewardsResult, RewardsInfo rewardsInfo) {

                            }
                        });
                    }
                }
            });
        } else {
            if (page.showFreeRewards) {
                // Moves from list row to priceItems index. For example, with the free row present,
                // row 3 binds priceItems[2].
                position--;
            }
            // Captured after the shift, so the click handler and the logged "product" value use
            // the priceItems index, not the row number.
            final int pos = position;
            if (((CreditsProduct) page.priceItems.get(position)).isHot) {
                holder.hotMark.setVisibility(View.VISIBLE);
                holder.hotMark.setBackgroundResource(R.drawable.credits_hot_icon);
            }
            holder.icon.setBackgroundResource(((CreditsProduct) page.priceItems.get(position)).iconRes);
            holder.numberText.setText(((CreditsProduct) page.priceItems.get(position)).credits);
            holder.scaleText.setText(((CreditsProduct) page.priceItems.get(position)).saveLabel);
            holder.priceText.setText(((CreditsProduct) page.priceItems.get(position)).priceText);
            holder.priceText.setBackgroundResource(R.drawable.selector_price_purchase);
            holder.setNewBadgeVisible(false);

            holder.freeMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonUtils.isRapidCall()) {
                        return;
                    }
                    // Starts the check for this product's SKU against the profile's mid and keeps
                    // the status on the page. A non-negative result locks the page until the
                    // purchase reports back; a negative one only shows the unavailable toast.
                    page.purchaseStatus = IapManager.getInstance().getPurchaseStatus(((CreditsProduct) page.priceItems.get(pos)).productSku, AccountManager.getProfile().attributes.mid);
                    if (page.purchaseStatus >= 0) {
                        page.getParentPanel().setEnabled(false);
                        page.loadingView.setVisibility(View.VISIBLE);
                        page.purchasing = true;
                    }
                    else {
                        Toast.makeText(page.getContext(), page.getContext().getString(R.string.iap_purchase_unavailable), Toast.LENGTH_LONG).show();
                    }

                    HashMap<String, String> flurryParams = new HashMap<>();
                    // Logged for both outcomes, with the priceItems index as a string, e.g. "0"
                    // for the first pack.
                    flurryParams.put("product", String.valueOf(pos));
                    AnalyticsAgent.getInstance()
                            .logEvent("Credits_Clicked", flurryParams);
                }
            });
        }

        return conv;
    }
}
