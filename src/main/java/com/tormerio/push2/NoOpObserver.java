/*
 * Observer that ignores every update from any Observable.
 */
package com.tormerio.push2;

import java.util.Observable;
import java.util.Observer;

public class NoOpObserver implements Observer {

	@Override
	public void update(Observable observable, Object data) {
	}
}
