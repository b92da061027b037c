/*
 * Completes a credits purchase started by CreditsPage. A matching result hides the loading view,
 * re-enables the parent stack and clears the purchasing flag. Success then opens the credits
 * dialog and shows the content view, while failure may show a toast depending on its code.
 */
package com.galmelin.instamessage.free.credits;

import android.view.View;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.PurchaseInfo;
import com.tormerio.iap.service.VerifyListener;
import com.eltevia.navigation.AnimatedPanel;
import com.eltevia.navigation.PageStack;

class CreditsPurchaseListener implements VerifyListener {

    final CreditsPage page;

    CreditsPurchaseListener(CreditsPage page) {
        this.page = page;
    }

    @Override
    public void onResult(BillingResult result, PurchaseInfo purchaseInfo) {
        // Only a result whose identifier equals the page's purchaseStatus is handled; a result for
        // any other request leaves the page untouched.
        if (result.getIdentifier() == this.page.purchaseStatus) {
            this.page.loadingView.setVisibility(View.GONE);
            ((PageStack) this.page.getParentPanel()).setEnabled(true);
            this.page.purchasing = false;

            if (result.isSuccess2()) {
                this.page.adView = new AnimatedPanel(this.page.getContext(), R.layout.credits_dialog_content);
                this.page.adView.getRootView().findViewById(R.id.tv_dialog_done).setOnClickListener(new CreditsPurchaseDoneListener(this));
                this.page.adView.show();
                this.page.contentView.setVisibility(View.VISIBLE);
            } else {
                int code = result.getResponseCode();
                // Codes of 400 or more show the charge-failed toast, code 1 shows nothing, and any
                // other code, e.g. 3, shows purchase-unavailable.
                if (code >= 400) {
                    Toast.makeText(this.page.getContext(), this.page.getContext().getString(R.string.iap_charge_failed), Toast.LENGTH_LONG).show();
                } else if (code != 1) {
                    Toast.makeText(this.page.getContext(), this.page.getContext().getString(R.string.iap_purchase_unavailable), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
