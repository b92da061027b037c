package com.tormerio.instagram.net.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelegatingInputStream extends InputStream
{
    private static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[0]);
    private final InputStream stream;

    public DelegatingInputStream()
    {
        this(EMPTY_STREAM);
    }

    public DelegatingInputStream(InputStream stream)
    {
        this.stream = stream;
    }

    public int available()
            throws IOException
    {
        return this.stream.available();
    }

    // Closing is ignored so the wrapped stream stays open
    public void close()
    {
    }

    public boolean equals(Object object)
    {
        return this.stream.equals(object);
    }

    public int hashCode()
    {
        return this.stream.hashCode();
    }

    public void mark(int readLimit)
    {
        this.stream.mark(readLimit);
    }

    public boolean markSupported()
    {
        return this.stream.markSupported();
    }

    public int read()
            throws IOException
    {
        return this.stream.read();
    }

    public int read(byte[] buffer)
            throws IOException
    {
        return this.stream.read(buffer);
    }

    public int read(byte[] buffer, int offset, int count)
            throws IOException
    {
        return this.stream.read(buffer, offset, count);
    }

    public void reset()
            throws IOException
    {
        this.stream.reset();
    }

    public long skip(long count)
            throws IOException
    {
        return this.stream.skip(count);
    }

    public String toString()
    {
        return this.stream.toString();
    }
}
