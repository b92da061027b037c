/*
 * Marks the screen on in the owner, which stops flashLed from posting, and cancels the LED
 * notification that flashLed may have posted.
 */
package com.galmelin.instamessage.free.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.util.Logger;

class ScreenOnReceiver extends BroadcastReceiver 
{
	final AlertManager2 owner;
	
	ScreenOnReceiver(AlertManager2 owner){
		this.owner = owner;
	}
	
    @Override
	public void onReceive(Context context, Intent intent) {
    	Logger.log("SCREEN_ON");
    	owner.screenOn = true;//set screen on
    	owner.cancelLed();//turn off the blink led
	}
}
