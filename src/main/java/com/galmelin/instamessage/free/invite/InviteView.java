package com.galmelin.instamessage.free.invite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Invite screen: a pager of share-image templates above a horizontal list of people to tag. The
 * send step writes the current template image to files/share.jpg and hands it with a caption
 * tagging the selected people to ShareToIgmActivity; when that reports a share (result 1), the
 * tagged people are recorded as invited on the server (relation/invite/update) and for the resend
 * interval, and INVITE_DONE is posted.
 */
public class InviteView extends Panel {

    /**
     * Request code of the share activity; its result comes back as HSIM_ACTIVITY_RESULT.
     */
    static final int SHARE_REQUEST_CODE = 1;

    public UserProfile user;
    public String templateName;
    public InviteListController controlView;
    public InviteTemplatePager pagerView;
    /**
     * InvitationState rows shown in the list, in display order.
     */
    public final ArrayList<InvitationState> items = new ArrayList<>();
    /**
     * Number of rows in items whose sent flag is set.
     */
    public int invitedCount;
    /**
     * The caption before any tags, from remote config CaptionText.
     */
    public StringBuilder captionBuilder;
    /**
     * Instagram's caption limit; remote config CaptionLengthLimit replaces it.
     */
    public int maxCaptionLength = 2200;
    public final boolean allowCredits;
    final boolean addFriendsMode;
    private final View swipeTip;
    private final ArrayList<InvitationState> pendingInvites = new ArrayList<>();

    public InviteView(Context context, boolean addFriendsMode, boolean allowCredits) {
        super(context, R.layout.invite_view);
        this.addFriendsMode = addFriendsMode;
        this.allowCredits = allowCredits;
        this.captionBuilder = new StringBuilder(RemoteConfigReader.getString("CaptionText", ""));
        LinearLayout root = (LinearLayout) getRootView();
        swipeTip = root.findViewById(R.id.iv_invite_swipe_tip);
        controlView = new InviteListController(root);
        pagerView = new InviteTemplatePager((ViewPager) root.findViewById(R.id.ViewPager));
        setConsumesTouch(true);
    }

    /**
     * Picks the starting template: the id named by remote config rcKey when it is one of ids,
     * otherwise the first id.
     */
    public void chooseTemplate(String[] ids, String rcKey) {
        String configured = RemoteConfigReader.getString(rcKey, "");
        templateName = ids[0];
        for (String id : ids) {
            if (id.equals(configured)) {
                templateName = id;
                break;
            }
        }
    }

    /**
     * Makes the pager's selection the template in use. A change away from the starting template
     * means the user has swiped, so the swipe tip is hidden and not shown again.
     */
    public void resetTemplateUsed() {
        String selected = pagerView.selectedTemplate;
        if (selected != null && !selected.equals(templateName)) {
            templateName = selected;
            SharedPreferences prefs = getContext().getSharedPreferences("", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(addFriendsMode ? "firstLaunchAddInvitation" : "fristLaunchInvitation", false).commit();
            setSwipeTipVisible(false);
        }
    }

    public void setSwipeTipVisible(boolean visible) {
        if (swipeTip != null) {
            swipeTip.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void addItems(ArrayList<InvitationState> list) {
        items.addAll(list);
    }

    /**
     * The send step. Does nothing without a selected person or without a rendered image.
     */
    public void runPendingActions() {
        pendingInvites.clear();
        for (InvitationState state : items) {
            if (state.sent) {
                pendingInvites.add(state);
            }
        }
        if (pendingInvites.isEmpty()) {
            return;
        }
        Bitmap bitmap = pagerView.getCurrentShareBitmap();
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream fos = getHost().openFileOutput("share.jpg", Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
            Logger.error("share image not written: " + e.getMessage());
            Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Caption is the configured text followed by " @name" for each selected person.
        StringBuilder caption = new StringBuilder(captionBuilder);
        for (InvitationState state : pendingInvites) {
            caption.append(" ").append("@").append(state.profile.attributes.username);
        }
        MainApplication.eventBus.register(this, "HSIM_ACTIVITY_RESULT", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ArrayList params = (ArrayList) data;
                if (((Integer) params.get(0)).intValue() != SHARE_REQUEST_CODE) {
                    return;
                }
                MainApplication.eventBus.unregister(InviteView.this, "HSIM_ACTIVITY_RESULT");
                if (((Integer) params.get(1)).intValue() == 1) {
                    onShared();
                }
            }
        });
        Intent shareIntent = new Intent(getHost(), ShareToIgmActivity.class);
        shareIntent.putExtra("pasteTitle", R.drawable.paste_title_invite);
        shareIntent.putExtra("captionText", caption.toString());
        getHost().startActivityForResult(shareIntent, SHARE_REQUEST_CODE);

        Map<String, String> params = new HashMap<>();
        params.put("templateName", templateName);
        params.put("count", String.valueOf(pendingInvites.size()));
        FlurryReporter.logEvent(this instanceof AddFriendsInviteView ? "AddInvitationView_Send_Clicked" : "InviteView_Send_Clicked", params);
    }

    /**
     * The share went through: the tagged people count as invited.
     */
    void onShared() {
        ArrayList<String> uids = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (InvitationState state : pendingInvites) {
            String uid = state.profile.attributes.uid;
            if (!TextUtils.isEmpty(uid)) {
                uids.add(uid);
                InvitationTimer.recordSentTime(uid, now);
            }
        }
        if (!uids.isEmpty()) {
            ApiRequests.inviteWithAction(uids, null, null).start();
        }
        pendingInvites.clear();
        MainApplication.eventBus.post("INVITE_DONE");
        dismiss();
    }

    @Override
    protected void destroy() {
        MainApplication.eventBus.unregisterOwner(this);
        MainApplication.eventBus.unregisterOwner(controlView);
        if (controlView.dataSource != null) {
            controlView.dataSource.cancelRequests();
        }
        pagerView.releasePages();
        super.destroy();
    }
}
