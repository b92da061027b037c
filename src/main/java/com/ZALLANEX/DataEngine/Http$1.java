package com.ZALLANEX.DataEngine;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class Http$1 implements HostnameVerifier
{
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
      session.getPeerHost();
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
