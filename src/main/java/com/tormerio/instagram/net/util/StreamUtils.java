package com.tormerio.instagram.net.util;

import java.io.Closeable;

public final class StreamUtils
{
    // Null is ignored and a failing close is swallowed, so it can run in finally blocks
    public static void close(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (Exception exception)
        {
        }
    }
}
