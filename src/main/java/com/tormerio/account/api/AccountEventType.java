/*
 * Event kinds: succeeded and failed pairs matching the six actions, plus kick-out and transfer
 * notices.
 */
package com.tormerio.account.api;

public enum AccountEventType
{
  SIGNIN_SUCCEEDED,  SIGNIN_FAILED,  BIND_SUCCEEDED,  BIND_FAILED,  UNBIND_SUCCEEDED,  UNBIND_FAILED,  LOGOUT_SUCCEEDED,  LOGOUT_FAILED,  VALIDATE_SUCCEEDED,  VALIDATE_FAILED,  UPDATE_INFO_FAILED,  UPDATE_INFO_SUCCEEDED,  SUB_ACCOUNT_KICKED_OUT,  MAIN_ACCOUNT_KICKED_OUT,  MAIN_ACCOUNT_TRANSFER;
}
