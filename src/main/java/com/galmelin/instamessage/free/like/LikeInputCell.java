/*
 * Shows one like-plus template page: a looping sticker animation and an optional editable caption,
 * both bound to a LikeInputItem. The bound item is the shared state. Typing writes the text and
 * tip flag back into it, and setTag reads them again when the pager rebinds the cell, so edits
 * survive page swaps. The owning page starts and stops the animation and reads the final caption
 * with getText.
 */
package com.galmelin.instamessage.free.like;

import android.text.InputFilter;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.emoticon.keyboard.stickeranimation.IMAnimationView;
import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

public class LikeInputCell extends ViewWrapper {

	private final IMAnimationView animationView;
	
	private	EditText editText;
	/**
	 * Resource name of the loaded animation, kept so that rebinding an item with the same name
	 * does not reload it.
	 */
	private String currentAnimation;
	TextView tipLabel;

	public LikeInputCell(Panel host) {
		super(host, R.layout.likeplus_input_cell);
		
		animationView = (IMAnimationView) getView().findViewById(R.id.animationView);
		tipLabel = (TextView) getView().findViewById(R.id.tipLabel);
		
		editText = (EditText) getView().findViewById(R.id.editText);
		// Input is capped at 64 chars before the second filter sees it. An insertion that is
		// exactly a newline is rejected by returning the replaced text unchanged.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64), new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            	if ( !source.equals("\n") ) {
                	return dest.subSequence(dstart, dstart) + source.toString();
            	} else {
            		return dest.subSequence(dstart, dend);
            	}
            }
        } });
		editText.addTextChangedListener(new TextWatcher() {
			@Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
				String v = s.toString();
				// Removes an inserted run that starts with a newline. For "ab" with "\nxy" pasted
				// at start 2 and count 3, v becomes "ab". Calling setText fires this watcher again
				// with the cleaned text.
				if ( start >= 0 && start < v.length() && v.charAt(start)=='\n' ) {
					String after = "";
					if ( start+count < v.length()) {
						after = v.substring(start+count);
					}
					v = v.substring(0, start) + after;
					editText.setText(v);
					editText.setSelection(start);
				}
				LikeInputItem item = (LikeInputItem)getTag();
				// setTag sets the same text while binding, so this check keeps a rebind from
				// hiding the tip. Only a real edit resizes the text and dismisses the tip.
				if ( !TextUtils.equals(item.text, v ) ) {
					item.text = v;
					int newSize = LikePlusHelper.textSizeFor(item.text);
					editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
					tipLabel.setVisibility(View.GONE);
					item.tipHidden = true;
	        	}
			}
			@Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
	        public void afterTextChanged(Editable s) {
				
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if ( arg1 ) {
					tipLabel.setVisibility(View.GONE);
					AnalyticsAgent.getInstance().logEvent("LikePlus_TapToWriteMore");
				}
			}
		});
	}

	@Override
	public void setTag(Object o) {
		// The tag is stored first so that the watcher fired by setText below updates this item and
		// not the previous one.
		super.setTag(o);
		LikeInputItem item = (LikeInputItem)o;
		if ( !TextUtils.equals(currentAnimation, item.resName) ) {
			currentAnimation = item.resName;
			animationView.clear();
			String path = LikePlusHelper.chooseAnimationPath(item.resName);
			animationView.setAnimationAsset(path);
		}

		// A template without text shows only the animation, with both the editor and the tip
		// hidden.
		if ( item.text == null ) {
			editText.setVisibility(View.GONE);
			tipLabel.setVisibility(View.GONE);
		} else {
			editText.setVisibility(View.VISIBLE);
			editText.setText(item.text);
			int newSize = LikePlusHelper.textSizeFor(item.text);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
			tipLabel.setVisibility(item.tipHidden ? View.GONE : View.VISIBLE);
		}
	}

	public void stopAnimation() {
		animationView.stop();
	}

	public void startAnimation() {
		animationView.start();
	}

	@Override
	public void release() {
		// The animation is stopped before it is recycled, and only then does the base class
		// release the view.
		animationView.stop();
		animationView.recycle();
		super.release();
	}

	String getText() {
		return editText.getText().toString();
	}
	
	
	void hideKeyboard() {
		AppUtils.hideKeyboard(getActivity(), editText);
	}
}
