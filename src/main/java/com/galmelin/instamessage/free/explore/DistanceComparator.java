/*
 * Orders user profiles by ascending distance; NearbyLoader uses it to sort each fetched page
 * nearest first.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;

import java.util.Comparator;

class DistanceComparator implements Comparator {
   final NearbyLoader loader;


    DistanceComparator(NearbyLoader loader) {
      this.loader = loader;
   }

   public int compareDistance(UserProfile ref1, UserProfile ref2) {
      // Compares rather than subtracts, so 0.4 against 0.9 still gives -1.
      return ref1.distance > ref2.distance ? 1 : (ref1.distance < ref2.distance ? -1 : 0);
   }

   @Override
   public int compare(Object first, Object second) {
      return this.compareDistance((UserProfile)first, (UserProfile)second);
   }
}
