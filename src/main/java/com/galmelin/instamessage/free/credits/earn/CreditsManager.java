/*
 * Keeps the free-credit feature's state and builds its row data. Remote config switches decide
 * which earn actions are offered and which credit amounts are shown. Check-in days, push days, the
 * next and today's check-in rewards, and per-app download flags live in the login
 * SharedPreferences. Day checks compare server time with stored timestamps as yyyy-MM-dd strings
 * in the device's default time zone. Promoted apps are parsed from the SidebarPromote config list
 * into sidebar groups, and getDownloadAppIds flattens those into the package names still eligible
 * for credits.
 */
package com.galmelin.instamessage.free.credits.earn;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.sidebar.SideBarGroup;
import com.galmelin.instamessage.free.activity.sidebar.SideBarItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CreditsManager {

    private static final String FREE_CREDITS_CONFIG = "FreeCredits";
    private static final String LAST_CHECKIN_DAY_KEY = "FreeCredits_LAST_CHECKIN_DAY";
    private static final String WILL_GET_CREDITS_KEY = "FreeCredits_NEXT_WILL_GET_CREDITS";
    private static final String LAST_CHECKIN_PUSH_DAY_KEY = "FreeCredits_LAST_CHECKIN_PUSH_DAY";
    private static final String TODAY_GET_CREDITS_KEY = "FreeCredits_TODAY_GET_CREDITS";
    /**
     * The two per-app keys are prefixes; the package name is appended, so each promoted app gets
     * its own flag.
     */
    private static final String HAS_CLICKED_DOWNLOAD_APP_KEY = "FreeCredits_HAS_CLICKED_DOWNLOAD_APP_";
    private static final String HAS_DOWNLOAD_CREDIT_KEY = "FreeCredits_HAS_DOWNLOAD_CREDIT_";

    /**
     * Returns a raw list of CreditItem in fixed order (offer wall, invite, daily check-in),
     * holding zero to three entries depending on two remote switches. With includeTitles false
     * every subtitle is empty, and the row cell hides an empty subtitle.
     */
    public static ArrayList getCreditItems(boolean includeTitles){

        ArrayList creditItems = new ArrayList();

        // The offer wall row is off unless FreeRewardsOpen is set, whereas the main credits switch
        // below defaults to open.
        if(RemoteConfigReader.getBoolean("FreeRewardsOpen",false)){

            // The offer wall title uses a different string depending on whether the main credits
            // switch is open.
            int titleResId = CreditsManager.isCreditsOpen() ? R.string.earn_free_credit_tons : R.string.earn_free_credit_siderbar_group;
            // Button text is the raw OfferWallCredits config string, with "50" passed as the
            // default.
            CreditItem tonsOfCredits = new CreditItem(
                    CreditType.TONS_OF_CREDITS,
                    R.drawable.credits_free_icon_offwall,
                    IMApplication.getInstance().getText(titleResId).toString(),
                    includeTitles ? IMApplication.getInstance().getText(R.string.earn_free_credit_tons_description).toString(): "",
                    RemoteConfigReader.getString(FREE_CREDITS_CONFIG,"OfferWallCredits",String.valueOf(50))
            );
            creditItems.add(tonsOfCredits);
        }

        if(CreditsManager.isCreditsOpen()){
            CreditItem inviteFriends = new CreditItem(
                    CreditType.INVITE_FRIENDS,
                    R.drawable.credits_free_icon_invite,
                    IMApplication.getInstance().getText(R.string.earn_free_credit_invite).toString(),
                    includeTitles ? IMApplication.getInstance().getText(R.string.earn_free_credit_invite_description).toString(): "",
                    RemoteConfigReader.getString(FREE_CREDITS_CONFIG,"InviteCredits",String.valueOf(20))
            );
            creditItems.add(inviteFriends);
            // The subtitle formats CheckInAddCredits (default "5") into the description, the
            // button shows the next check-in reward, and the constructor sets enabled from today's
            // check-in state.
            CreditItem dailyCheckIn = new CreditItem(
                    CreditType.DAILY_CHECK_IN,
                    R.drawable.credits_free_icon_checkin,
                    IMApplication.getInstance().getText(R.string.earn_free_credit_daily).toString(),
                    includeTitles ? String.format(IMApplication.getInstance().getText(R.string.earn_free_credit_daily_description).toString(),String.valueOf(RemoteConfigReader.getString(FREE_CREDITS_CONFIG,"CheckInAddCredits",String.valueOf(5)))): "",
                    CreditsManager.getNextCreditsText()
            );
            creditItems.add(dailyCheckIn);
        }

        return creditItems;
    }

    /**
     * A missing key reads as 0, which formats to a date in 1970 (or the last day of 1969 in zones
     * west of UTC) and never matches today. So a user who never checked in counts as not checked
     * in.
     */
    public static boolean isCheckedInToday(){
        long lastCheckIn = AccountManager.getLoginPreferences().getLong(LAST_CHECKIN_DAY_KEY, 0);
        long now = AccountManager.getServerTime();

        return isSameDay(lastCheckIn, now);
    }

    /**
     * Writes only the first check-in of each day, so later calls on the same day leave the stored
     * time unchanged. commit writes synchronously before returning.
     */
    public static void saveCheckInDay(){
        if(!isCheckedInToday()){
            SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
            editor.putLong(LAST_CHECKIN_DAY_KEY, AccountManager.getServerTime());
            editor.commit();
        }
    }

    /**
     * Stores the reward that getNextCredits returns while the streak holds; a value of 0 or less
     * makes it fall back to the first-day amount.
     */
    public static void setNextCredits(int nextCredits){
        SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
        editor.putInt(WILL_GET_CREDITS_KEY, nextCredits);
        editor.commit();
    }

    /**
     * Same day test as isCheckedInToday, but against the separate push-day key.
     */
    public static boolean isCheckInPushedToday(){
        long lastCheckIn = AccountManager.getLoginPreferences().getLong(LAST_CHECKIN_PUSH_DAY_KEY, 0);
        long now = AccountManager.getServerTime();

        return isSameDay(lastCheckIn, now);
    }

    /**
     * Main feature switch; it is open unless remote config says otherwise.
     */
    public static boolean isCreditsOpen(){
        return RemoteConfigReader.getBoolean(FREE_CREDITS_CONFIG,"isOpen",true);
    }

    /**
     * Records at most one push per day and keeps that day's first timestamp.
     */
    public static void saveCheckInPushDay(){
        if(!isCheckInPushedToday()) {
            SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
            editor.putLong(LAST_CHECKIN_PUSH_DAY_KEY, AccountManager.getServerTime());
            editor.commit();
        }
    }

    /**
     * Plain store for today's reward; getTodayCredits reads 0 until something is set.
     */
    public static void setTodayCredits(int credits){
        SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
        editor.putInt(TODAY_GET_CREDITS_KEY, credits);
        editor.commit();
    }

    public static int getTodayCredits(){
        return AccountManager.getLoginPreferences().getInt(TODAY_GET_CREDITS_KEY, 0);
    }

    /**
     * Compares calendar dates in the device's default time zone by formatting both millisecond
     * values. For example, 23:00 and 01:00 the next day differ, while 00:10 and 23:50 on one day
     * match.
     */
    private static boolean isSameDay(long time1, long time2){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(time1).equalsIgnoreCase(sdf.format(time2));
    }

    public static String getNextCreditsText(){
        return String.valueOf(getNextCredits());
    }

    /**
     * Returns the check-in reward as a decimal string. The gap is measured in elapsed milliseconds
     * since the stored check-in, not in calendar days. A check-in 20 hours ago uses the stored
     * next value, while one 25 hours ago gives CheckInFirstDayCredits (default 10). A non-numeric
     * config value makes Integer.parseInt throw NumberFormatException.
     */
    public static String getNextCredits(){

        long lastCheckIn = AccountManager.getLoginPreferences().getLong(LAST_CHECKIN_DAY_KEY, 0);
        long now = AccountManager.getServerTime();
        int nextCreditsInt = 0;
        // a missed day resets the check-in reward to the first-day amount
        if(lastCheckIn != 0 && now - lastCheckIn >= DateUtils.DAY_IN_MILLIS){
            nextCreditsInt = Integer.parseInt(RemoteConfigReader.getString(FREE_CREDITS_CONFIG, "CheckInFirstDayCredits", String.valueOf(10)));
        }else{
            nextCreditsInt = AccountManager.getLoginPreferences().getInt(WILL_GET_CREDITS_KEY, 0);
            // A user who never checked in (lastCheckIn 0), or who has no stored next value, also
            // gets the first-day amount.
            if(nextCreditsInt <= 0){
                nextCreditsInt = Integer.parseInt(RemoteConfigReader.getString(FREE_CREDITS_CONFIG, "CheckInFirstDayCredits", String.valueOf(10)));
            }
        }
        return String.valueOf(nextCreditsInt);
    }


    /**
     * Reports the new badge until the stored flag is set false, and never while the credits switch
     * is closed.
     */
    public static boolean isBadgeNew() {
        if(isCreditsOpen()){
            return AccountManager.getLoginPreferences().getBoolean("FreeCreditsBadgeNew", true);
        }else{
            return false;
        }
    }

    /**
     * Marks that the user tapped a promoted app's download; setDownloadCredit clears this flag
     * again.
     */
    public static void setClickedDownloadApp(String packageName) {
        SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
        editor.putBoolean(HAS_CLICKED_DOWNLOAD_APP_KEY + packageName, true);
        editor.commit();
    }

    public static boolean hasClickedDownloadApp(String packageName) {
        return AccountManager.getLoginPreferences().getBoolean(HAS_CLICKED_DOWNLOAD_APP_KEY + packageName, false);
    }

    /**
     * Builds one SideBarGroup per SidebarPromote entry, titled by IndexName, and fills it with
     * DOWNLOAD_APP items from its PromoteApp list. A missing list yields an empty result, and a
     * group without apps is still added with no items.
     */
    public static ArrayList getDownloadAppItems(){
        ArrayList downloadAppItems = new ArrayList();

        ArrayList list = (ArrayList) RemoteConfigReader.getDataMap().get("SidebarPromote");
        if(list != null){
            for(Object o : list){
                HashMap hostPromoteMap = (HashMap) o;
                SideBarGroup sidebarGroup = new SideBarGroup();
                sidebarGroup.title = RemoteConfigReader.getString(hostPromoteMap, "IndexName", "");
                ArrayList promoteApps = (ArrayList) hostPromoteMap.get("PromoteApp");

                if(promoteApps != null){
                    for(Object app : promoteApps){
                        HashMap appMap = (HashMap) app;
                        // Any exception while filling an item drops just that item; the rest of
                        // its group is kept.
                        try {
                            SideBarItem sideBarItem = new SideBarItem();
                            sideBarItem.type = CreditType.DOWNLOAD_APP;
                            sideBarItem.packageName = RemoteConfigReader.getString(appMap, "AppID", "");
                            sideBarItem.iconName = RemoteConfigReader.getString(appMap, "AppIcon", "");
                            sideBarItem.imageUrl = RemoteConfigReader.getString(appMap, "AppIconLink", "");
                            sideBarItem.description = RemoteConfigReader.getString(appMap, "AppLink", "");
                            sideBarItem.title = RemoteConfigReader.getString(appMap, "AppName", "");
                            sideBarItem.subTitle = RemoteConfigReader.getString(appMap, "SubTitle", "");
                            sideBarItem.buttonText = RemoteConfigReader.getString(appMap, "ButtonText", "");
                            sideBarItem.badgeText = RemoteConfigReader.getString(appMap, "MarkText", "");
                            sideBarItem.rewardCredits = RemoteConfigReader.getInt(appMap, "DownloadCredits", 10);
                            // Any exception from this cast is ignored on its own, so the item is
                            // still added.
                            try {
                                sideBarItem.badgeType = (Integer) appMap.get("MarkBackgroundColor");
                            }catch (Exception ignore){
                            }
                            // Flags the entry that promotes this very app, by comparing its AppID
                            // with this application's package name.
                            sideBarItem.isOwnApp = IMApplication.getInstance().getPackageName().equals(sideBarItem.packageName);

                            sidebarGroup.items.add(sideBarItem);
                        }catch (Exception ignored){

                        }
                    }
                }

                downloadAppItems.add(sidebarGroup);
            }

        }

        return downloadAppItems;
    }

    /**
     * Re-reads the config through getDownloadAppItems on every call. It returns, in group then
     * item order, the package names of items whose isCreditsAvailable reports true.
     */
    public static ArrayList getDownloadAppIds(){
        ArrayList ids = new ArrayList();
        ArrayList downloadAppItems = getDownloadAppItems();
        for(Object o : downloadAppItems){
            SideBarGroup group = (SideBarGroup)o;
            for(SideBarItem item : (ArrayList<SideBarItem>) group.items){
                if(item.isCreditsAvailable()){
                    ids.add(item.packageName);
                }
            }
        }

        return ids;
    }

    public static boolean hasDownloadCredit(String packageName){
        return AccountManager.getLoginPreferences().getBoolean(HAS_DOWNLOAD_CREDIT_KEY + packageName, false);
    }

    /**
     * Records the granted credit and then clears the clicked flag, in two separate commits, so
     * hasClickedDownloadApp reads false for that package afterwards.
     */
    public static void setDownloadCredit(String packageName){
        SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
        editor.putBoolean(HAS_DOWNLOAD_CREDIT_KEY + packageName, true);
        editor.commit();

        editor = AccountManager.getLoginPreferences().edit();
        editor.putBoolean(HAS_CLICKED_DOWNLOAD_APP_KEY + packageName, false);
        editor.commit();
    }
}
