/*
 * Two session states; AccountInfo saves the name and reads it back ignoring case.
 */
package com.tormerio.account.api;

public enum SessionState
{
  VALID,  INVALID;
}
