/*
 * Binds one ConversationItem to a reused chat-list row. setTag, called with the item, chooses the
 * background, loads the avatar, limits the name width, builds the preview text with inline icons,
 * and fills the unread badge, timestamp and paid-item icon. Visibility and text are set on every
 * path because a row can be rebound to a different item. release clears the avatar bitmap before
 * the base release runs.
 */
package com.galmelin.instamessage.free.chatslist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.photoview.PrivateNoteSender;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.HSIMTextView;
import com.eltevia.view.ViewWrapper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationItemView extends ViewWrapper {
	private HSIMImageView avatarView;
    ImageView premiumIcon;
	private TextView nameView;
	private HSIMTextView lastTextView;
	private TextView timeView;
	private TextView unreadView;
	ImageView paidTypeIcon;

	public ConversationItemView(Panel p_panel) {
		super(p_panel, R.layout.conversation_item);

		this.avatarView = (HSIMImageView) this.getView().findViewById(R.id.imageview);
        this.avatarView.setFailedImageResId(R.drawable.anoymoususer);
		this.nameView = (TextView) this.getView().findViewById(R.id.chatslistitem_username);
		this.lastTextView = (HSIMTextView) this.getView().findViewById(R.id.chatslistitem_lasttext);
		this.timeView = (TextView) this.getView().findViewById(R.id.chatslistitem_lasttime);
		this.unreadView = (TextView) this.getView().findViewById(R.id.chatslistitem_unread);
		this.paidTypeIcon = (ImageView) this.getView().findViewById(R.id.iv_paidtype);

		premiumIcon = (ImageView) getView().findViewById(R.id.chatslistitem_premium);
	}
	
	@Override
	public void release() {
		avatarView.clearBitmap();
		super.release();
	}
	
	/**
	 * The tag must be a ConversationItem, or the cast fails. A highlighted item gets the flat
	 * color even when it is pinned, because highlighted is tested first.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);

		ConversationItem cv = (ConversationItem) tag;
        if(cv.highlighted)
        {
            this.getView().setBackgroundColor(0x0A000000);
        }
        else if(cv.pinnedToTop)
        {
            this.getView().setBackgroundResource(R.drawable.selector_conversation_pintop_item);
        }
        else
        {
            this.getView().setBackgroundResource(R.drawable.selector_default_item);
        }
		
		this.avatarView.loadImageByKey(cv.attributes.profilePicture, false, R.drawable.anoymoususer, null);
		// Name space is the screen width less 156 dp, less another 22 dp when the premium icon
		// shows. For example, if dpToPx gives 468 px for 156 dp on a 1080 px screen, the limit is
		// 612 px, or 546 px when 22 dp is 66 px.
		int maxNameWidth = PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(156.0F);

        if(cv.isPremium()) {
            maxNameWidth -= PanelActivity.dpToPx(22.0F);
            premiumIcon.setVisibility(View.VISIBLE);
        } else {
            premiumIcon.setVisibility(View.GONE);
        }
		nameView.setMaxWidth(maxNameWidth);

		CharSequence showingText = "";
		// Non-text types show a fixed label instead of their content; in the PrivateNote label the
		// %1 placeholder is replaced by the product name.
		if (TextUtils.equals(cv.lastMessage.getType(), "Audio")) {
			
			showingText = this.getContext().getResources().getString(R.string.chat_audio_msg_list_text);
		} else if (TextUtils.equals(cv.lastMessage.getType(), "Image")) {
			showingText = this.getContext().getResources().getString(R.string.chat_image_msg_list_text);
		} else if (TextUtils.equals(cv.lastMessage.getType(), "Emoticon")) {
			showingText = this.getContext().getResources().getString(R.string.chat_emoticon_msg_list_text);
		} else if (TextUtils.equals(cv.lastMessage.getType(), "PrivateNote")) {
            showingText = this.getContext().getResources().getString(R.string.chat_privatenote_msg_list_text).replace("%1", PrivateNoteSender.getProductName());
	
		} else if (TextUtils.equals(cv.lastMessage.getType(), "LikePlus")) {
			showingText = this.getContext().getResources().getString(R.string.chat_likeplus_msg_list_text);
		} else {
			// Only non-empty plain text gets icons; empty text is shown as it is, with no spans.
			showingText =cv.lastMessage.getText();
            if(!TextUtils.isEmpty(showingText)) {
                SpannableString ss = new SpannableString(showingText);
                int appendCharNumber = 0;
                JSONObject minichat = (JSONObject)cv.lastMessage.getJsonValue("MiniChat");
                // A received mini chat gets three leading spaces. The image span covers only index
                // 0 to 1 (appendCharNumber - 2), so the icon replaces the first space and the
                // other two leave a gap before the text.
                if (null != minichat && !cv.lastMessage.isSendByMe()) { // prefix an icon marking a received mini chat
                    showingText = "   " + showingText;
                    ss = new SpannableString(showingText);
                    appendCharNumber = 3;

                    Drawable appleIcon = new BitmapDrawable(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.mini_chat_icon));
                    appleIcon.setBounds(0, 0, PanelActivity.dpToPx(22.0F), PanelActivity.dpToPx(18.0F));
                    ss.setSpan(new ImageSpan(appleIcon) , 0, appendCharNumber - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    showingText = ss;
                }
                // EmojiData offsets refer to the original text, so each from is shifted by
                // appendCharNumber. For example, from 5 with length 2 after the 3-space prefix
                // spans 8 to 10. Entries that fail to parse or have no matching asset are skipped,
                // and names are lowercased to form the asset file name.
                JSONArray jl = (JSONArray) cv.lastMessage.getJsonValue("EmojiData");
                if ((jl != null) && (jl.length() > 0)) {
                    for (int i = 0; i < jl.length(); i++) {
                        String emojiName;
                        int from;
                        int length;
                        try {
                            JSONObject jo = jl.getJSONObject(i);
                            emojiName = jo.getString("name");
                            from = jo.getInt("from");
                            length = jo.getInt("length");
                        } catch (Exception e) {
                            continue;
                        }
                        emojiName = emojiName.toLowerCase();
                        BitmapLoader bl = new BitmapLoader();
                        Bitmap bmp = bl.loadFromAssets("emoticon/emoji/items/" + emojiName + ".png");
                        if (bmp != null) {
                            Drawable gif = new BitmapDrawable(this.getContext().getResources(), bmp);
                            gif.setBounds(0, 0, PanelActivity.dpToPx(18.0F), PanelActivity.dpToPx(18.0F));
                            from += appendCharNumber;
                            ss.setSpan(new ImageSpan(gif), from, from + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    showingText = ss;
                }
            }
		}

		// The badge is reset to INVISIBLE first so a reused row does not keep an old count;
		// INVISIBLE rather than GONE keeps the badge's space in the layout.
		this.unreadView.setVisibility(View.INVISIBLE);
		if (cv.unreadCount > 0) {
			this.unreadView.setVisibility(View.VISIBLE);
			this.unreadView.setText(AppUtils.formatNumber(cv.unreadCount));
		}
		this.nameView.setText(cv.attributes.username);
		this.lastTextView.setSpannableText(showingText);
		// lastCal holds the current time and currnentCal is set to the message time. The same
		// year, month and date shows a short time; any other day shows a short date.
		GregorianCalendar lastCal = new GregorianCalendar();
		GregorianCalendar currnentCal = new GregorianCalendar();
		
		String strDate;
		// A zero or negative update date blanks the time view, so a reused row shows no stale
		// time.
		if (cv.lastMessage.getUpdateDate() > 0) {
			currnentCal.setTimeInMillis(cv.lastMessage.getUpdateDate());
			strDate = lastCal.get(Calendar.YEAR) == currnentCal.get(Calendar.YEAR) && lastCal.get(Calendar.MONTH) == currnentCal.get(Calendar.MONTH)
	                && lastCal.get(Calendar.DATE) == currnentCal.get(Calendar.DATE) ?
	                DateFormat.getTimeInstance(DateFormat.SHORT).format(currnentCal.getTime()) :
	                DateFormat.getDateInstance(DateFormat.SHORT).format(currnentCal.getTime());
			this.timeView.setText(strDate);
		} else {
			this.timeView.setText("");
		}
		
		if (cv.unreadPaidType > 0) {
			this.paidTypeIcon.setVisibility(View.VISIBLE);
			// LikePlus is tested first, so when both bits are set (value 3) its icon wins.
			if ((cv.unreadPaidType & ConversationItem.UNREAD_PAIDTYPE_LIKEPLUS) == ConversationItem.UNREAD_PAIDTYPE_LIKEPLUS) {
				this.paidTypeIcon.setImageResource(R.drawable.profile_likeplus);
			} else if ((cv.unreadPaidType & ConversationItem.UNREAD_PAIDTYPE_PRIVATENOTE) == ConversationItem.UNREAD_PAIDTYPE_PRIVATENOTE) {
				this.paidTypeIcon.setImageResource(R.drawable.chats_cop_blue_plane);
			}
		} else {
			this.paidTypeIcon.setVisibility(View.GONE);
		}
	}

}
