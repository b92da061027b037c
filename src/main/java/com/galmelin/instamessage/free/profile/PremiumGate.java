/*
 * Routes the user to the premium or credits screens. A non-premium user on ProfilePage has the
 * credits intro page pushed. Every other case presents a CreditsPanel inside a ToolbarHeader on
 * top, without animation. gatePremium does the same routing and then logs an analytics event
 * naming the source view, for five known panel types. Unknown panel types are not logged. The
 * static creditsScreen field holds a single expired-credits dialog for the whole app.
 */
package com.galmelin.instamessage.free.profile;

import android.content.Context;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.ToolbarHeader;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleSettingsView;
import com.galmelin.instamessage.free.credits.CreditsPanel;
import com.galmelin.instamessage.free.credits.ExpiredAlertDialog;
import com.galmelin.instamessage.free.credits.PACreditsIntroPage;
import com.galmelin.instamessage.free.invite.AddFriendsInviteView;
import com.galmelin.instamessage.free.invite.InviteView;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.promote.PromoteMePage;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;

import java.util.HashMap;
import java.util.Map;

public class PremiumGate {
    /**
     * Shared across callers, so showCredits can tell whether a dialog is still showing before
     * making a new one.
     */
    public static ExpiredAlertDialog creditsScreen;

    public static void dismissCredits() {
        if (creditsScreen != null) {
            creditsScreen.renewClicked(false);
        }
    }

    public static void showCredits(Context context) {
        // A new dialog is created only when none exists or the last one is no longer alive.
        // ACTIVITY_RESTORE is posted just before it is shown.
        if (creditsScreen == null || !creditsScreen.isAlive()) {
            MainApplication.eventBus.post("ACTIVITY_RESTORE");
            creditsScreen = new ExpiredAlertDialog(context);
            creditsScreen.show();
        }
    }

    public static void gatePremium(Panel currentPanel) {
        gatePremiumFeature(currentPanel, true);
        String muteBelongto = "";
        // The first matching type wins, and a panel outside this list leaves the label empty so
        // nothing is logged.
        if (currentPanel instanceof ChatBubbleSettingsView) {
            muteBelongto = "bubble";
        } else if (currentPanel instanceof PACreditsIntroPage) {
            muteBelongto = "intro";
        } else if (currentPanel instanceof InviteView) {
            muteBelongto = "invite";
        } else if (currentPanel instanceof PromoteMePage) {
            muteBelongto = "promote";
        } else if (currentPanel instanceof AddFriendsInviteView) {
            muteBelongto = "add";
        }
        if (!TextUtils.isEmpty(muteBelongto)) {
            Map<String, String> peMap = new HashMap<String, String>();
            peMap.put("View_Belongto", muteBelongto);
            FlurryReporter.logEvent("PA_GoPremium_Purchase_Button_Clicked", peMap);
        }
    }

    public static void gatePremiumFeature(Panel currentPanel, boolean withAnim) {

        UserProfile loginUserInfo = AccountManager.getProfile();
        Logger.log("loginUserInfo.isPremium():" + loginUserInfo.isPremium());
        if (loginUserInfo.isPremium()) {
            openPremiumPage(currentPanel);
        } else {
            if (currentPanel instanceof ProfilePage) {
                PACreditsIntroPage page = new PACreditsIntroPage(currentPanel.getContext());
                currentPanel.findPresentingPanel().pushPage(page, withAnim);
            } else {
                openPremiumPage(currentPanel);
            }
        }
    }

    private static void openPremiumPage(Panel currentPanel) {
        CreditsPanel page = new CreditsPanel(currentPanel.getContext());
        ToolbarHeader div = new ToolbarHeader(currentPanel.getContext(), page);
        currentPanel.presentOnTopNoAnim(div);
    }

}
