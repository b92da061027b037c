/*
 * Dialog that lets the user pick the explore page's gender filter. onCreate finds the three rows
 * and their check marks and wires each row to its click listener; the listeners call
 * updateSelection and then dismiss. updateSelection moves the check mark and pushes the choice
 * back to the host page.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.base.AnimatedDialog;

public class FilterMenu extends AnimatedDialog {
    private ExplorePage host;
    private RelativeLayout maleLayout;
    private RelativeLayout femaleLayout;
    private RelativeLayout bothLayout;
    private ImageView maleCheck;
    private ImageView femaleCheck;
    private ImageView bothCheck;

    /**
     * Inflates the filter menu layout within the host page's context.
     */
    FilterMenu(ExplorePage host) {
        super(host.getContext(), R.layout.explore_filter_menu, R.id.filter_menu);
        this.host = host;
    }

    /**
     * Needs onCreate to have run, since the check-mark views are assigned there. Any gender other
     * than MALE or FEMALE, including DEFAULT, shows the "both" mark.
     */
    void updateSelection(GenderPreference gender) {
        this.maleCheck.setVisibility(View.INVISIBLE);
        this.femaleCheck.setVisibility(View.INVISIBLE);
        this.bothCheck.setVisibility(View.INVISIBLE);
        switch (gender.getGender()) {
            case MALE:
                this.maleCheck.setVisibility(View.VISIBLE);
                break;
            case FEMALE:
                this.femaleCheck.setVisibility(View.VISIBLE);
                break;
            default:
                this.bothCheck.setVisibility(View.VISIBLE);
                break;
        }
        // The comparison is by reference: the listeners build a new GenderPreference each time, so
        // a tap always calls setFilter, while the call from onCreate, which passes the host's own
        // object, does not.
        if (this.host.getFilter() != gender) {
            this.host.setFilter(gender);
        }
    }

    /**
     * Returns true when the profile is complete; otherwise it shows the host's gender dialog,
     * closes this menu and returns false so the caller does not apply a filter.
     */
    final boolean playExitAnimation() {
        if (AccountManager.isProfileComplete()) {
            return true;
        }
        this.host.showGenderDialog();
        dismiss();
        return false;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        this.maleLayout = (RelativeLayout) getRootView().findViewById(R.id.rl_radio_boy);
        this.femaleLayout = (RelativeLayout) getRootView().findViewById(R.id.rl_radio_girl);
        this.bothLayout = (RelativeLayout) getRootView().findViewById(R.id.rl_radio_both);
        this.maleCheck = (ImageView) getRootView().findViewById(R.id.iv_boy_selected);
        this.femaleCheck = (ImageView) getRootView().findViewById(R.id.iv_girl_selected);
        this.bothCheck = (ImageView) getRootView().findViewById(R.id.iv_both_selected);
        this.maleLayout.setOnClickListener(new MaleFilterClickListener(this));
        this.femaleLayout.setOnClickListener(new FemaleFilterClickListener(this));
        this.bothLayout.setOnClickListener(new BothFilterClickListener(this));
        // Shows the check mark for the filter already active on the host page.
        updateSelection(this.host.getFilter());
    }
}
