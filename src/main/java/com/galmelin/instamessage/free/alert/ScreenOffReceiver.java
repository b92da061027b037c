/*
 * Marks the screen off in the owner so later flashLed calls may post the LED notification, and
 * clears any LED notification already shown.
 */
package com.galmelin.instamessage.free.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.util.Logger;

class ScreenOffReceiver extends BroadcastReceiver 
{
	final AlertManager2 owner;
	
	ScreenOffReceiver(AlertManager2 owner){
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("SCREEN_OFF");
		owner.screenOn = false;	//set screen off							
		owner.cancelLed();		//turn off the blink led
	}
}
