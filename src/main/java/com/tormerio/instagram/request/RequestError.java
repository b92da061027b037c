package com.tormerio.instagram.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestError
{
    public static int ERROR_CODE_UNKNOWN = -10000;
    private String detailDesc;
    private String errorType;

    public RequestError()
    {
    }

    public RequestError(String type, String description)
    {
        this.errorType = type;
        this.detailDesc = description;
    }

    public String getErrorType()
    {
        return this.errorType;
    }

    public boolean parseFrom(String value)
    {
        try
        {
            JSONObject json = new JSONObject(value);
            this.errorType = json.optString("errorType");
            this.detailDesc = json.optString("detailDesc");
            return true;
        }
        catch (Exception exception)
        {
        }
        return false;
    }

    public String toString()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("errorType", this.errorType);
            json.put("detailDesc", this.detailDesc);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        return json.toString();
    }
}
