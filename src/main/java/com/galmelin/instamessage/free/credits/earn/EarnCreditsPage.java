/*
 * Lists the earn-credit actions with their descriptions and shows the user's credit balance in the
 * panel header. onCreate fills the header and subscribes to CREDITS_CHANGED to keep the balance
 * current. It then loads getCreditItems(true) into a GroupedAdapter whose every row is an
 * EarnCreditCell, and destroy recycles that adapter.
 */
package com.galmelin.instamessage.free.credits.earn;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelHeader;
import com.eltevia.view.listview.GroupedAdapter;
import com.eltevia.view.listview.HSIMListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class EarnCreditsPage extends Panel {

    private HSIMListView listView;
    private ArrayList items = new ArrayList();
    GroupedAdapter adapter;

    public EarnCreditsPage(Context context) {
        super(context,R.layout.earn_free_credits);
        setKeepOnHide(true);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Header setup is skipped when findHolder returns null, but the list is still built.
        PanelHeader header = findHolder();
        if (header!=null){
            header.setTitle(getContext().getText(R.string.earn_free_credit_panel_title).toString());

            LinearLayout headerRightView = new LinearLayout(getContext());
            final TextView creditText = new TextView(getContext());
            // Reformats the balance on each CREDITS_CHANGED event, so the event data must be a
            // Number for NumberFormat; for example, 12345 shows as 12,345 in an English locale.
            MainApplication.eventBus.register(EarnCreditsPage.this, "CREDITS_CHANGED", new Observer() {
                @Override
                public void update(Observable observable, final Object data) {
                    creditText.setText(NumberFormat.getInstance(Locale.getDefault()).format(data));
                }
            });
            creditText.setTextColor(Color.WHITE);
            // Shows the initial balance from AccountManager before any event arrives.
            creditText.setText(NumberFormat.getInstance(Locale.getDefault()).format(AccountManager.getCredits()));
            creditText.setTextSize(14);
            LinearLayout.LayoutParams textSl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textSl.gravity = Gravity.CENTER_VERTICAL;
            // The text and the icon share this params object, so both are vertically centred with
            // a 10-pixel right margin.
            textSl.setMargins(0,0,10,0);
            creditText.setLayoutParams(textSl);
            headerRightView.addView(creditText);

            ImageView icon = new ImageView(getContext());
            icon.setBackgroundResource(R.drawable.points_ad_balance);
            icon.setLayoutParams(textSl);
            headerRightView.addView(icon);

            header.addRightView(headerRightView);
        }

        listView = (HSIMListView)this.getRootView().findViewById(R.id.lv_free_credits_list);
        items = new ArrayList();
        // Requests descriptions, so every row shows its subtitle.
        items.addAll(CreditsManager.getCreditItems(true));

        adapter = new GroupedAdapter(this){
            @Override
            protected Class getPanelClass(int group, int position) {
                return EarnCreditCell.class;
            }

        };
        // All rows go into group 0, in the order getCreditItems returns them.
        adapter.addItems(0, items);
        listView.setAdapter(adapter);


    }

    @Override
    protected void destroy() {
        // adapter is null if onCreate never ran, hence the check before recycling.
        if(adapter!=null) {
            adapter.recycle();
        }
        super.destroy();
    }


}
