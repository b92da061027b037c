package com.galmelin.instamessage.free.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.text.TextUtils;

import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.settings.notification.NotificationSettings;
import com.eltevia.events.MainApplication;
import com.eltevia.util.RepeatTimer;

//Used to check the system configuration and decide if alert feedback can be given
//Also used to play specified sound for push notification
public class AlertManager2 {
	
	/**
	 * Eagerly created. Construction registers screen receivers on MainApplication, so the
	 * application instance must exist on first access.
	 */
	private static AlertManager2 instance = new AlertManager2();
	public static AlertManager2 getInstance() { return instance; }
	
	final Object lock = new Object();
	
	/**
	 * At most one sound stream plays at a time.
	 */
	SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);	
	boolean readyToAlert = true;
	boolean screenOn = true;
	
	public AlertManager2() {
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
		MainApplication.getInstance().registerReceiver(new ScreenOnReceiver(this), new IntentFilter(Intent.ACTION_SCREEN_ON));
		MainApplication.getInstance().registerReceiver(new ScreenOffReceiver(this), new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Playback starts in SoundLoadListener once loading completes. Every call loads the resource
	 * again.
	 */
	void loadSound(int resId) {
		soundPool.load(MainApplication.getInstance(), resId, 1);
	}
	
	final void cancelLed() {
		NotificationManager mNM = (NotificationManager) IMApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 10000 is reserved for the LED-only notification, separate from push notifications at
		// id 0.
		mNM.cancel(10000);
	}
	
	final void vibrate() {
		Vibrator v = (Vibrator) MainApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		// Starts immediately, 400 ms on, 100 ms off, 400 ms on. The -1 means no repeat.
		long[] pattern = {0, 400, 100, 400};
	    v.vibrate(pattern, -1);
	}
	
	// Returns 0 if not found
    public int getSoundResId(String sound_name){
    	int resId = 0;
   		if (TextUtils.isEmpty(sound_name)){
    		return 0;
    	}

   		// "ding.mp3" becomes "ding", since raw resource names have no extension. A name starting
   		// with "." is left unchanged.
   		if(sound_name.indexOf(".") > 0){
   			sound_name = sound_name.substring(0, sound_name.indexOf("."));
   		}
   		
		try {
			resId = MainApplication.getInstance().getResources().getIdentifier(sound_name, "raw", MainApplication.getInstance().getPackageName());
		} catch (Exception e) {
			resId = 0;
		}
        return resId;
    }
	
    //load and play alert sound on UI thread
	public void playAlertSound(final String soundName) {
		MainApplication.runOnMainThread(new AlertTask(this, soundName));
	}

	//atomic method to prevent multiple threads entering this method
	//At any moment, only one thread can set the readyToAlert variable
	public boolean tryStartCooldown() {
		synchronized (lock) {
			if (readyToAlert) {
				readyToAlert = false;
				// CooldownResetTask sets the flag back after 3000 ms, limiting alerts to one per 3
				// seconds.
				RepeatTimer.scheduleOnceAfter(new CooldownResetTask(this), 3000);
				return true;
			}
		}
		return false;
	}
	
	//atomic method to read the readyToAlert variable 
	public boolean isReady() {
		synchronized (lock) {
			return readyToAlert;
		}
	}
	
	public void flashLed() {
		// The LED is used only while the screen is off. Either screen broadcast clears it.
		if (!screenOn) {
			 if (NotificationSettings.isInAppLightOn()) {
				 Notification note = new Notification() ;
				 note.ledARGB = 0xFF00FF00 ;
				 note.flags = Notification.FLAG_SHOW_LIGHTS ;
				 note.ledOnMS = 600; // Set led blink
				 note.ledOffMS = 800;
				 NotificationManager mNM = (NotificationManager) IMApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				 mNM.notify(10000, note);
			 } 
		}
	}
}
