/*
 * Intro panel for the PA subscription, pushed from the credits page's like-plus ad. The
 * constructor wires the purchase button, which calls PremiumGate.gatePremium on this panel and
 * pauses the slide pager's auto-scroll. onCreate fills six slides and hands them to the pager, and
 * onShown restarts auto-scroll each time the panel appears. destroy releases the pager before the
 * base teardown. Flurry timed events are ended at each of these points.
 */
package com.galmelin.instamessage.free.credits;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.galmelin.instamessage.free.view.OnPositionSelectedListener;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PACreditsIntroPage extends Panel {
    private final ArrayList<PAIntroSlide> slides = new ArrayList<>();
    final PACreditsIntroViewPager viewPager;
    private TextView goPaButton;

    public PACreditsIntroPage(Context context) {
        super(context, R.layout.pa_credits_intro);
        viewPager = (PACreditsIntroViewPager) getRootView().findViewById(R.id.pageControlViewPager);
        goPaButton = (TextView) getRootView().findViewById(R.id.tv_go_pa_account);
        goPaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.isRapidCall()){
                    return;
                }
                PremiumGate.gatePremium(PACreditsIntroPage.this);
                FlurryReporter.endEvent("PA_Introduction_Purchase_Button_Clicked");
                // Auto-scroll is paused after gating starts and stays paused until onShown runs
                // again.
                viewPager.pauseAutoScroll();
            }
        });
        setKeepOnHide(true);
        setConsumesTouch(true);
        FlurryReporter.endEvent("PA_Introduction_Show");
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Clears the header background and swaps in a white back icon for this page.
        findHolder().setBackgroundResource(0);
        findHolder().setIconResource(R.drawable.selector_back_white);
        PAIntroSlide slide;
        slide = new PAIntroSlide();
        slide.titleRes = R.string.pa_iap_instro_0;
        slide.imageRes = R.drawable.pa_introduction_0;
        // Only the first slide sets learnMoreRes; the others keep the int default of 0.
        slide.learnMoreRes = R.string.pa_iap_instro_slide_to_learn_more;
        slide.iconRes = R.drawable.pa_introduction_icon_0;
        slide.selectedIconRes = R.drawable.pa_introduction_icon_0_selected;
        slides.add(slide);

        slide = new PAIntroSlide();
        slide.titleRes = R.string.pa_iap_instro_2;
        slide.imageRes = R.drawable.pa_introduction_2;
        slide.iconRes = R.drawable.pa_introduction_icon_2;
        slide.selectedIconRes = R.drawable.pa_introduction_icon_2_selected;
        slides.add(slide);


        slide = new PAIntroSlide();
        slide.titleRes = R.string.pa_iap_instro_3;
        slide.imageRes = R.drawable.pa_introduction_3;
        slide.iconRes = R.drawable.pa_introduction_icon_3;
        slide.selectedIconRes = R.drawable.pa_introduction_icon_3_selected;
        slides.add(slide);

        slide = new PAIntroSlide();
        slide.titleRes = R.string.pa_iap_instro_4;
        slide.imageRes = R.drawable.pa_introduction_4;
        slide.iconRes = R.drawable.pa_introduction_icon_4;
        slide.selectedIconRes = R.drawable.pa_introduction_icon_4_selected;
        slides.add(slide);

        slide = new PAIntroSlide();
        slide.titleRes = R.string.pa_iap_instro_5;
        slide.imageRes = R.drawable.pa_introduction_5;
        slide.iconRes = R.drawable.pa_introduction_icon_5;
        slide.selectedIconRes = R.drawable.pa_introduction_icon_5_selected;
        slides.add(slide);

        slide = new PAIntroSlide();
        slide.titleRes = R.string.pa_iap_instro_6;
        slide.imageRes = R.drawable.pa_introduction_6;
        slide.iconRes = R.drawable.pa_introduction_icon_6;
        slide.selectedIconRes = R.drawable.pa_introduction_icon_6_selected;
        slides.add(slide);

        // Index 0 is the starting slide, and PACreditsIntroCell is the cell class passed for the
        // slides.
        viewPager.setup(this, slides, 0, PACreditsIntroCell.class);
        viewPager.setOnPageControlClickListenner(new OnPositionSelectedListener() {
            @Override
            public void onPositionSelected(int position) {
                // Converts a page-control index into the name logged as Icon_Name. For example,
                // index 2 logs "sticker".
                String[] mapping = new String[]{
                        "next",
                        "filter",
                        "sticker",
                        "crown",
                        "top",
                        "bubble",
                        "profile"
                };
                final Map<String, String> event = new HashMap<>();
                event.put("Icon_Name", mapping[position]);
                FlurryReporter.logEvent("PA_Introduction_Icon_Clicked", event);
            }
        });

        FlurryReporter.endEvent("PA_Introduction_Swipe_Auto");
    }

    @Override
    protected void onShown() {
        super.onShown();
        // Runs on every show, which also undoes a pause left by the purchase button.
        viewPager.startAutoScroll();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void destroy() {
        FlurryReporter.endEvent("PA_Introduction_Back_Clicked");
        // The pager is released before super.destroy, while the panel's views still exist.
        viewPager.release();
        super.destroy();
    }
}
