/*
 * Frame timer with frame and loop counters; reset stops it, sets the counters to -1 and running to
 * false, only when a timer exists.
 */
package com.tormerio.emoticon.keyboard.stickeranimation;

import com.eltevia.util.RepeatTimer;

public class AnimationState {

  private RepeatTimer frameLoader;
  private int currentFrame;
  private int currentLoop;
  private boolean running;

  public void reset() {
    if (this.frameLoader != null) {
      this.frameLoader.stop();
      this.currentFrame = -1;
      this.currentLoop = -1;
      this.running = false;
    }

  }
}
