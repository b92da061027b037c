package com.galmelin.instamessage.free.explore;

import java.util.ArrayList;

/**
 * onLoaded gets one page of filtered profiles sorted by distance. isLastPage is true when the
 * server returned fewer than the fetch count.
 */
public interface NearbyCallback {
   void onFailed();

   void onLoaded(ArrayList profiles, boolean isLastPage);
}
