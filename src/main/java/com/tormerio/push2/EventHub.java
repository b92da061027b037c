/*
 * Process-wide Observable that forwards push tags to registered observers. Received and clicked
 * events travel the same way, so observers see only the Long tag.
 */
package com.tormerio.push2;

import java.util.Observable;
import java.util.Observer;

public class EventHub extends Observable {

	public static EventHub getInstance() {
		return EventHubHolder.instance;
	}

	public void notifyReceived(Long tag) {
		// Without setChanged, notifyObservers would deliver nothing.
		super.setChanged();
		this.notifyObservers(tag);
		clearChanged();
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
	}

	public void notifyClicked(Long tag) {
		super.setChanged();
		this.notifyObservers(tag);
		clearChanged();
	}

}
