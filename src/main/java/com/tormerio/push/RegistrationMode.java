/*
 * Lists the choices registerByMode switches on to enable GCM, APlus or both.
 */
package com.tormerio.push;

public enum RegistrationMode {
    UNKNOWN,
    GCM_ONLY,
    APLUS_ONLY,
    GCM_OR_APLUS,
    GCM_AND_APLUS,
}
