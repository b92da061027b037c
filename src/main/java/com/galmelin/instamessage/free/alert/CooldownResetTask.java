/*
 * Runs after the 3000 ms cooldown and sets the owner's ready flag under its shared lock.
 */
package com.galmelin.instamessage.free.alert;

class CooldownResetTask implements Runnable {

	final AlertManager2 owner;
	
	CooldownResetTask(AlertManager2 owner) {
		this.owner = owner;
	}
	
	public void run() {
		synchronized(owner.lock) {
			owner.readyToAlert = true;
		}
	}
}
