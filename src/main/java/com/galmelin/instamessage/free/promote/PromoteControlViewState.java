/*
 * Lists the five states the promotion control view can be in.
 */
package com.galmelin.instamessage.free.promote;

public enum PromoteControlViewState
{
    PromoteMeControlViewState_Loading, 
    PromoteMeControlViewState_ConnectionError, 
    PromoteMeControlViewState_NoPhotos, 
    PromoteMeControlViewState_Single, 
    PromoteMeControlViewState_Multi;
}
