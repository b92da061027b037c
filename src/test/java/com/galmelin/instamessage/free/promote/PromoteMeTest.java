/*
 * Signs ann in against the stub server with one follower outside the app, one app user for the
 * server to recommend and one photo of her own. It then checks the first start's template download
 * and the promote-me flow. The flow runs from the profile's new-template count through the promote
 * page and the share activity, whose result goes back to the page and ends in a server invite
 * record. Each stage waits for the previous one to settle, because the caption is only complete
 * once the page's tagger has loaded both mention sources.
 */
package com.galmelin.instamessage.free.promote;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.invite.ShareToIgmActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.AppData;
import stubs.server.State;
import com.galmelin.instamessage.free.credits.ServerFirstTest;

/** I4 (template sync at the first start) and I3 (promote me: template, own photos, caption mentions, share, invite). */
@RunWith(RobolectricTestRunner.class)
public class PromoteMeTest extends ServerFirstTest {

    @Test
    public void templatesSyncThenPromoteMe() throws Exception {
        State.IgUser ann = server.state.igUserByName("ann");
        State.IgUser carl = server.state.addInstagramUser("carl", "carl-pass", "Carl Example");
        // carl has no app record, so he can only reach the caption as one of ann's followers.
        server.state.follow(carl.id, ann.id); // a follower not on the app: mentioned
        State.IgUser eve = SignedInScenario.appUser(server, "eve", Double.NaN, Double.NaN, null); // recommended by the server
        // Gives ann a photo of her own for the promote image.
        server.state.addMedia(ann.id, "my photo");
        MainActivity activity = SignedInScenario.signedIn("ann");
        MainTabsController tabs = activity.getMainTabs();

        // I4: the first start downloads the remote config's templates; the profile's promote button counts them
        waitFor(() -> PromoteTemplateManager.getNewTemplateCount() == 3);
        for (String name : new String[]{"defaultTemplate1", "defaultTemplate2", "vipTemplate1"}) {
            assertTrue(name, new File(PromoteTemplatePaths.templatesDir, name + "/template.xml").exists());
        }
        assertTrue(PromoteTemplateManager.isAlertNewTemplate());
        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_promote_newcount));
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_promote_newcount)).getText().toString());

        // I3: promote me from the profile
        tap(activity.findViewById(R.id.tv_promote_newcount));
        waitFor(() -> tabs.getPresentedPanel() instanceof PromoteMePage);
        PromoteMePage page = (PromoteMePage) tabs.getPresentedPanel();
        // Tapping before the recommendation list is filled and the followers request has ended
        // would build a caption without both mentions.
        waitFor(() -> page.tagger.recommendUsers.size() == 1 && page.tagger.followersRequest == null);
        waitFor(() -> shown(activity, R.id.tv_promote_me));
        tap(activity.findViewById(R.id.tv_promote_me));
        // Robolectric records the share intent instead of starting it; the test builds that
        // activity itself from the same intent.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        String caption = share.getStringExtra("captionText");
        assertTrue(caption, caption.startsWith("Chat with me on the app!") && caption.contains(" @carl") && caption.contains(" @eve"));
        assertTrue(new File(activity.getFilesDir(), "share.jpg").length() > 0);
        Activity sharePage = Robolectric.buildActivity(ShareToIgmActivity.class, share).setup().get();
        tap(sharePage.findViewById(R.id.tv_share_button));
        // Hands the share page's result code back to the promote page, as returning from the share
        // activity would.
        shadowOf(activity).receiveResult(share, shadowOf(sharePage).getResultCode(), null);

        // shared: the mentioned users are invited "bypromote" and the page closes
        waitFor(() -> server.state.appData.inviteRecords().size() == 1);
        AppData.Record r = server.state.appData.inviteRecords().get(0);
        // The invite carries the single action bypromote, and both mentioned users are among its
        // invitees.
        assertEquals("[\"bypromote\"]", r.fields.getJSONArray("actions").toString());
        String uids = r.fields.getJSONArray("invitee_uids").toString();
        assertTrue(uids, uids.contains(carl.id) && uids.contains(eve.id));
        assertFalse(tabs.getPresentedPanel() instanceof PromoteMePage);
    }
}
