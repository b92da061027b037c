/*
 * Pull-to-refresh header that inflates its layout and shows a circular progress bar whose sweep
 * follows the pull fraction. While refreshing, it hides the bar and shows a spinning icon.
 * setState acts only on a real change and dispatches to hooks. NONE clears the sweep and stops the
 * spin, REFRESHING starts the spin, and the PULLING hook is empty. Subclasses may supply their own
 * layout through createLoadingView, which must still contain the same view ids.
 */
package com.eltevia.view.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.eltevia.view.CircularProgressBar;

class PullToRefreshHeader extends LinearLayout{
	private ImageView refreshIcon;
	
	private CircularProgressBar progressBar;
	private LinearLayout headerLayout;
	private RelativeLayout headerContent;
	private PullState state;
	private PullState previousState;
	
	public PullToRefreshHeader(Context context){
		this(context, null);
	}

	public PullToRefreshHeader(Context context, AttributeSet attrs){
		super(context, attrs);
		state=PullState.NONE;
		previousState=PullState.NONE;
		init(context, attrs);
	}
	
	/**
	 * The icon and the progress bar are shown alternately, never together.
	 */
	private void setSpinning(boolean spinning) {
		if (spinning) {
			refreshIcon.setVisibility(View.VISIBLE);
			// The pivot at 0.5 of the view's own size rotates the icon about its centre.
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			// One full turn every 750 ms at constant speed, repeated until clearAnimation.
			anim.setDuration(750);

			refreshIcon.startAnimation(anim);
			progressBar.setVisibility(View.GONE);
		} else {
			refreshIcon.clearAnimation();
			refreshIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void init(Context context, AttributeSet attrs){
		headerLayout=createLoadingView(context, attrs);
		// An override returning null fails here instead of at the lookups below.
		if(headerLayout==null)
			throw new NullPointerException("Loading view can not be null.");
		// -1 is MATCH_PARENT for both dimensions, applied because the layout is inflated without a
		// parent.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1, -1);
		headerLayout.setGravity(Gravity.CENTER);
		addView(headerLayout, params);
		// The lookups succeed only because headerLayout has already been added as a child.
		headerContent=(RelativeLayout)findViewById(R.id.pull_to_refresh_header_content);
		progressBar=(CircularProgressBar) findViewById(R.id.pull_to_circular_progress);
		refreshIcon=(ImageView) findViewById(R.id.iv_refresh_header_progressbar);
		progressBar.setViewBackColor(Color.TRANSPARENT);
		progressBar.setBarWidth(2);
		progressBar.setBarForeColor(Color.parseColor("#0077f9"));
		setSpinning(false);
	}

	public int getRefreshThreshold(){
		// Converts 60 dp to pixels; at density 2.0 this is 120 px.
		return (int)(60F*getResources().getDisplayMetrics().density);
	}

	protected LinearLayout createLoadingView(Context context, AttributeSet attrs){
		return (LinearLayout)LayoutInflater.from(context).inflate(R.layout.imrefreshlistview_header, null);
	}

	public void setProgress(float percent){
		// Ignored while spinning because the bar is GONE; percent 0.5 gives a 180-degree sweep.
		if(progressBar.getVisibility()== View.VISIBLE)
			progressBar.setSweepAngle(360F*percent);
	}

	public void setState(PullState state){
		if(this.state!=state){
			previousState=this.state;
			this.state=state;
			onStateChanged(state, previousState);
		}
	}

	protected void onStateChanged(PullState newState, PullState oldState){
		switch(newState){
		case NONE:
			resetProgress();
			break;

		case PULLING:
			onPulling();
			break;

		case REFRESHING:
			onRefreshing();
			break;

		default:
			break;
		}
	}

	protected void resetProgress(){
		progressBar.setSweepAngle(0f);
		setSpinning(false);
	}

	protected void onPulling(){
	}

	protected void onRefreshing(){
		setSpinning(true);
	}
}
