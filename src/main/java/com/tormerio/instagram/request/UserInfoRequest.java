package com.tormerio.instagram.request;

import android.text.TextUtils;

import com.tormerio.instagram.api.AuthManager;
import com.tormerio.instagram.api.RequestCallback;
import com.tormerio.instagram.api.Visibility;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.impl.SessionManager;
import com.tormerio.instagram.data.UserInfo;

import org.json.JSONObject;

public class UserInfoRequest extends BaseInstagramRequest
{
    private String loggedInUsername;

    public UserInfoRequest(String user, RequestCallback callback)
    {
        super(user);
        setListener(callback);
    }

    public String parseErrorType(JSONObject json)
    {
        String str = super.parseErrorType(json);
        if (str.isEmpty())
            if (isPrivate())
            {
                UserInfo userInfo = new UserInfo(json, Visibility.PRIVATE);
                if ((userInfo != null) && (userInfo.isPrivate() != null) && (userInfo.isPrivate().booleanValue()) && (!this.targetUser.equals(this.loggedInUsername)))
                    str = "PrivateUserException";
            }
            else
            {
                str = "";
            }
        return str;
    }

    public void start()
    {
        boolean isSelf;
        String token;
        this.loggedInUsername = AuthManager.getInstance().getCurrentUsername();
        isSelf = TextUtils.equals(this.targetUser, this.currentUserId);
        token = SessionManager.getExistingInstance().getSessionToken();
        if (!isPrivate())
        {
            if (isSelf)
                this.url =  ("https://api.instagram.com/v1/" + String.format("users/self?access_token=%s", new Object[]{token}));
            else
                this.url =  ("https://api.instagram.com/v1/" + String.format("users/%s?access_token=%s", new Object[]{this.targetUser, token}));
        }
        else
            this.url =  ("https://i.instagram.com/api/v1/" + String.format("users/%s/info", new Object[]{this.targetUser}));
        sendRequest(HttpMethod.GET, null);
    }

    public void handleResult(Object result)
    {
        UserInfo userInfo = new UserInfo((JSONObject)result, isPrivate() ? Visibility.PRIVATE : Visibility.PUBLIC);
        this.listener.onSuccess(this, userInfo);
    }
}
