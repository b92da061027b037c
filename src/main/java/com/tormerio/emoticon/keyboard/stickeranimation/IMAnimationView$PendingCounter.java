package com.tormerio.emoticon.keyboard.stickeranimation;

/**
 * Counts the frames that are still loading.
 */
class IMAnimationView$PendingCounter {
  /**
   * Goes down on each load success or failure; completion runs at zero.
   */
  int remaining;
  final IMAnimationView owner;

  IMAnimationView$PendingCounter(IMAnimationView iMAnimationView) {
    owner = iMAnimationView;
  }
}
