package com.tormerio.instagram.net.util;

import android.os.Message;

public final class MessageSender
{
    public static void send(Message message)
    {
        try
        {
            message.sendToTarget();
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
