package com.galmelin.instamessage.free.account;

import com.galmelin.instamessage.free.chat.bubble.ChatBubbleExpiredBanner;
import com.galmelin.instamessage.free.chat.bubble.ExpiredBannerStatus;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the expired-banner status in step with premium. Losing premium resets only a PREMIUM
 * status and leaves other states alone. getProfile() must not return null here.
 */
class UserSyncManager$6 implements Observer
{
  final UserSyncManager outer;

  UserSyncManager$6(UserSyncManager userSyncManager)
  {
    outer = userSyncManager;
  }

  @Override
  public void update(Observable observable, Object data)
  {
    if (AccountManager.getProfile().isPremium())
      ChatBubbleExpiredBanner.setStatus(ExpiredBannerStatus.PREMIUM);
    else if (ChatBubbleExpiredBanner.getStatus() == ExpiredBannerStatus.PREMIUM) {
      ChatBubbleExpiredBanner.setStatus(ExpiredBannerStatus.NORMAL_NOTSHOW);
    }
    this.outer.refreshUi();
  }
}
