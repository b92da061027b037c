package com.galmelin.instamessage.free.credits;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

/**
 * One slide of the premium intro: picture and title, plus the "slide to learn more" line on the
 * info layout (the first slide). The tag is a PAIntroSlide.
 */
public class PACreditsIntroCell extends ViewWrapper {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView learnMoreView;

    public PACreditsIntroCell(Panel host, int layoutId) {
        super(host, layoutId);
        imageView = (ImageView) getView().findViewById(R.id.iv_pa_intro_image);
        titleView = (TextView) getView().findViewById(R.id.tv_pa_intro_title);
        learnMoreView = (TextView) getView().findViewById(R.id.tv_pa_intro_learn_more);
    }

    @Override
    public void setTag(Object data) {
        super.setTag(data);
        PAIntroSlide slide = (PAIntroSlide) data;
        imageView.setImageResource(slide.imageRes);
        titleView.setText(slide.titleRes);
        if (learnMoreView != null) {
            if (slide.learnMoreRes != 0) {
                learnMoreView.setText(slide.learnMoreRes);
                learnMoreView.setVisibility(View.VISIBLE);
            } else {
                learnMoreView.setVisibility(View.GONE);
            }
        }
    }
}
