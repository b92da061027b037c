/*
 * Callback contract: one finish signal and one five-string result delivery.
 */
package com.galmelin.instamessage.free.explore;

interface LbsOffCallback {
   void onFinished();

   void onResult(String first, String second, String third, String fourth, String fifth);
}
