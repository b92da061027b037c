/*
 * Progress of a controller session; only encoding completion sets FINISHED.
 */
package com.galmelin.instamessage.free.chat.audio;

enum  WorkState{
    INITED, RUNNING, FINISHED
}
