/*
 * Checks that a basic user who starts a monthly subscription from the Profile tab, but never pays,
 * stays basic. Tapping the premium entry first pushes the intro page, and its button leads to the
 * premium page. There, tapping the month option starts the purchase activity with the monthly sku.
 * When that activity has run its lifecycle, the profile is still not premium and the page still
 * shows the free status. The server keeps a zero expiry and has no purchase checks.
 */
package com.galmelin.instamessage.free.credits;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.eltevia.navigation.PageStack;
import com.tormerio.iap.googleplay.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;

/** K2: go premium from the Profile tab: intro pages, the premium page, an unpaid subscription. */
@RunWith(RobolectricTestRunner.class)
public class GoPremiumTest extends ServerFirstTest {

    @Test
    public void introThenAnUnpaidSubscriptionLeavesTheUserBasic() throws Exception {
        MainActivity activity = SignedInScenario.signedIn("ann");
        MainTabsController tabs = activity.getMainTabs();
        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_pa_credits_name));
        // Before any purchase the entry shows its basic-account text.
        assertEquals(activity.getString(R.string.pa_credits_entry_content_basic),
                ((TextView) activity.findViewById(R.id.tv_pa_credits_name)).getText().toString());

        // a basic user gets the intro pages first, then the premium page
        tap(activity.findViewById(R.id.tv_pa_credits_name));
        // Both the intro and the premium pages are pushed onto the stack that presents the profile
        // page.
        PageStack stack = tabs.getProfilePage().findPresentingPanel();
        waitFor(() -> stack.getTopPage() instanceof PACreditsIntroPage);
        // The button is looked up under the intro page's own root, since find returns only a shown
        // view with that id.
        tap(find(stack.getTopPage().getRootView(), R.id.tv_go_pa_account));
        waitFor(() -> shown(activity, R.id.rl_pa_month));
        assertEquals(activity.getString(R.string.pa_status_free), ((TextView) activity.findViewById(R.id.tv_pa_status)).getText().toString());

        // subscribing: the store gives no buy screen, nothing reaches verification
        tap(activity.findViewById(R.id.rl_pa_month));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        // The monthly sku goes to the purchase screen as the "sku" extra.
        assertEquals("com.galmelin.instafriends.pid.pa.month", started.getStringExtra("sku"));
        Robolectric.buildActivity(PurchaseActivity.class, started).setup().pause().stop().destroy();
        // Runs what the purchase activity's shutdown queued on the main looper before the status
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(AccountManager.getProfile().isPremium());
        assertEquals(activity.getString(R.string.pa_status_free), ((TextView) activity.findViewById(R.id.tv_pa_status)).getText().toString());
        State.IgUser ann = server.state.igUserByName("ann");
        // A zero expiry on the server means no premium period was granted.
        assertEquals(0, server.state.mainOfInstagramUser(ann.id).paExpire);
        assertTrue(server.state.appData.purchaseChecks().isEmpty());
    }
}
