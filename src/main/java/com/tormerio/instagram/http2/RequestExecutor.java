package com.tormerio.instagram.http2;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.methods.HttpRequestBase;

import com.tormerio.instagram.net.util.MessageSender;
import com.tormerio.instagram.net.util.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

class RequestExecutor {
    private boolean dispatchOnMain;
    private ResponseListener listener;
    private Handler handler;

    RequestExecutor(ResponseListener responseListener, Handler messageHandler, boolean isMainthread) {
        this.handler = messageHandler;
        this.listener = responseListener;
        this.dispatchOnMain = isMainthread;
    }

    private void notifyDataDownloaded(byte[] data, RequestParams params)
    {
        if (!this.dispatchOnMain)
        {
            ResponseDispatcher dispatcher = new ResponseDispatcher(params.getRequest(), EventType.DataDownloaded, this.listener);
            dispatcher.setData(data);
            Message message = Message.obtain(this.handler, dispatcher);
            MessageSender.send(message);
            return;
        }
        if (!params.getRequest().isCancelled())
            this.listener.onDataDownloaded(params.getRequest(), data);
    }

    public void notifyResponseReceived(int statusCode, String responseMessage, Map headers, RequestParams params)
    {
        if (!this.dispatchOnMain)
        {
            ResponseDispatcher dispatcher = new ResponseDispatcher(params.getRequest(), EventType.ResponseReceived, this.listener);
            dispatcher.setResponse(statusCode, responseMessage, headers);
            Message message = Message.obtain(this.handler, dispatcher);
            MessageSender.send(message);
            return;
        }
        if (!params.getRequest().isCancelled())
            this.listener.onResponseReceived(params.getRequest(), statusCode, responseMessage, headers);
    }

    public void notifyConnectionSuccess(RequestParams params)
    {
        if (!this.dispatchOnMain)
        {
            ResponseDispatcher dispatcher = new ResponseDispatcher(params.getRequest(), EventType.ConnectionSuccess, this.listener);
            Message message = Message.obtain(this.handler, dispatcher);
            MessageSender.send(message);
            return;
        }
        if (!params.getRequest().isCancelled())
            this.listener.onConnectionSuccess(params.getRequest());
    }

    public void readResponse(InputStream inputStream, RequestParams params)
    {
        try
        {
            if (inputStream != null)
            {
                byte[] buffer = new byte[params.bufferSize];
                while (true)
                {
                    int read = inputStream.read(buffer);
                    if (read == -1)
                        return;
                    if (params.getRequest().isCancelled())
                        throw new Exception("canceled");
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    notifyDataDownloaded(chunk, params);
                }
            }
        }
        catch (Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    public void readEntity(InputStream inputStream, RequestParams params, HttpRequestBase request)
            throws IOException
    {
        if (inputStream != null)
        {
            byte[] buffer = new byte[params.bufferSize];
            int s;
            while ((s = inputStream.read(buffer)) != -1) {
                byte[] chunk = new byte[s];
                System.arraycopy(buffer, 0, chunk, 0, s);
                notifyDataDownloaded(chunk, params);
            }
        }
    }

    public void writeRequest(OutputStream outputStream, RequestParams params)
    {
        try
        {
            if (outputStream != null)
            {
                if (params.body != null)
                {
                    if (params.getRequest().isCancelled())
                        throw new Exception("canceled");
                    outputStream.write(params.body);
                    outputStream.flush();
                    if (!this.dispatchOnMain)
                    {
                        ResponseDispatcher dispatcher = new ResponseDispatcher(params.getRequest(), EventType.RequestSended, this.listener);
                        dispatcher.setBytesSent(params.body.length);
                        Message message = Message.obtain(this.handler, dispatcher);
                        MessageSender.send(message);
                    }
                    else if (!params.getRequest().isCancelled())
                    {
                        this.listener.onRequestSent(params.getRequest(), params.body.length);
                    }
                }
                else if (params.file != null)
                {
                    FileInputStream fileInputStream = new FileInputStream(params.file);
                    byte[] buffer = new byte[params.fileBufferSize];
                    while (true)
                    {
                        int read = fileInputStream.read(buffer);
                        if (read == -1)
                        {
                            outputStream.flush();
                            StreamUtils.close(fileInputStream);
                            break;
                        }
                        if (params.getRequest().isCancelled())
                            throw new Exception("canceled");
                        outputStream.write(buffer, 0, read);
                        if (!this.dispatchOnMain)
                        {
                            ResponseDispatcher dispatcher = new ResponseDispatcher(params.getRequest(), EventType.RequestSended, this.listener);
                            dispatcher.setBytesSent(read);
                            Message message = Message.obtain(this.handler, dispatcher);
                            MessageSender.send(message);
                        }
                        else if (!params.getRequest().isCancelled())
                        {
                            this.listener.onRequestSent(params.getRequest(), read);
                        }
                    }
                }
                StreamUtils.close(outputStream);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    public void notifyConnectionFail(Exception exception, RequestParams params)
    {
        if (!this.dispatchOnMain)
        {
            ResponseDispatcher dispatcher = new ResponseDispatcher(params.getRequest(), EventType.ConnectionFail, this.listener);
            dispatcher.setError(exception);
            Message message = Message.obtain(this.handler, dispatcher);
            MessageSender.send(message);
            return;
        }
        if (!params.getRequest().isCancelled())
            this.listener.onConnectionFail(params.getRequest(), exception);
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
