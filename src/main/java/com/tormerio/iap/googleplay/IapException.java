package com.tormerio.iap.googleplay;

public class IapException extends Exception {
}
