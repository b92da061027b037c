/*
 * Plain data holder for one earn-credits row: action type, icon resource, three texts, and an
 * enabled flag that defaults to true.
 */
package com.galmelin.instamessage.free.credits.earn;

public class CreditItem {
    public CreditType type;
    public int iconResId;
    public String title = "";
    public String subTitle = "";
    public String buttonText = "";
    public boolean enabled = true;

    public CreditItem(){
        super();
    }

    public CreditItem(CreditType type, int iconResId, String title, String subTitle, String buttonText) {
        this.type = type;
        this.iconResId = iconResId;
        this.title = title;
        this.subTitle = subTitle;
        this.buttonText = buttonText;

        // Only the daily check-in row computes this flag; it turns false once a check-in is
        // recorded for today.
        if(type == CreditType.DAILY_CHECK_IN){
            enabled = !CreditsManager.isCheckedInToday();
        }
    }
}
