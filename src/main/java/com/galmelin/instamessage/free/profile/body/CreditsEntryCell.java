/*
 * Shows the account's credit balance in a titled cell and pushes the credits page onto the
 * enclosing page stack when tapped. The count is set once at creation from the account store and
 * is then replaced by each CREDITS_CHANGED payload. The "new" badge follows CreditsManager at
 * creation and whenever the profile tab's badge changes.
 */
package com.galmelin.instamessage.free.profile.body;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.credits.CreditsPage;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.eltevia.events.Callback;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PageStack;
import com.eltevia.util.CommonUtils;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CreditsEntryCell extends TitledCell {
    public CreditsEntryCell(Context context) {
        super(context, R.layout.profile_credits_entry, context.getString(R.string.credits_entry_caption));
    }

    private void showCredits(int count) {
        // Formats with the default locale's grouping, e.g. 12345 shows as "12,345" in a US English
        // locale.
        String countStr = NumberFormat.getInstance(Locale.getDefault()).format(count);
        TextView countView = (TextView) getRootView().findViewById(R.id.tv_credits_count);
        countView.setText(countStr);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isRapidCall()) {

                    CreditsPage creditsPage = new CreditsPage(getContext(), "Profile");
                    // The enclosing container panel is cast to PageStack, so this cell assumes it
                    // sits inside one.
                    PageStack pageStack = (PageStack) findContainerPanel();
                    pageStack.pushPage(creditsPage, true);
                }
            }
        });
        showCredits(AccountManager.getCredits());

        MainApplication.eventBus.register(this, "CREDITS_CHANGED", new Observer() {

            @Override
            public void update(Observable arg0, Object arg1) {
                // The event payload is taken as the new balance and must be an Integer.
                showCredits((Integer) arg1);
            }

        });

        MainApplication.eventBus.register(this, "MAIN_TAB_BADGE_CHANGED", new Observer() {

            @Override
            public void update(Observable arg0, Object arg1) {
                MainTab tab = (MainTab) arg1;
                // Badge events for other tabs are ignored; only PROFILE rereads the credits badge
                // state.
                if (tab == MainTab.PROFILE) setNewBadgeVisible(CreditsManager.isBadgeNew());
            }

        });
        setNewBadgeVisible(CreditsManager.isBadgeNew());
        // Reports this cell's badge count to the profile tab
        addStoreCallback("PROFILE_CALLABLE_BADGE_NUMBER", new Callback() {
            @Override
            public Object call(Object arg) {
                // Contributes 1 while the credits badge is new and 0 otherwise.
                return CreditsManager.isBadgeNew() ? 1 : 0;
            }
        });
    }
}
