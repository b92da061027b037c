/*
 * Binds one sidebar promotion entry to a list cell. The constructor looks up every child view
 * once. setTag takes a SideBarItem and sets the icon, texts, background, button state, a click
 * action and an optional diagonal badge bitmap. Calling setTag again rebinds the same views to
 * another item. release clears the icon's bitmap before the base release.
 */
package com.galmelin.instamessage.free.activity.sidebar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.tormerio.util.MarketUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

import java.util.HashMap;
import java.util.Map;

public class EarnFreeCreditsCell extends ViewWrapper {
    protected View rootLayout;
    protected HSIMImageView icon;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ProgressBar progressBar;
    protected TextView buttonText;
    protected View buttonIcon;
    protected ImageView markView;
    protected View textButtonLayout;
    protected View goButton;
    protected TextView downloadButton;

    public EarnFreeCreditsCell(Panel host) {
        super(host, R.layout.earn_free_credits_cell);

        rootLayout = getView().findViewById(R.id.rl_cell_root);
        icon = (HSIMImageView) getView().findViewById(R.id.item_icon);
        // Shown when loading the icon image fails.
        icon.setFailedImageResId(R.drawable.side_icon_default);
        titleView = (TextView) getView().findViewById(R.id.tv_cell_title);
        subtitleView = (TextView) getView().findViewById(R.id.tv_sub_title);
        progressBar = (ProgressBar) getView().findViewById(R.id.pb_process);
        buttonText = (TextView) getView().findViewById(R.id.tv_item_btn_text);
        buttonIcon = getView().findViewById(R.id.iv_item_btn_icon);
        markView = (ImageView) getView().findViewById(R.id.iv_mark);
        textButtonLayout = getView().findViewById(R.id.layout_text_button);
        goButton = getView().findViewById(R.id.iv_go_button);
        downloadButton = (TextView) getView().findViewById(R.id.tv_download_button);
    }

    @Override
    public void release() {
        icon.clearBitmap();
        super.release();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // The tag must be a SideBarItem; any other type throws ClassCastException.
        final SideBarItem item = (SideBarItem) tag;

        // Looks for a bundled drawable named after item.iconName. getIdentifier returns 0 when
        // none exists, and only then is the image loaded by the item.imageUrl key, with the
        // default icon resource passed along.
        int id = getContext().getResources().getIdentifier(getContext().getPackageName() + ":drawable/" + item.iconName, null, null);
        if (id > 0) {
            icon.setImageResource(id);
        } else {
            icon.loadImageByKey(item.imageUrl, false, R.drawable.side_icon_default, null);
        }

        rootLayout.setVisibility(View.VISIBLE);
        // The branch is chosen at click time from the captured item. For the own app, the drawer
        // closes. An installed app is launched through its launch intent, and nothing happens if
        // the package has none. Otherwise the store page opens and the click is recorded with
        // CreditsManager, which SideBarItem.isCreditsAvailable checks later.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map params = new HashMap();
                params.put("AppName", String.valueOf(item.packageName));

                if (item.isOwnApp) {
                    FlurryReporter.endEvent("SideBar_OwnAppBar_Clicked");
                    ((SideBar) host).closeDrawer();
                } else if (item.isInstalled()) {
                    PackageManager manager = getContext().getPackageManager();
                    Intent i = manager.getLaunchIntentForPackage(item.packageName);
                    if (i != null) {
                        FlurryReporter.logEvent("SideBar_InstalledAPP_Clicked", params);
                        getActivity().startActivity(i);
                    }
                } else {
                    FlurryReporter.logEvent("SideBar_UninstalledAPP_Clicked", params);
                    MarketUtils.getInstance().openMarket(getActivity(), item.packageName);
                    CreditsManager.setClickedDownloadApp(item.packageName);
                }
            }
        });

        titleView.setText(item.title);
        subtitleView.setText(item.subTitle);

        // Only the entry for this app gets the divider color; resource 0 clears the background of
        // others.
        if (item.isOwnApp) {
            getView().setBackgroundResource(R.color.friends_divider);
        } else {
            getView().setBackgroundResource(0);
        }

        // Installed apps show only the go arrow. Uninstalled apps show the plain download label
        // when credit for that package was already given or credits are off. Otherwise they show
        // the reward amount with its icon; for example, rewardCredits 50 shows "50".
        if (item.isInstalled()) {
            textButtonLayout.setVisibility(View.INVISIBLE);
            goButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        } else {
            textButtonLayout.setVisibility(View.VISIBLE);
            goButton.setVisibility(View.INVISIBLE);
            if (CreditsManager.hasDownloadCredit(item.packageName) || !CreditsManager.isCreditsOpen()) {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(item.buttonText);
                buttonIcon.setVisibility(View.INVISIBLE);
                buttonText.setVisibility(View.INVISIBLE);
            } else {
                downloadButton.setVisibility(View.GONE);
                buttonIcon.setVisibility(View.VISIBLE);
                buttonText.setVisibility(View.VISIBLE);
                buttonText.setText(String.valueOf(item.rewardCredits));
            }
        }

        // badgeType 1 draws the hot background, and any other positive value draws the new
        // background; 0 or less hides the mark.
        if (item.badgeType > 0) {
            markView.setVisibility(View.VISIBLE);

            Resources resources = getContext().getResources();

            // A new 28dp square ARGB bitmap is built on every bind; dpToPx sizes it in pixels.
            int size = PanelActivity.dpToPx(28.0f);
            Bitmap mark = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(mark);
            // The 3 adds Paint's anti-alias (1) and bitmap-filter (2) flags to every draw on this
            // canvas, smoothing the scaled icon.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
            Bitmap iconBitmap = BitmapFactory.decodeResource(resources, item.badgeType == 1 ? R.drawable.side_hot_icon : R.drawable.side_new_icon);
            canvas.drawBitmap(iconBitmap, null, new Rect(0, 0, size, size), paint);

            paint.setTextSize(PanelActivity.dpToPx(8.5f));
            paint.setFakeBoldText(false);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // Rotates the canvas 45 degrees counter-clockwise about the centre, so the label is
            // drawn diagonally. Its centred baseline sits 3dp above the middle.
            canvas.rotate(-45, size / 2, size / 2);
            canvas.drawText(item.badgeText, size / 2, size / 2 - PanelActivity.dpToPx(3.0f), paint);

            markView.setImageBitmap(mark);
        } else {
            markView.setVisibility(View.GONE);
        }
    }

}
