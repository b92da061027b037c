/*
 * Sets up the screen where a new user fills in their profile. It places four field sub-panels in
 * the layout's holder and forwards the global LOGIN_USER_PROFILE_FINISHED event onto this page's
 * own bus as PROFILE_EVENT_USERQUERY_FINISHED, together with the current profile. Tapping the
 * header icon finishes the page. If the saved profile has no gender yet, a blocking progress panel
 * is shown first, and the gender from remote config is sent to the server. Success or failure, the
 * parent panel is then dismissed and onDone runs. Soft-input resize mode is set in onCreate and
 * replaced in destroy.
 */
package com.galmelin.instamessage.free.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.profile.body.section.AboutField;
import com.galmelin.instamessage.free.profile.body.section.BirthdayField;
import com.galmelin.instamessage.free.profile.body.section.GenderField;
import com.galmelin.instamessage.free.profile.body.section.HobbyField;
import com.eltevia.events.EventBus;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.Panel;
import com.eltevia.network.ResponseListener;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 创建用户信息
 */
public class CreateProfilePage extends Panel {

	/**
	 * The sections are added to the layout in this order: GenderField, BirthdayField, HobbyField,
	 * then AboutField.
	 */
	private GenderField photoSection;
	private BirthdayField nameSection;
	private HobbyField bioSection;
	private AboutField genderSection;
	/**
	 * Runs after the page dismisses its parent, and may be null.
	 */
	Runnable onDone;
	private final EventBus observer = new EventBus();

	public CreateProfilePage(Context context) {
		super(context, R.layout.create_profile);
		// Gives this page a private event bus, separate from MainApplication.eventBus.
		this.setBus(observer);
	}

	/**
	 * 是否开启补充资料页。
	 */
	public static boolean isProfileEnabled() {
		Map<String, Object> map = loadConfig();
		if (map != null) {
			try {
				return Boolean.parseBoolean(map.get("Enable").toString());
			} catch (Exception e) {
			}
		}
		return true;
	}

	private static Map<String, Object> loadConfig() {
		try {
			return RemoteConfigReader.getMap("CreateProfile");
		} catch (Exception e) {
		}
		return null;
	}

	public static String getDefaultGender() {
		Map<String, Object> map = loadConfig();
		if (map != null) {
			try {
				return map.get("DefaultGender").toString();
			} catch (Exception e) {
			}
		}
		// Used when the "DefaultGender" config is missing or unreadable.
		return "m";
	}

	public void setOnDone(Runnable r) {
		this.onDone = r;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		FlurryReporter.endEvent("Create_Profile_Show");
		this.getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		findHolder().setIconButton(new View.OnClickListener() {
			final void finish() {
				getParentPanel().dismissPanel(false);
				if (onDone != null) {
					onDone.run();
				}
			}

			@Override
			public void onClick(View view) {
				FlurryReporter.endEvent("Create_Profile_Done_Clicked");
				if (!TextUtils.isEmpty(AccountManager.getProfile().attributes.gender)) {
					finish();
				} else {
					final String defaultGender = getDefaultGender();
					final Panel progress = new Panel(getContext(), R.layout.transparent_progress);
					// Disabling dismissal blocks the user until the request answers.
					progress.setDismissState(DismissState.DISABLED);
					presentNoAnim(progress);
					ApiRequests.setAttributeValue("gender", defaultGender, new ResponseListener() {

						@Override
						public void onSuccess(Object response) {

							// The gender is updated locally and saved only after the server
							// accepts it.
							AccountManager.getProfile().attributes.gender = defaultGender;
							AccountManager.saveProfile(AccountManager.getProfile());
							progress.dismiss();
							finish();
						}

						@Override
						public void onFail(int errorCode, boolean isRetry,
												   String errMsg) {
							// On failure the page still closes, and the local gender stays empty.
							progress.dismiss();
							finish();
						}
					}).start();
				}
			}
		});
		findHolder().setIconResource(R.drawable.selector_back_create_profile);
		findHolder().setTitle(getContext().getString(R.string.create_profile));
		LinearLayout sectionHolder = (LinearLayout) getRootView().findViewById(R.id.profile_linearlayout);

		photoSection = new GenderField(this.getContext(),
				ProfileType.ME_ROOT);
		this.addSubPanel(photoSection, sectionHolder);

		nameSection = new BirthdayField(this.getContext(),
				ProfileType.ME_ROOT);
		this.addSubPanel(nameSection, sectionHolder);

		bioSection = new HobbyField(this.getContext(),
				ProfileType.ME_ROOT);
		this.addSubPanel(bioSection, sectionHolder);

		genderSection = new AboutField(this.getContext(),
				ProfileType.ME_ROOT);
		this.addSubPanel(genderSection, sectionHolder);
		MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED",
				new Observer() {
					public void update(Observable observable,
									   Object profileType) {

						CreateProfilePage.this.sendEvent(
								"PROFILE_EVENT_USERQUERY_FINISHED",
								AccountManager.getProfile());
					}
				});
	}

	@Override
	protected void destroy() {
		// Hides the keyboard and stops window resizing for the screens that follow.
		this.getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		super.destroy();
	}

}
