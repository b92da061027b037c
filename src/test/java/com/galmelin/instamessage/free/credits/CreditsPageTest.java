/*
 * Drives the credits page from the Profile tab against a stub server that is up before the app
 * starts. It gives ann 120 credits on the server and opens the page from the credits count. It
 * then checks the balance and the product list, and taps one product twice. The first tap starts
 * the purchase activity; after that activity runs its whole lifecycle, the page unlocks and shows
 * the purchase-unavailable toast. No credits change and nothing reaches the server's purchase
 * checks. The second tap reaches the store again.
 */
package com.galmelin.instamessage.free.credits;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** K1: the credits page from the Profile tab; buying credits through the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditsPageTest extends ServerFirstTest {

    @Test
    public void balanceProductsAndAnUnpaidPurchase() throws Exception {
        MainActivity activity = SignedInScenario.signedIn("ann");
        MainTabsController tabs = activity.getMainTabs();
        State.IgUser ann = server.state.igUserByName("ann");
        // Set after sign-in but before the Profile tab is opened, so the app reads 120 when that
        // tab loads.
        server.state.mainOfInstagramUser(ann.id).credits = 120;

        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_credits_count));
        tap(activity.findViewById(R.id.tv_credits_count));
        // The credits page is pushed onto the stack that presents the profile page, so the top
        // page is read there.
        PageStack stack = tabs.getProfilePage().findPresentingPanel();
        waitFor(() -> stack.getTopPage() instanceof CreditsPage && shown(activity, R.id.credits_content));
        CreditsPage page = (CreditsPage) stack.getTopPage();
        assertEquals(120, AccountManager.getCredits());
        assertEquals("120", ((TextView) activity.findViewById(R.id.tv_credits_count)).getText().toString());

        // five products from the remote config, below the free-credits row
        ListView list = (ListView) activity.findViewById(R.id.lv_credits_add_list);
        // Six rows: the free-credits row at position 0, then five products.
        assertEquals(6, list.getAdapter().getCount());
        // Position 3 is the third product, because position 0 is the free-credits row.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("750", ((TextView) row.findViewById(R.id.tv_credits_add_number)).getText().toString());
        assertEquals("$19.99", ((TextView) row.findViewById(R.id.tv_credits_add_price)).getText().toString());

        // buy: the purchase screen opens, the store refuses a buy screen, the page unlocks and says so
        list.setSelection(3); // scrolled to, as a user would
        waitFor(() -> list.getLastVisiblePosition() >= 3);
        // A ListView has children only for visible rows, so the child index is the position minus
        // the first visible position. For example, with row 2 first visible, position 3 is child
        // 1.
        View buy = list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.free_mask);
        assertTrue(buy.isShown());
        tap(buy);
        assertTrue(page.purchasing);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        // The purchase activity is run through its whole lifecycle, so the app gets whatever
        // result it leaves behind.
        Robolectric.buildActivity(PurchaseActivity.class, started).setup().pause().stop().destroy();
        // Purchasing is cleared once that result arrives, and only then are balances and checks
        // read.
        waitFor(() -> !page.purchasing);
        assertEquals(120, AccountManager.getCredits());
        assertEquals(120, server.state.mainOfInstagramUser(ann.id).credits);
        assertTrue(server.state.appData.purchaseChecks().isEmpty());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.iap_purchase_unavailable)));
        // Cleared so that the assertion on the second attempt sees only toasts shown after this
        // point.
        ShadowToast.reset();

        // a second purchase in the same run reaches the store again
        assertTrue(buy.isShown());
        tap(buy);
        assertTrue(page.purchasing);
        // No unavailable toast right after the tap shows this attempt was not refused early by
        // state left over from the first one.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.iap_purchase_unavailable)));
    }
}
