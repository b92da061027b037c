/*
 * Holds the single EventHub, created when this class first initializes.
 */
package com.tormerio.push2;

class EventHubHolder {
	static final EventHub instance = new EventHub();
}
