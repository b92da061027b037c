/*
 * Holds display and store data for one sidebar promotion on top of CreditItem. It also checks live
 * whether the package is installed and whether a download credit can be given.
 */
package com.galmelin.instamessage.free.activity.sidebar;

import com.galmelin.instamessage.free.credits.earn.CreditItem;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.media.AppUtils;

public class SideBarItem extends CreditItem {
    public String packageName;
    public String imageUrl;
    public String iconName;
    public String badgeText;
    public String description;
    public boolean isOwnApp;
    public int rewardCredits;
    public int badgeType;


    public boolean isInstalled() {
        return AppUtils.isPackageInstalled(packageName);
    }

    /**
     * True only when credits are open, the app is now installed, its store link was clicked from
     * the sidebar, and no credit was yet given for that package.
     */
    public boolean isCreditsAvailable() {
        return CreditsManager.isCreditsOpen()
                && isInstalled()
                && CreditsManager.hasClickedDownloadApp(packageName)
                && !CreditsManager.hasDownloadCredit(packageName);
    }
}
