/*
 * Invite view with four fixed templates, the last of which needs a premium account. The
 * constructor must bind the controller before the pager, because initTemplates refreshes the
 * controller's premium prompt.
 */
package com.galmelin.instamessage.free.invite;

import android.content.Context;

import com.galmelin.instamessage.free.account.UserProfile;

public class InviteTemplateView extends InviteView {

    private final static String[] templateIds = new String[] {"inviteview_template0", "inviteview_template1", "inviteview_template2", "inviteview_template_vip1_pa"};

    public InviteTemplateView(Context context, boolean allowCredits, UserProfile profile) {
        super(context, false, allowCredits);
        user = profile;
        chooseTemplate(templateIds, "invitation_template");
        controlView.bind(this, profile);
        pagerView.initTemplates(this, templateName, templateIds);
    }

}
