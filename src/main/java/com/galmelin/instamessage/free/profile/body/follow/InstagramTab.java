/*
 * Its ordinal is used as the card index in InstagramPanel.
 */
package com.galmelin.instamessage.free.profile.body.follow;

enum InstagramTab {
	photos,
	followers,
	following;
}
