/*
 * Renders and displays a 612 by 612 share image for invitations. renderShareImage accepts eight
 * exact template names and paints onto a new bitmap in fixed layers: the user's avatar, the
 * template background over it, optional slogan and tip images looked up by drawable name, a badge
 * for the two vip templates, and "@" plus the username. The result replaces and recycles any
 * previous shareBitmap and is shown in the inflated image view; getShareBitmap hands it out. All
 * coordinates are in the 612-pixel template space.
 */
package com.galmelin.instamessage.free.invite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CacheManager;

public class InvitationShowView extends FrameLayout {

    private ImageView imageView;
    /**
     * Composite from the last renderShareImage. A new render recycles the old one, and clearBitmap
     * recycles and nulls it.
     */
    public Bitmap shareBitmap;

    public InvitationShowView(Context context) {
        super(context);
        View view1 = LayoutInflater.from(getContext()).inflate(R.layout.invitation_show_view_item, null);
        imageView = (ImageView) view1.findViewById(R.id.iv_show_image);
        addView(view1);
    }

    /**
     * Resolves a drawable by resource name in the application package and decodes it. An empty
     * name, an unknown name or a decode failure yields null, and callers then skip that layer.
     */
    private Bitmap loadDrawableByName(String name) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(name)) {
            try {
                bitmap = BitmapFactory.decodeResource(MainApplication.getInstance().getResources(),
                        MainApplication.getInstance().getResources().getIdentifier(name, "drawable", MainApplication.getInstance().getPackageName()));
            } catch (Exception ignored) {
            }
        }
        return bitmap;
    }

    /**
     * Cuts text to maxChars and appends "...". A 20-character name with maxChars 18 becomes its
     * first 18 characters plus the dots; text at or under the limit is returned unchanged.
     */
    private String ellipsize(String text, int maxChars) {
        return text.length() > maxChars ? text.substring(0, maxChars) + "..." : text;
    }

    /**
     * Also drops the image view reference, so renderShareImage can't be used afterwards, because
     * it sets the image on that view.
     */
    public void clearBitmap() {
        imageView = null;
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    public void renderShareImage(InviteView inviteView, String shareImageName) {
        int backgroundId = 0;
        final int templateWidth = 612;
        final int templateHeight = 612;
        // A new bitmap is made on every call; the previous composite is recycled only after this
        // one is fully drawn.
        final Bitmap newBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas1 = new Canvas(newBitmap);
        // The draw filter adds anti-aliasing and bitmap filtering to every draw, smoothing the
        // avatar and overlays as they are scaled into their target rectangles.
        canvas1.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // draw head image
        UserProfile myInfo = AccountManager.getProfile();
        String avatarPath = myInfo.attributes.profilePicture;
        Bitmap b = BitmapFactory.decodeFile(CacheManager.getCachedFilePath(avatarPath));
        // Falls back to a bundled image when the cached avatar file can't be decoded or the
        // profile path ends in the anonymous placeholder name. inviteview_template1 gets the stamp
        // drawable; every other template gets the anonymous-user one.
        if (b == null || avatarPath.endsWith("anonymousUser.jpg")) {
            if (shareImageName.equals("inviteview_template1")) {
                b = BitmapFactory.decodeResource(inviteView.getContext().getResources(), R.drawable.stamp);
            } else {
                b = BitmapFactory.decodeResource(inviteView.getContext().getResources(), R.drawable.anoymoususer);
            }
        }
        // Each branch sets the background resource and scales the whole avatar into a fixed box.
        // For example, addfriendsview_tempate0 maps it to Rect(425, 355, 551, 483), a 126 by 128
        // box. backgroundId stays 0 for any name not listed.
        if (shareImageName.equals("addfriendsview_tempate_vip1_pa")) {
            backgroundId = R.drawable.addfriendsview_tempate_vip1_pa;
            int left1 = 24;
            int top1 = 492;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 94, top1 + 93), paint);
        } else if (shareImageName.equals("addfriendsview_tempate0")) {
            backgroundId = R.drawable.addfriendsview_tempate0;
            int left1 = 425;
            int top1 = 355;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 126, top1 + 128), paint);
        } else if (shareImageName.equals("addfriendsview_tempate1")) {
            backgroundId = R.drawable.addfriendsview_tempate1;
            int left1 = 224;
            int top1 = 268;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 155, top1 + 155), paint);
        } else if (shareImageName.equals("addfriendsview_tempate2")) {
            backgroundId = R.drawable.addfriendsview_tempate2;
            int left1 = 30;
            int top1 = 32;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 92, top1 + 92), paint);
        } else if (shareImageName.equals("inviteview_template_vip1_pa")) {
            backgroundId = R.drawable.inviteview_template_vip1;
            int left1 = 248;
            int top1 = 282;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 112, top1 + 114), paint);
        } else if (shareImageName.equals("inviteview_template0")) {
            backgroundId = R.drawable.inviteview_template0;
            int left1 = 94;
            int top1 = 49;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 107, top1 + 108), paint);
        } else if (shareImageName.equals("inviteview_template1")) {
            backgroundId = R.drawable.inviteview_template1;
            int left1 = 426;
            int top1 = 102;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 107, top1 + 107), paint);
        } else if (shareImageName.equals("inviteview_template2")) {
            backgroundId = R.drawable.inviteview_template2;
            int left1 = 225;
            int top1 = 280;
            canvas1.drawBitmap(b, null, new Rect(left1, top1, left1 + 153, top1 + 153), paint);
        }
        // draw background image
        Bitmap backGround = BitmapFactory.decodeResource(inviteView.getContext().getResources(), backgroundId);
        Rect backgroundDstRect = new Rect(0, 0, templateWidth, templateHeight);
        // The background is drawn after the avatar and covers it wherever the background is
        // opaque, so the avatar shows only through the template's transparent areas.
        canvas1.drawBitmap(backGround, null, backgroundDstRect, paint);

        // Set only by the two vip branches below; it selects the badge drawn in the top-left
        // corner.
        int logoId = 0;

        // Slogan and tip overlays are optional: each is drawn only if its drawable resolves, so a
        // missing one is skipped without error.
        if (shareImageName.equals("addfriendsview_tempate0")) {
            Bitmap slogan_tip = loadDrawableByName("addfriendsview_tempate0_slogan_tip");
            if (slogan_tip != null) {
                int left1 = 61;
                int top1 = 72;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 490, top1 + 206), paint);
            }
        } else if (shareImageName.equals("addfriendsview_tempate1")) {
            Bitmap slogan_tip = loadDrawableByName("addfriendsview_tempate1_slogan");
            if (slogan_tip != null) {
                int left1 = 61;
                int top1 = 35;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 490, top1 + 200), paint);
            }

            slogan_tip = loadDrawableByName("addfriendsview_tempate1_tip");
            if (slogan_tip != null) {
                int left1 = 176;
                int top1 = 560;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 260, top1 + 40), paint);
            }
        } else if (shareImageName.equals("addfriendsview_tempate2")) {
            Bitmap slogan_tip = loadDrawableByName("addfriendsview_tempate2_slogan");
            if (slogan_tip != null) {
                int left1 = 130;
                int top1 = 66;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 390, top1 + 130), paint);
            }

            slogan_tip = loadDrawableByName("addfriendsview_tempate2_tip");
            if (slogan_tip != null) {
                int left1 = 156;
                int top1 = 207;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 280, top1 + 40), paint);
            }
        }
        else if (shareImageName.equals("addfriendsview_tempate_vip1_pa")) {
            Bitmap slogan_tip = loadDrawableByName("addfriendsview_tempate_vip1_slogan");
            if (slogan_tip != null) {
                int left1 = 81;
                int top1 = 168;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 450, top1 + 300), paint);
            }

            slogan_tip = loadDrawableByName("addfriendsview_tempate_vip1_tip");
            if (slogan_tip != null) {
                int left1 = 146;
                int top1 = 478;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 320, top1 + 50), paint);
            }

            logoId = R.drawable.promote_newtemplate_badge_vip_white;
        }
        else if (shareImageName.equals("inviteview_template_vip1_pa")) {
            logoId = R.drawable.promote_newtemplate_badge_vip_red;

            Bitmap slogan_tip = loadDrawableByName("inviteview_template_vip1_slogan");
            if (slogan_tip != null) {
                int left1 = 26;
                int top1 = 70;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 560, top1 + 200), paint);
            }

            slogan_tip = loadDrawableByName("inviteview_template_vip1_tip");
            if (slogan_tip != null) {
                // 462 plus 150 reaches the right edge at 612, which places this tip in the
                // top-right corner.
                int left1 = 462;
                int top1 = 0;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 150, top1 + 150), paint);
            }
        }
        else if (shareImageName.equals("inviteview_template0")) {
            Bitmap slogan_tip = loadDrawableByName("inviteview_template0_slogan_tip");
            if (slogan_tip != null) {
                int left1 = 100;
                int top1 = 170;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 450, top1 + 126), paint);
            }
        }
        else if (shareImageName.equals("inviteview_template1")) {
            Bitmap slogan_tip = loadDrawableByName("inviteview_template1_slogan_tip");
            if (slogan_tip != null) {
                int left1 = 65;
                int top1 = 170;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 460, top1 + 260), paint);
            }
        }
        else if (shareImageName.equals("inviteview_template2")) {
            Bitmap slogan_tip = loadDrawableByName("inviteview_template2_slogan_tip");
            if (slogan_tip != null) {
                int left1 = 16;
                int top1 = 35;
                canvas1.drawBitmap(slogan_tip, null, new Rect(left1, top1, left1 + 580, top1 + 200), paint);
            }
        }

        // Drawn after the slogans, so the badge sits on top of them in a 120 by 112 area at the
        // origin.
        if (logoId != 0) {
            Rect dst = new Rect(0, 0, 120, 112);
            canvas1.drawBitmap(BitmapFactory.decodeResource(inviteView.getContext().getResources(), logoId), null, dst, paint);
        }

        // Defaults for the username text. The vip branches override the size to 20, and alignment
        // stays LEFT wherever a branch doesn't set it. The y values passed to drawText are text
        // baselines.
        paint.setTextSize(28);
        paint.setFakeBoldText(true);
        if (shareImageName.equals("addfriendsview_tempate_vip1_pa")) {
            paint.setTextSize(20);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.LEFT);
            int left1 = 125;
            int top1 = 575;
            canvas1.drawText("@" + myInfo.attributes.username, left1, top1, paint);
        } else if (shareImageName.equals("addfriendsview_tempate1")) {
            paint.setColor(0xff4c7fb8);
            // With CENTER alignment, x 306 is the middle of the 612-pixel width, so the name is
            // centered horizontally.
            paint.setTextAlign(Paint.Align.CENTER);
            int left1 = 306;
            int top1 = 475;
            canvas1.drawText("@" + myInfo.attributes.username, left1, top1, paint);
        } else if (shareImageName.equals("addfriendsview_tempate2")) {
            paint.setColor(0xffffffff);
            int left1 = 150;
            int top1 = 55;
            canvas1.drawText("@" + myInfo.attributes.username, left1, top1, paint);
        }
        else if (shareImageName.equals("inviteview_template_vip1_pa")) {
            paint.setTextSize(20);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            int left1 = 305;
            int top1 = 430;
            canvas1.drawText("@" + myInfo.attributes.username, left1, top1, paint);
        }
        else if (shareImageName.equals("inviteview_template0")) {
            paint.setColor(0xff2c6b98);
            int left1 = 220;
            int top1 = 128;
            int maxCount = 18;
            // Names longer than 18 characters are shortened by ellipsize before the @ is added.
            canvas1.drawText("@" + ellipsize(myInfo.attributes.username, maxCount), left1, top1, paint);
        }
        else if (shareImageName.equals("inviteview_template1")) {
            paint.setColor(0xff969696);
            // RIGHT alignment makes x 543 the end of the text, so longer names extend leftward
            // from there.
            paint.setTextAlign(Paint.Align.RIGHT);
            int left1 = 543;
            int top1 = 310;
            int maxCount = 13;
            canvas1.drawText("@" + ellipsize(myInfo.attributes.username, maxCount), left1, top1, paint);
        }

        // The avatar's pixels are already copied into the composite, so its bitmap is recycled
        // here, including when it is a fallback resource bitmap.
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
        // The old composite is recycled before being replaced, so repeated renders don't keep
        // earlier bitmaps alive.
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
        }

        shareBitmap = newBitmap;
        imageView.setImageBitmap(shareBitmap);
        boolean bTipVisible;
        // The swipe tip shows until a first-launch flag is stored as false. AddFriendsInviteView
        // instances read one key and every other invite view reads another; both default to true.
        SharedPreferences prefs = getContext().getSharedPreferences("", Context.MODE_PRIVATE);
        if (inviteView instanceof AddFriendsInviteView) {
            bTipVisible = prefs.getBoolean("firstLaunchAddInvitation", true);
        } else {
            bTipVisible = prefs.getBoolean("fristLaunchInvitation", true);
        }

        inviteView.setSwipeTipVisible(bTipVisible);
    }

    /**
     * Returns the latest composite, or null if none has been rendered yet or clearBitmap released
     * it.
     */
    public Bitmap getShareBitmap() {
        return shareBitmap;
    }
}
