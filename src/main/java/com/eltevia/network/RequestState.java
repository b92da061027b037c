/*
 * Stages a request moves through: Init, then Running, then Finished or Failed; cancel sets
 * Canceled.
 */
package com.eltevia.network;

/**
 * Description:网络请求的状态
 */
public enum RequestState {

    Init, Running, Finished, Failed, Canceled
}
