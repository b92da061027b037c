/*
 * The six account operations, keys for setActionHandler and ActionDataHandler callbacks.
 */
package com.tormerio.account.api;

public enum AccountAction
{
  SIGNIN,  LOGOUT,  BIND,  UNBIND,  UPDATE,  VALIDATE;
}
