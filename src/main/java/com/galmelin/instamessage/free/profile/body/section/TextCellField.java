/*
 * Base for profile cells made of a title and one line of text. Subclasses supply readValue to turn
 * a profile into text and openEditor to change it. onCreate makes the title open the editor only
 * on the owner's root profile, and it redraws the text each time the user query event delivers a
 * profile.
 */
package com.galmelin.instamessage.free.profile.body.section;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.profile.body.TitledCell;
import com.eltevia.util.CommonUtils;

import java.util.Observable;
import java.util.Observer;

public abstract class TextCellField extends TitledCell{
	protected final TextView contentView2;
	private String text;
	protected final ProfileType viewerType;

	public TextCellField(Context c, ProfileType viewerType, String title, String hint) {
		super(c, R.layout.profile_body_textcell_content, title);
		this.text = "";
		this.viewerType = viewerType;
		// The content view inflated from the layout is cast to TextView once, so subclasses can
		// use it without casting.
		this.contentView2 = (TextView)this.contentView;
		this.contentView2.setHint(hint);
	}
	
	protected abstract String readValue(UserProfile userProfile);
	
	private void bindValue(UserProfile userProfile) {
		this.contentView2.setText(readValue(userProfile));
	}
	
	protected abstract void openEditor();

	protected void onCreate() {
		super.onCreate();
		if(this.viewerType == ProfileType.ME_ROOT) {
			this.setTitleClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A second tap that arrives too quickly is ignored, so it cannot open the
					// editor twice.
					if(!CommonUtils.isRapidCall())
						openEditor();
				}
			});
		}

		this.observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer() {
			public void update(Observable observable, Object data) {
				// The event data must be a UserProfile, or this cast fails.
				bindValue((UserProfile)data);
			}
		});
	}
}
