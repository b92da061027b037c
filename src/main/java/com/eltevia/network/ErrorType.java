/*
 * Categories of failure an error response can carry.
 */
package com.eltevia.network;

public enum ErrorType {
    ACCESS_TOKEN_INVALID, NETWORK_FAILURE, USER_OFFLINE, KICKOFF, COMPLAIN
}
