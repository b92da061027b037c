/*
 * A full-screen panel that plays one like-plus animation over a dark backdrop, with a caption
 * sized by its length; tapping anywhere dismisses it. The animation starts only when the panel
 * shows. Destroy logs a close event, then stops and recycles the animation view before the base
 * teardown.
 */
package com.galmelin.instamessage.free.like;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.emoticon.keyboard.stickeranimation.IMAnimationView;
import com.eltevia.navigation.Panel;

public class LikePlusPanel extends Panel {
	private String animationName, text;
	private IMAnimationView animationView;

	public LikePlusPanel(Context context, String animationName, String text) {
		super(context, R.layout.likeplus_show);
		this.animationName = animationName;
		this.text = text;
		// Null text becomes empty, so both size selection and setText receive a string.
		if (this.text == null)
			this.text = "";
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		getRootView().setBackgroundColor(0xcc000000);
		getRootView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		animationView = (IMAnimationView) getRootView().findViewById(R.id.animationView);
		// The asset folder switches between small and standard based on screen width and heap
		// size.
		animationView.setAnimationAsset(LikePlusHelper.chooseAnimationPath(animationName));

		TextView textView = (TextView) getRootView().findViewById(R.id.textView);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LikePlusHelper.textSizeFor(text));
		textView.setText(text);
	}

	@Override
	protected void onShowing() {
		super.onShowing();
		animationView.start();
	}

	@Override
	public void onDestroy() {
		dismissPanel(false);
		super.onDestroy();
	}

	@Override
	protected void destroy() {
		AnalyticsAgent.getInstance().logEvent("ChatMessage_LikePlusPlay_Close");
		animationView.stop();
		animationView.recycle();
		super.destroy();
	}
}
