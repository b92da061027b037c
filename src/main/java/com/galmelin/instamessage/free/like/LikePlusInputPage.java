/*
 * Full-screen panel where the user picks a like-plus template by swiping a pager, optionally edits
 * its caption, and sends it for credits. Templates come from LikePlusHelper and are bound to
 * LikeInputCell pages. The cell at positionY 0 is treated as an info page, with the send button
 * masked. refreshSendButton rebuilds the bottom area from the current page, the running
 * LikeManager request and the credit balance. It runs on page change, on CREDITS_CHANGED, after a
 * send, and once after the first layout. Back is swallowed while a send runs, and destroy cancels
 * the send.
 */
package com.galmelin.instamessage.free.like;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.ToolbarHeader;
import com.galmelin.instamessage.free.credits.CreditsPage;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LikePlusInputPage extends Panel {

	private final ArrayList<LikeInputItem> items = new ArrayList<LikeInputItem>();
    private final TextView sendButton;
    private final View sendButtonMask;
    
    private final View sendingLayout;
	
	final UserProfile userEntity;
	final LikePlusPageControlViewPager pageViewPager;
    private final HSIMImageView profileImage;
    /**
     * Credits dialog stacked over this panel. Its destroy sets this field back to null, so
     * onDestroy does not destroy it twice.
     */
    PageStack dialogHolder;

	public LikePlusInputPage(Context context, UserProfile userEntity) {
		super(context, R.layout.likeplus_input);

		this.userEntity = userEntity;
		this.pageViewPager = (LikePlusPageControlViewPager) getRootView().findViewById(R.id.pageControlViewPager);
		this.sendButton = (TextView) getRootView().findViewById(R.id.sendbutton);
		this.sendButtonMask = getRootView().findViewById(R.id.sendbutton_infomask);
		
		this.sendingLayout = getRootView().findViewById(R.id.layout_sending);
		
        profileImage = (HSIMImageView) this.getRootView().findViewById(R.id.iv_profile_picture);
        profileImage.setFailedImageResId(R.drawable.anoymoususer);
        
        TextView describeText = (TextView) this.getRootView().findViewById(R.id.tv_likeplus_input_describe);
        describeText.setText(RemoteConfigReader.getString("LikePlus", "PromoteText", ""));
	}

	@Override
	protected boolean handleBackPress() {
		// Returning true consumes back while a like-plus send is running, so the panel stays until
		// the result arrives.
		if ( LikeManager.getInstance().isRequestRunning() ) {
			return true;
		} else {
			return super.handleBackPress();
		}
	}
	
	@Override
	public void onDestroy() {
		if ( dialogHolder!=null ) {
			dialogHolder.onDestroy();
		}
		dismissPanel(false);
		super.onDestroy();
	}
	
	@Override
	protected void destroy() {
		// Cancels any like-plus send still in flight before the keyboard is hidden and the pager
		// and image are released.
		LikeManager.getInstance().cancelPendingRequest();
		final LikeInputCell cell = getCurrentInputCell();
		if ( cell != null ) {
			cell.hideKeyboard();
		}
		pageViewPager.release();
        profileImage.clearBitmap();
		super.destroy();
	}
	
	/**
	 * Returns the like-plus price from remote config, or 100 when it is unset. The price is used
	 * for the cost label, the credit check and the insufficient-credit message.
	 */
	public int runPendingActions() {
		return RemoteConfigReader.getInt("ProductsPricesList", "likePlus", 100);
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		
		profileImage.loadImageByKey(userEntity.attributes.profilePicture, false, R.drawable.anoymoususer, null);
		((TextView)getRootView().findViewById(R.id.tv_username)).setText(userEntity.attributes.username);
		getRootView().findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsAgent.getInstance().logEvent("LikePlus_Button_Close");
				final ViewWrapper cell = pageViewPager.getCurrentCell();
				if ( cell != null && cell instanceof LikeInputCell ) {
					((LikeInputCell)cell).hideKeyboard();
				}
				dismiss();
			}
		});
        
        ((TextView)getRootView().findViewById(R.id.tv_cost_text)).setText(getContext().getResources().getString(R.string.likeplus_input_cost_text).replace("%1", String. valueOf(runPendingActions())));
		
		// A null list leaves items empty. Each entry's ResName and Text become one item, and a
		// missing Text gives a caption-less page.
		final ArrayList<Map<String, Object>> list = LikePlusHelper.loadAnimationList();
		if ( list!=null ) {
			for( final Map<String, Object> map : list ) {
				final LikeInputItem item = new LikeInputItem();
				item.resName = (String) map.get("ResName");
				item.text = (String) map.get("Text");
				items.add(item);
			}
		}
		
		pageViewPager.init(LikePlusInputPage.this, items, 1, LikeInputCell.class, R.drawable.pagecontrol_points_normal, R.drawable.pagecontrol_points_selected);
		pageViewPager.setPageImages(0, R.drawable.pagecontrol_info_normal, R.drawable.pagecontrol_info_selected);
		pageViewPager.setItemSpacing(PanelActivity.dpToPx(4.0F), PanelActivity.dpToPx(3.0F), PanelActivity.dpToPx(5.0F));
		pageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				refreshSendButton();

				AnalyticsAgent.getInstance().logEvent("LikePlus_Scroll");
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {

				Logger.log(" state:"+state);
				final LikeInputCell cell = getCurrentInputCell();
				if ( cell != null ) {
					// When a drag starts, the current cell stops animating and drops the keyboard.
					// Rebinding its own tag reapplies the stored text and tip state, but the
					// animation is not reloaded because its name is unchanged. Any other scroll
					// state restarts the animation.
					if ( state == ViewPager.SCROLL_STATE_DRAGGING) {
						cell.stopAnimation();
						cell.hideKeyboard();
						cell.setTag(cell.getTag());
					} else {
						cell.startAnimation();
					}
				}
			}
		});
		
		MainApplication.eventBus.register(this, "CREDITS_CHANGED", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				refreshSendButton();
			}
		});
		
		// Posted so that the first refresh runs after the pager has laid out and has a current
		// cell.
		pageViewPager.post( new Runnable() {
			@Override
			public void run() {
				refreshSendButton();
			}
		});
	}

	final void refreshSendButton() {
		final ViewWrapper cell = pageViewPager.getCurrentCell();
		if ( cell != null ) {
			// A cell at positionY 0 gets the mask; every other cell is cast to LikeInputCell.
			if ( cell.positionY == 0 ) {
				sendButtonMask.setVisibility(View.VISIBLE);
			} else {
				final LikeInputCell likecell = (LikeInputCell)cell;
				sendButtonMask.setVisibility(View.GONE);
				// While a send runs, the sending layout replaces the button and the panel is
				// disabled.
				if ( LikeManager.getInstance().isRequestRunning() ) {
					sendingLayout.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					setEnabled(false);
				} else {
					setEnabled(true);
			        sendButton.setVisibility(View.VISIBLE);
			        sendingLayout.setVisibility(View.GONE);
					// For example, 80 credits against a price of 100 shows the add-credits label,
					// and the button opens CreditsPage instead of sending.
					if ( AccountManager.getCredits() < runPendingActions() ) {
						sendButton.setText(R.string.likeplus_input_sendbutton_withaddcredits_text);
				        // Each refresh installs a new listener, so the click action always matches
				        // the state computed on the latest refresh.
				        sendButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (!CommonUtils.isRapidCall()) {
									AnalyticsAgent.getInstance().logEvent("LikePlus_Send_AddCredit_Button_Clicked");
									final CreditsPage creditsPage = new CreditsPage(getContext(), "LikePlus");
									dialogHolder = new ToolbarHeader(getContext(), creditsPage) {
										@Override
										protected void destroy() {
											dialogHolder=null;
											super.destroy();
										}
									};
									presentNoAnim(dialogHolder);
								}
							}
						});
				        
					} else {
						sendButton.setText(R.string.likeplus_input_sendbutton_text);
				        sendButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if ( !CommonUtils.isRapidCall()) {
									// If the user is not reported as liked, the network-error
									// dialog is shown and nothing is sent.
									if ( !LikeManager.getInstance().isLiked(userEntity.attributes.uid) ) {
										final AlertDialog dialog = getHost().showConfirmDialog(0, R.string.network_error, R.string.ok, null);
										getHost().trackPersistentDialog(dialog);
									} else {
										final HashMap<String, String> map = new HashMap<String, String>();
										// Template records the pager index of the current item.
										map.put("Template", String.valueOf(pageViewPager.getCurrentItemIndex()));
										AnalyticsAgent.getInstance().logEvent("LikePlus_Send_Button_Clicked", map);
										LikeManager.getInstance().sendLikePlus(userEntity.attributes, ((LikeInputItem)cell.getTag()).resName, likecell.getText(), new LikeCallback() {
											@Override
											public void onFailure() {
												refreshSendButton();
												final AlertDialog dialog = getHost().showConfirmDialog(0, R.string.network_error, R.string.ok, null);
												getHost().trackPersistentDialog(dialog);
											}
											@Override
											public void onResult(int status) {
												// Status 601 refreshes the button and shows the
												// insufficient-credit message with the price. Every
												// other status closes the panel with the sent toast.
												if ( status == 601 ) {
													refreshSendButton();
													final String message = getContext().getString(R.string.likeplus_input_insufficient_credits).replace("%1", String.valueOf(runPendingActions()));
													final AlertDialog dialog = getHost().createMessageDialog("", message, getContext().getString(R.string.ok), null);
													getHost().trackPersistentDialog(dialog);
												} else {
													dismiss();
													Toast.makeText(getContext(), R.string.likeplus_send_ok, Toast.LENGTH_SHORT).show();
												}
											}
										});
										// Refreshes right away so the button reflects the request
										// that has just started.
										refreshSendButton();
									}
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Returns null when no cell exists or when the current cell is not an input cell.
	 */
	final LikeInputCell getCurrentInputCell() {
		final ViewWrapper cell = pageViewPager.getCurrentCell();
		if ( cell == null ) {
			return null;
		} else if ( cell instanceof LikeInputCell ) {
			return (LikeInputCell)cell;
		} else {
			return null;
		}
	}

	@Override
	protected void onShown() {
		super.onShown();
		// Starts the current template's animation once the panel is shown.
		final LikeInputCell cell = getCurrentInputCell();
		if ( cell != null ) {
			cell.startAnimation();
		}
	}
}
