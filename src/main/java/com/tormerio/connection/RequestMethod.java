package com.tormerio.connection;

public enum RequestMethod {
    GET, POST
}
