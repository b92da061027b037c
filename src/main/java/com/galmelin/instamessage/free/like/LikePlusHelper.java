/*
 * Static helpers for like-plus animations. They map bundle asset paths to standard or small asset
 * folders, read the animation list from a bundled plist, pick a caption size by length, log a
 * bucketed likes count and show a one-time tip overlay. The static currentTip holds the single tip
 * on screen: showTip refuses to start another while it is set, and the tip's destroy clears it, so
 * isTipShowing and dismissTip see the same instance. Whether each tip type has been shown is a
 * boolean in device preferences, written when the fade-in finishes.
 */
package com.galmelin.instamessage.free.like;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.base.ClosableDialog;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.tormerio.util.PlistParser;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.FinishListener;
import com.eltevia.view.ViewAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LikePlusHelper {

	/**
	 * Set from the moment showTip builds a tip until that tip's destroy runs, and used to keep
	 * tips from stacking.
	 */
	static ClosableDialog currentTip;

	public static String toStandardPath(String path) {
		// Replaces every "bundle/" occurrence, so "bundle/heart" becomes
		// "likeplus/standard/heart".
		return path.replace("bundle/", "likeplus/standard/");
	}

	public static Drawable loadThumbnail(String animationPath, boolean pressed) {
		// With "bundle/heart" and pressed true, this opens
		// "likeplus/standard/heart/thumbnail_pressed.png" from the app assets.
		String path = toStandardPath(animationPath) + "/thumbnail";

		if (pressed) {
			path += "_pressed";
		}
		path += ".png";

		InputStream in = null;
		try {

			in = IMApplication.getInstance().getAssets().open(path);
			Drawable d = Drawable.createFromStream(in, null);
			return d;
		} catch (Exception e) {
			// Any failure while opening or decoding the asset yields null instead of an exception,
			// so callers must handle a missing thumbnail.
			return null;

		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ignore) {
				}
		}
	}

	public static ArrayList loadAnimationList() {
		InputStream in = null;
		try {
			in = IMApplication.getInstance().getAssets().open("likeplus/LikePlusAnimations.plist");

			// The plist root is a map, and its "Animations" entry is a list whose elements
			// hasAnimation reads as maps with a "ResName" string.
			return (ArrayList) PlistParser.parse(in).get("Animations");
		} catch (IOException e) {
			// A missing or unreadable plist gives null, not an empty list.
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Upper bounds are inclusive: 10 logs "1-10", 11 logs "10-50" and 501 logs "500+". Zero and
	 * negative counts log "0".
	 */
	public static void reportLikesCount(int n) {
		Map<String, String> keyMap = new HashMap<String, String>();
		String key = null;
		if (n <= 0)
			key = "0";
		else if (n <= 10)
			key = "1-10";
		else if (n <= 50)
			key = "10-50";
		else if (n <= 100)
			key = "50-100";
		else if (n <= 200)
			key = "100-200";
		else if (n <= 500)
			key = "200-500";
		else
			key = "500+";
		// The same string serves as both the event name and the parameter key.
		keyMap.put("My_LikesCount", key);
		AnalyticsAgent.getInstance().logEvent("My_LikesCount", keyMap);
	}

	public static String toSmallPath(String originPath) {
		return originPath.replace("bundle/", "likeplus/small/");
	}

	// Small assets unless the screen is wide enough and the heap is larger than 80 MB
	public static boolean useSmallImages() {
		if (PanelActivity.getDisplayMetrics().widthPixels >= 480) {
			long maxMemory = Runtime.getRuntime().maxMemory();
			Logger.log("maxMemory: " + maxMemory);
			// The threshold is 80 * 1024 * 1024 = 83,886,080 bytes, so a 480-pixel-wide screen
			// with a 64 MB heap still gets small images.
			if (maxMemory > (long) 80.f * 1024 * 1024)
				return false;
		}
		return true;
	}

	public static String chooseAnimationPath(String originalPath) {
		return useSmallImages() ? toSmallPath(originalPath) : toStandardPath(originalPath);
	}

	public static int textSizeFor(String text) {
		if (text == null)
			text = "";
		// Longer text gets a smaller size. For example, 12 characters fall in the over-10 band and
		// give 28, while 5 or fewer give 38. Null counts as empty.
		int length = text.length();
		if (length > 50)
			return 18;
		if (length > 40)
			return 20;
		if (length > 30)
			return 22;
		if (length > 20)
			return 24;
		if (length > 10)
			return 28;
		if (length > 5)
			return 32;
		return 38;
	}

	public static boolean isTipShowing() {
		return currentTip != null;
	}

	public static void dismissTip() {
		if (currentTip != null)
			currentTip.dismiss();
	}

	public static boolean hasAnimation(String resName) {
		// Parses the plist again on every call, so each lookup costs an asset read. A null list
		// counts as no match.
		ArrayList list = loadAnimationList();
		if (list != null) {
			for (Object o : list) {
				HashMap ani = (HashMap) o;
				if (TextUtils.equals((String) ani.get("ResName"), resName))
					return true;
			}
		}
		return false;
	}

	public static void showTip(final Context context, int TipType, final int[] resIds, final TipListener listener) {
		String tmp = "";
		// Types 1 and 2 each map to their own preference key, and any other type returns without
		// showing anything.
		if (TipType == 1)
			tmp = "LikeTipDidShow";
		else if (TipType == 2)
			tmp = "LikePlusTipDidShow";
		else
			return;
		final String tipKey = tmp;
		final int type = TipType;
		final SharedPreferences devicePreferences = AccountManager.getDevicePreferences();
		// A tip type already recorded as shown on this device is not shown again.
		if (devicePreferences.getBoolean(tipKey, false))
			return;

		// The context must be a MainActivity because the tip is added as a sub-panel of its main
		// tabs. The cast happens before the currentTip check.
		MainTabsController tabsController = ((MainActivity) context).getMainTabs();
		// Only one tip is shown at a time; a request made while one is up is dropped, not queued.
		if (currentTip != null)
			return;

		Logger.log("LikeButtonPanel", "likeplus tip begin");
		currentTip = new ClosableDialog(context) {
			final private TipListener listener1 = listener;
			final private SharedPreferences prefs = devicePreferences;
			final private String key = tipKey;
			final private int tipType = type;
			final private int[] imageIds = resIds;
			final private Context tipContext = context;
			boolean finished = false;

			// Back press is swallowed until the fade-in has finished
			@Override
			protected boolean handleBackPress() {
				if (!finished)
					return true;
				return super.handleBackPress();
			}

			@Override
			protected void onCreate() {
				getRootView().setBackgroundColor(0x99000000);

				ViewAnimator va = new ViewAnimator(getRootView(), 200);
				va.setAlphaRange(0.f, 1.f);
				va.setListener(new FinishListener() {
					@Override
					public void onFinished(boolean successful) {
						// The shown flag is written when the fade-in reports finished, not when
						// the tip is created.
						prefs.edit().putBoolean(key, true).commit();
						finished = true;
						Point p = listener1.getAnchorPoint();
						// Padding the root by the listener's anchor point offsets the inflated
						// content to that point from the top-left.
						getRootView().setPadding(p.x, p.y, 0, 0);
						if (tipType == 1) {
							// Type 1 inflates the layout at resIds[0], while type 2 uses resIds[1]
							// as the tip background, so each type needs its own index present.
							LayoutInflater.from(getContext()).inflate(imageIds[0], getRootView());
						} else {
							View v = LayoutInflater.from(tipContext).inflate(R.layout.likeplus_tip, getRootView());
							((ImageView) v.findViewById(R.id.iv_likeplustip_bg)).setBackgroundResource(imageIds[1]);
							ImageView[] imageViews = new ImageView[3];
							TextView[] textViews = new TextView[3];
							imageViews[0] = (ImageView) v.findViewById(R.id.iv_likeplustip_icon1);
							imageViews[1] = (ImageView) v.findViewById(R.id.iv_likeplustip_icon2);
							imageViews[2] = (ImageView) v.findViewById(R.id.iv_likeplustip_icon3);
							textViews[0] = (TextView) v.findViewById(R.id.tv_likeplustip_text1);
							textViews[1] = (TextView) v.findViewById(R.id.tv_likeplustip_text2);
							textViews[2] = (TextView) v.findViewById(R.id.tv_likeplustip_text3);

							ArrayList<HashMap<String, String>> animations = null;
							try {
								// Remote config "LikePlus" -> "Tip" is read as a list of maps with
								// "Text" and "Image" keys for three slots. A failure on any one
								// field is swallowed and leaves that view as laid out.
								animations = (ArrayList<HashMap<String, String>>) RemoteConfigReader.getMap("LikePlus")
										.get("Tip");
								for (int i = 0; i < 3; i++) {
									try {
										textViews[i].setText(RemoteConfigReader.getString(animations.get(i), "Text", ""));
									} catch (Exception e) {
									}
									try {
										// The "Image" value names a drawable in this package; an
										// unknown name resolves to 0 and leaves the icon
										// unchanged.
										int imageId = getContext()
												.getResources()
												.getIdentifier(
														getContext().getPackageName() + ":drawable/"
																+ animations.get(i).get("Image"), null, null);
										if (imageId > 0)
											imageViews[i].setBackgroundResource(imageId);
									} catch (Exception e) {
									}
								}
							} catch (Exception e) {
								// If the config lookup itself fails, the tip still gets its close
								// listener so it can be dismissed.
								bindCloseListener();
								return;
							}
						}
						// Close handling is bound only after the fade-in, which matches the back
						// press being swallowed until then.
						bindCloseListener();
					}

				});
				va.startAnimation();

				// onShown fires right after the fade-in starts, before any tip content is
				// inflated.
				listener1.onShown();
			}

			@Override
			protected void destroy() {
				super.destroy();
				Logger.log("LikeButtonPanel", "likeplus tip end");
				getRootView().clearAnimation();
				// The slot is freed only after the base teardown, then the listener is told, so a
				// new showTip from onDismissed can proceed.
				currentTip = null;
				listener1.onDismissed();
			}
		};
		// The listener is prepared before the tip is handed to the main tabs.
		listener.onPrepare();
		tabsController.addSubPanel(currentTip);
	}
}
