package com.tormerio.instagram.request;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.util.ConfigManager;
import com.tormerio.util.Logger;
import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventType;
import com.tormerio.instagram.api.AuthRequest;
import com.tormerio.instagram.api.RequestCallback;
import com.tormerio.instagram.api.Visibility;
import com.tormerio.instagram.http.HttpRequest;
import com.tormerio.instagram.http.ResultListener;
import com.tormerio.instagram.http.TaskTimer;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.impl.AuthCallback;
import com.tormerio.instagram.impl.SessionManager;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseInstagramRequest extends AuthRequest
        implements ResultListener
{
    AuthCallback cookieCallback;
    protected String currentUserId = "";
    boolean canceled = false;
    protected HttpRequest connection;
    protected RequestCallback listener;
    TaskTimer pendingTask;
    protected int timeout = 30000;

    protected String targetUser = "";
    protected String url = "";
    protected Visibility visibility = SessionManager.getExistingInstance().getRequestApiMode();

    public BaseInstagramRequest(String user)
    {
        this.currentUserId = SessionManager.getExistingInstance().getCurrentUsername();
        this.visibility = SessionManager.getExistingInstance().getRequestApiMode();
        this.timeout = 30000;
        if (TextUtils.equals(user, "self"))
        {
            this.targetUser = this.currentUserId;
            return;
        }
        this.targetUser = user;
    }

    private void handleError(final RequestError error)
    {
        if (error != null)
        {
            final Handler handler = new Handler();
            if (error.getErrorType() == "NoCookies")
            {
                Logger.log("no cookie and need re auth");
                this.cookieCallback = new AuthCallback()
                {
                    public void onAuthEvent(final AuthEvent event)
                    {
                        SessionManager.getExistingInstance().removeAuthCallback(BaseInstagramRequest.this.cookieCallback);
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                if (!BaseInstagramRequest.this.canceled)
                                {
                                    Logger.log("onInstagramFetchCookiesFinished");
                                    if (event.getEventType() == AuthEventType.AUTH_SUCCEEDED)
                                    {
                                        BaseInstagramRequest.this.start();
                                    }
                                    else
                                    {
                                        RequestError authError;
                                        if ((event.getException() != null) && (event.getException().contains("isCanceled")))
                                            authError = new RequestError("RequestInvalidException", "The user who send the request is invalid, maybe when the request was sent  the user has logged out.");
                                        else if (event.getException() != null)
                                            authError = new RequestError(event.getException(), "");
                                        else
                                            authError = new RequestError("NetWorkErrorException", "network error");
                                        BaseInstagramRequest.this.onFailure(RequestError.ERROR_CODE_UNKNOWN, true, authError.toString());
                                    }
                                }
                            }
                        });
                    }
                };
                SessionManager.getExistingInstance().addAuthCallback(this.cookieCallback);
                SessionManager.getExistingInstance().clearSession();
                return;
            }
            if (this.pendingTask != null)
                this.pendingTask.cancel();
            this.pendingTask = TaskTimer.schedule(new Runnable()
            {
                public void run()
                {
                    BaseInstagramRequest.this.onFailure(RequestError.ERROR_CODE_UNKNOWN, true, error.toString());
                }
            });
        }
    }

    private boolean isInvalidToken(String message)
    {
        List messages;
        try
        {
            messages = ConfigManager.getInstance().getList("InstagramSDK", "InvalidAccessTokenMessage");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            messages = null;
        }
        if (messages != null)
        {
            Iterator iterator = messages.iterator();
            while (iterator.hasNext())
            {
                if (TextUtils.equals((String) iterator.next(), message))
                    return true;
            }
        }
        return false;
    }

    private RequestError validate()
    {
        RequestError error = null;
        if (!TextUtils.equals(this.currentUserId, SessionManager.getExistingInstance().getCurrentUsername()))
        {
            error = new RequestError("RequestInvalidException", "The user who send the request is invalid, maybe when the request was sent  the user has logged out.");
        }
        else
        {
            String token = SessionManager.getExistingInstance().getSessionToken();
            if ((this.visibility == Visibility.PUBLIC) && (TextUtils.isEmpty(token)))
                error = new RequestError("LoginRequiredException", "Login needed");
            else if ((this.visibility == Visibility.PRIVATE) && (!hasCookie()))
                error = new RequestError("NoCookies", "No Cookies");
        }
        return error;
    }

    private boolean hasCookie()
    {
        return !TextUtils.isEmpty(SessionManager.getExistingInstance().getCookie());
    }

    public String parseErrorType(JSONObject json)
    {
        String str = "";
        boolean isPrivateApi = isPrivate();
        if (!isPrivateApi)
        {
            String errorMessage = json.optString("error_message");
            if (isInvalidToken(errorMessage))
                str = "LoginRequiredException";
            if (TextUtils.equals(errorMessage, "you cannot view this resource"))
                str = "PrivateUserException";
            if (TextUtils.equals(errorMessage, "you cannot like this media"))
                str = "PrivateUserException";
        }
        else
        {
            String message = json.optString("message");
            if (TextUtils.equals(json.optString("status"), ""))
            {
                JSONObject friendshipStatus = json.optJSONObject("friendship_status");
                if (friendshipStatus != null && friendshipStatus.optBoolean("blocking"))
                    str = "PrivateUserException";
            }
            else if (TextUtils.equals(json.optString("status"), "fail"))
            {
                if (TextUtils.equals(message, "login_required"))
                    str = "LoginRequiredException";
                else if (TextUtils.equals(message, "feedback_required"))
                    str = "FeedbackRequiredException";
                else if ("checkpoint_required".equalsIgnoreCase(message))
                    str = "CheckPointRequiredException";
                else if (TextUtils.equals(message, "Sorry, too many requests. Please try again later."))
                    str = "TooManyRequestsException";
                else if (TextUtils.equals(message, "Not authorized to view user"))
                    str = "PrivateUserException";
                else if (TextUtils.equals(message, "Feed item unavailable"))
                    str = "PrivateUserException";
                else if (TextUtils.equals(message, "You do not have permission to like this media"))
                    str = "NoPermissionToLikeException";
                else if (TextUtils.equals(message, "Sorry, you cannot like this media"))
                    str = "PrivateUserException";
                else if (isInvalidToken(message))
                    str = "LoginRequiredException";
                else if (TextUtils.equals(json.optString("feedback_message"), "This account can't be followed right now. We restrict certain content and actions to protect our community. Tell us if you think we made a mistake."))
                    str = "CannotBeFollowedRightnowException";
            }
        }
        return str;
    }

    public abstract void start();

    // A canceled request reports nothing: its connection, a scheduled failure and a wait for
    // a new session are all dropped.
    public void cancel()
    {
        this.canceled = true;
        if (this.connection != null)
            this.connection.cancel();
        if (this.pendingTask != null)
            this.pendingTask.cancel();
        if (this.cookieCallback != null)
            SessionManager.getExistingInstance().removeAuthCallback(this.cookieCallback);
    }

    public void onFailure(int code, boolean isInternal, String response)
    {
        String str = "";
        if (code == RequestError.ERROR_CODE_UNKNOWN)
        {
            RequestError error = new RequestError();
            if (error.parseFrom(response))
                str = error.getErrorType();
        }
        else
        {
            JSONObject json = null;
            try
            {
                json = new JSONObject(response);
            }
            catch (Exception exception)
            {
                // response is not JSON
            }
            if (json != null)
                str = parseErrorType(json);
            else if (TextUtils.equals(response, "Connection Timeout"))
                str = "TimeoutException";
            else
                str = "NetWorkErrorException";
        }
        this.listener.onFailure(this, str, response);
    }

    public void setVisibility(Visibility newVisibility)
    {
        this.visibility = newVisibility;
    }

    public void setListener(RequestCallback cb)
    {
        this.listener = cb;
    }

    protected void sendRequest(HttpMethod method, JSONObject params)
    {
        this.canceled = false;
        RequestError error = validate();
        if (error != null)
        {
            handleError(error);
            return;
        }
        this.connection = InstagramConnectionUtil.createRequest(isPrivate(),
                url, params, method, this);
        Logger.log("start connection: private?" + isPrivate() + " url:" + (url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***")) + " needEncodeParam:" + (params != null) + " method:" + method);
        this.connection.setTimeout(this.timeout);
        this.connection.start();
    }

    public void onSuccess(Object result)
    {
        String str = "";
        JSONObject json = null;
        try
        {
            json = new JSONObject(result.toString());
        }
        catch (Exception e)
        {
            // result is not JSON
        }
        if (json != null)
            str = parseErrorType(json);
        if (!TextUtils.isEmpty(str))
            this.listener.onFailure(this, str, result.toString());
        else
            handleResult(result);
    }

    public abstract void handleResult(Object obj);

    protected boolean isPrivate()
    {
        return this.visibility == Visibility.PRIVATE;
    }
}
