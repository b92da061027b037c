package com.galmelin.instamessage.free.alert;

import com.galmelin.instamessage.free.chat.audio.AudioState;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.settings.notification.NotificationSettings;
import com.galmelin.instamessage.free.view.HSVideoView;

//On the UI thread, play a specified sound and/or generate feedback to the user
class AlertTask implements Runnable {

	final AlertManager2 owner;
	private final String soundName;
	
	AlertTask(AlertManager2 owner, String soundName) {
		this.owner = owner;
		this.soundName = soundName;
	}

	public void run() {
		
		// The LED flashes even when sound and vibration are suppressed below.
		owner.flashLed();	
		
		// Avoids interrupting voice message playback, recording or video.
		if (VoiceMessageManager.getInstance().getState() == AudioState.PLAYING 
				|| VoiceMessageManager.getInstance().getState() == AudioState.RECORDING
				|| HSVideoView.isAnyPlaying()) {
			return; //can't play alert sound or vibration
		}
		
		if (!NotificationSettings.isInAppSoundOn() && !NotificationSettings.isInAppVibrationOn()) {
			return; //no action need to run
		}
		
		// The cooldown is claimed only after the checks above. A suppressed alert therefore
		// doesn't block the next one for 3 seconds.
		if (!owner.tryStartCooldown()) {
			return; //cooldown period still active
		}
		
		if (NotificationSettings.isInAppSoundOn()) {
			int soundResId = owner.getSoundResId(soundName);
			if (soundResId != 0) {
				owner.loadSound(soundResId);
			}
		}
		
		if (NotificationSettings.isInAppVibrationOn()) {
			owner.vibrate();
		}
	}
}
