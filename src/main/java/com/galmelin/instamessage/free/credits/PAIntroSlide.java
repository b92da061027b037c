/*
 * Resource ids for one PA intro slide's text, image and page-control icons.
 */
package com.galmelin.instamessage.free.credits;

public class PAIntroSlide {
    public int titleRes;
    public int imageRes;
    public int learnMoreRes;
    public int iconRes;
    public int selectedIconRes;
}
