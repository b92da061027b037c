package com.galmelin.instamessage.free.alert;

import android.media.SoundPool;

//Callback called after a sound passed to load() has been loaded
//Play the sound immediately
class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

	final AlertManager2 owner;
	
	SoundLoadListener(AlertManager2 owner) {
		this.owner = owner;
	}
	
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Plays each loaded sample once, at full volume on both channels, priority 1, no loop,
		// normal rate.
		owner.soundPool.play(sampleId, 1, 1, 1, 0, 1);
	}
}
