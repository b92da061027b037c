/*
 * Carries a verification reply to uploadReceipt: parsed status and values on success, code and
 * text on failure.
 */
package com.tormerio.iap.verify;

interface UploadCallback
{
  void onSuccess(String uid, String url, int statusCode);
  
  void onFailure(int statusCode, String message);
}
