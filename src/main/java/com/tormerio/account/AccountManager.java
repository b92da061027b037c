/*
 * Runs an account session against a remote account service: sign-in, sign-out, binding and
 * unbinding sub-accounts, updating account and device info, and validating the session. Public
 * entry points register a listener for a numbered request type and queue a message. One background
 * handler thread then runs each request in queue order, posts a signed JSON body and replaces the
 * AccountInfo session from the response. Results go back as AccountEvents posted to the main
 * looper, or to the caller's handler: first to the listeners registered for that request, then to
 * global listeners. A "SessionError" on a valid session invalidates it and becomes a main-account
 * kick-out event. Queuing a sign-in or sign-out cancels any queued validation and update, and a
 * validation is not queued while either is pending.
 */
package com.tormerio.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;
import com.tormerio.account.api.AccountEventType;
import com.tormerio.account.api.ActionDataHandler;
import com.tormerio.account.api.SessionState;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.base.AccountProviderImpl;
import com.tormerio.account.phone.PhoneAccountImpl;
import com.tormerio.account.type.Account;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.util.AccountAnalytics;
import com.tormerio.account.util.JsonUtils;
import com.tormerio.app.AppInfo;
import com.tormerio.event.DeviceTokenEvent;
import com.tormerio.event.Event;
import com.tormerio.event.EventListener;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.util.AppContext;
import com.tormerio.util.ConfigManager;
import com.tormerio.util.ListenerList;
import com.tormerio.util.Logger;
import com.tormerio.net.request.HttpMethod;
import com.tormerio.net.request.RequestTask;
import com.tormerio.net.request.SignedQueryRequest;
import com.tormerio.push.GcmRegistrar;
import com.tormerio.config.RestrictionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton account manager that also listens to app events. Each public request method only
 * records a callback and queues a message. The network work and all session replacement happen on
 * the executor thread created in the constructor.
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class AccountManager extends com.tormerio.account.api.AccountManager implements EventListener {

	// Set once by getInstance and never cleared; getCachedInstance returns it as is, so it is null
	// before the first getInstance call.
	private static AccountManager instance;
	
	// Milliseconds to wait for connect
	protected int timeoutMillis = 30000;
	
	// Always the application context (see getInstance). It is used for system services and for the
	// shared preferences named after the package, where the server time offset, device id, device
	// token and last-sent account and device info are kept.
	private Context context;
	// Handler bound to the executor thread. Its message queue, checked with hasMessages, decides
	// whether a new request is queued or only joins an already queued one of the same type.
	private Handler handler;
	// Current session, or null if nothing was loaded. Successful sign-in, bind, unbind, update and
	// validate responses replace it as a whole object, always on the executor thread.
	private AccountInfo session;
	
	/*package*/ ListenerList listeners;
	
	/*package*/ HashMap operationListeners;
	
	/*package*/ HashMap callbacksByType;

	// pending update callbacks; a cancel hands them to callbacksByType
	/*package*/ ArrayList callbacks;
	
	private AccountManager(Context context) {
		
		this.context = context;
		
		// Global listeners; every event passed to deliverEvent or notifyCallback reaches them
		// through handleSessionError, along with kick-out and main-account transfer events.
		this.listeners = new ListenerList();
		// Maps an AccountAction to the ActionDataHandlers registered for it. They add their own
		// sections to the sign-in and validate requests and get their sections of the response
		// back.
		this.operationListeners =  new HashMap<AccountAction, ListenerList>();
		// Maps a request type (the message codes) to registrations waiting for that type's result.
		// A dispatch consumes and clears the list, so each registration hears a single result.
		this.callbacksByType = new HashMap<Integer, ArrayList<Registration>>();
		// Update requests keep their one Registration here and in the message map instead of in
		// callbacksByType. It is removed when the update starts running or when its event is
		// delivered.
		this.callbacks = new ArrayList<Registration>();
		

		// Restores the stored session so getSessionState and the request guards work before any
		// network call.
		this.session = AccountInfo.load(context);
		
		// Requests run on a separate thread so that the main thread is not blocked.
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName() + " - executor" );
				 
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		Looper accountLooper = thread.getLooper();
		
		// message.what: 0 sign in, 1 sign out, 2 bind, 3 unbind, 4 update account info, 5 validate
		handler = new Handler(accountLooper) {

			@Override
			public void handleMessage(Message msg) {
				// Each case runs its request to completion on this one thread, so two requests
				// never overlap and they finish in the order they were queued.
				switch (msg.what) {
					case 0:
						signIn((Account) msg.obj);
						break;
					case 1:
						signOut();
						break;
					case 2:
					    bindAccount((Account) msg.obj, msg.arg1);
					    break;
					case 3:
					    unbindAccount((SubAccountBase) msg.obj);
						break;
					case 4:
						updateAccountInfo((HashMap) msg.obj);
						break;
					case 5:
						validateSession();
						break;
				}
				super.handleMessage(msg);
			}

		};
		
		// SESSION_START leads to a validation of a valid session and GCM_TOKEN_RECEIVED to an
		// account info update (see onEvent).
		EventManager.getInstance().addListener(EventType.SESSION_START, this);
        EventManager.getInstance().addListener(EventType.GCM_TOKEN_RECEIVED, this);
		
	}
	
	// Returns the largest key, but never less than 0: {0, 2, 5} gives 5, while an empty set or
	// only negative keys give 0.
	private int findMaxKey(Set<Integer> keys) {
		int maxKey = 0;
		for(Integer i : keys) {
			if(i > maxKey)
				maxKey = i;
		}
		return maxKey;
	}
	
	/**
	 * Get cached account manager.
	 * @return null if not initialized
	 */
	public static synchronized AccountManager getCachedInstance() {

		return instance;
	}
	
	/**
	 * Returns the shared instance, creating it from the application context on the first call.
	 */
	public static synchronized AccountManager getInstance(Context context) {
		
		if (instance == null) {

			// The singleton keeps only the application context, so it does not hold on to the
			// Context the first caller passed in.
			instance = new AccountManager(context.getApplicationContext());
		}
		
		return instance;
	}
	
	// Finds sub-accounts present in the old session but absent from the new one, compared with
	// List.contains and so by equals. Each hit overwrites the same two keys. With old [A, B, C]
	// and new [A], the map ends up describing C, the last removed one. If nothing was removed the
	// map is empty, and notifyKickout then posts nothing.
	private Map collectKickedAccounts(AccountInfo newSession, AccountInfo oldSession) {
		List<SubAccountBase> newSubAccounts = newSession.getSubAccounts();
		List<SubAccountBase> oldSubAccounts = oldSession.getSubAccounts();
		Map kickedData = new HashMap();
		for (SubAccountBase oldSubAccount : oldSubAccounts) {
			if (!newSubAccounts.contains(oldSubAccount)) {
				kickedData.put("KICKED_ACCOUNT_NAME", oldSubAccount.getSid());
				kickedData.put("KICKED_ACCOUNT_TYPE", oldSubAccount.getAccountType());
			}
		}
		return kickedData;
	}
	
	// Builds the extra info for a failure event from the response meta. session_info is copied
	// whenever present, and the data's sid and usr_nm are copied only when session_info is
	// "AccountFreeze".
	private Map extractFreezeInfo(JSONObject responseJSON) {
	    Map freezeInfo = new HashMap(); 
	    try {
            if (responseJSON.getJSONObject("meta").has("session_info")) {
                freezeInfo.put("session_info", responseJSON.getJSONObject("meta").getString("session_info")); 
                if (responseJSON.getJSONObject("meta").getString("session_info").equals("AccountFreeze")) {
                    if (responseJSON.has("data")) {
                        if (responseJSON.getJSONObject("data").has("sid")) {
                            freezeInfo.put("sid", responseJSON.getJSONObject("data").getString("sid")); 
                        }
                        if (responseJSON.getJSONObject("data").has("usr_nm")) {
                            freezeInfo.put("usr_nm", responseJSON.getJSONObject("data").getString("usr_nm")); 
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error, such as a missing meta object, ends the scan early. The map gathered
            // so far, possibly empty, is still returned.
            e.printStackTrace();
        } 
	    return freezeInfo; 
	}
	
	// Only called on the executor thread, from the request methods. Each caller reads the result
	// right after execute and treats null as a network failure.
	private JSONObject postRequest(String url, JSONObject json) {
		
		Logger.log("url:" + url);

		// The body is posted as a signed query, with timeoutMillis as the connect timeout.
		SignedQueryRequest request = new SignedQueryRequest(url, HttpMethod.POST, json);
		request.setConnectTimeout(timeoutMillis);

		RequestTask task = new RequestTask(request, null, null);
		
		task.execute();
		
		JSONObject resultJSON = task.getResult();
		
		return resultJSON;
	}

	
	// Does nothing unless a request of this type is still queued and not yet running. Otherwise it
	// drops the queued message and fails every waiting listener with "RequestCanceledException".
	private void cancelRequest(int type) {
		
		if (handler.hasMessages(type)) 
		{
			handler.removeMessages(type);
			// Update registrations are moved into callbacksByType under type 4 first, because
			// dispatchEvent only looks there and would otherwise tell none of them about the
			// cancel.
			if (type == 4) {
				synchronized (callbacks) {
					for (Registration callback : (ArrayList<Registration>) callbacks) {
						addCallback(type, callback.handler, callback.listener);
					}
					callbacks.clear();
				}
			}
		
			// getFailureType picks the failure event. cancelRequest(5), for example, delivers
			// VALIDATE_FAILED with "RequestCanceledException" and no info or payload.
			deliverEvent(new AccountEvent(getFailureType(type), "RequestCanceledException", null,null), type);
		}
	}
	
	// Appends a registration to the list for this type, creating the list on first use. A null
	// listener registers nothing, so such callers get no per-request event.
	synchronized private void addCallback(int type, Handler handler, AccountEventListener accountEventListener) {
		
		if (accountEventListener == null) 
		{
			return;
		}
		ArrayList<Registration> callbacks =  (ArrayList<Registration>) callbacksByType.get(type);
		if (callbacks == null) 
		{
			callbacks = new ArrayList<Registration>();
		}
		
		callbacks.add(new Registration(this, handler, accountEventListener));
		
		callbacksByType.put(type, callbacks);
	}
	
	// Runs after delivery. By then dispatchEvent has usually cleared the list, so this is mostly a
	// no-op that keeps the map consistent.
	synchronized private void removeCallback(int type, Registration callback) {
		
		ArrayList<Registration> callbacks =  (ArrayList<Registration>) callbacksByType.get(type);
		if (callbacks != null) 
		{
			callbacks.remove(callback);
			callbacksByType.put(type, callbacks);
		}
		
	}
	
	// Saves the server clock minus the local clock, for getUpdateTime. A server time of 1000500
	// read at local time 1000000 stores 500.
	private void saveServerTimeDelta(final long serverTime){
	    // stored as the offset from the current system time
	    SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), 0);
	    final long serverUpdateTime = serverTime - System.currentTimeMillis();
	    sp.edit().putLong("sp_server_time_delta", serverUpdateTime).commit();
	}
	
	/**
	 * Deliver event to the global listeners on the main thread.
	 */
	private void postToMainThread(final AccountEvent event) {
		
		// Posts the event for global listeners only; per-request callbacks are not told. It is
		// used for kick-out and main-account transfer events.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				
				if (event.getType() != null) {
					Logger.info("processAccountEvent() posting " + event.getType().name());
				}
				for (AccountEventListener listener : (Iterable<AccountEventListener>) listeners) {
					listener.onAccountEvent(event);
				}
			}
		});
	}
	
	/**
	 * Deliver event to the callbacks registered for the request type.
	 */
	private void dispatchEvent(final AccountEvent event, final int type) {
		
		// Hops to the main thread before touching callbacksByType, then posts each listener's call
		// to its own handler.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				
				if (event.getType() != null) {
					Logger.info("processAccountEvent() posting " + event.getType().name());
				}

				// Locks the same monitor as the synchronized addCallback and removeCallback, so
				// registrations do not change while the list is read and cleared.
				synchronized (AccountManager.this) {
				ArrayList<Registration> callbacks =  (ArrayList<Registration>) callbacksByType.get(type);
				
				if (callbacks != null) {
					// Work on a copy so listeners may unregister while being notified
					for (final Registration callback : new ArrayList<Registration>(callbacks)) {
						// A registration with a null listener is skipped; one without a handler is
						// notified on the main thread. Only these callbacks hear the event here: the
						// session-error check and the global listeners are left to the caller.
						if (callback.listener != null) {
							Handler target = callback.handler == null ? new Handler(Looper.getMainLooper()) : callback.handler;
							target.post(new Runnable() {
								@Override
								public void run() {
									callback.listener.onAccountEvent(event);
									removeCallback(type, callback);
								}
							});
						}
					}
					// Clearing after the posts makes each registration one-shot. A listener added
					// after this point waits for the next result of its type.
					callbacks.clear();
					callbacksByType.remove(type);
				}
				}
			}
		});
	}
	
	// Delivers an update result to the single Registration carried in the request map instead of
	// to callbacksByType. It then runs the same session-error check and global delivery as
	// deliverEvent.
	private void notifyCallback(final AccountEvent event, final Registration callback) {
		
		Logger.log("\n************ notify HSAccountEvent ************\n " +
				 "Type : " + event.getType().name() + " \n " +
				 "error : " + event.getException() + " \n " +
				 "ExtraInfo : " + event.getInfo() + " \n " +
				 "tpAccount : " + event.getPayload() + " \n") ;
		
		
		if (callback.listener != null) {
			Handler target = callback.handler == null ? new Handler(Looper.getMainLooper()) : callback.handler;
			target.post(new Runnable() {
				@Override
				public void run() {
					callback.listener.onAccountEvent(event);
					// The registration only receives a single event, so it is dropped after delivery
					synchronized (callbacks) {
						callbacks.remove(callback);
					}
				}
			});
		}
		
		
		// The event also reaches the global listeners, or becomes a main-account kick-out when it
		// carries "SessionError" while the session is valid.
		handleSessionError(event);
	}
	
	// Asks the service to detach a sub-account from the current main account. On success the
	// session is replaced from the response data.
	private void unbindAccount(SubAccountBase subAccount) {

		if(AccountManager.getDefaultInstance().getSessionState() != SessionState.VALID) {
			// This early failure goes through dispatchEvent alone, so global listeners do not hear
			// it and the session state is left unchanged.
			dispatchEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, "SessionError", null, null), 3);
			return;
		}
		
		// A missing sub-account or empty sid fails before any network call, and this failure does
		// reach the global listeners through deliverEvent.
		if (subAccount == null || TextUtils.isEmpty(subAccount.getSid())) {
			deliverEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, "ParameterError", null, null), 3);
			return;
		}
		
		Logger.log("unbind - start");
		
		int app_id = getAppId();
		
		try {
			
			JSONObject unbindJSON = new JSONObject();
			unbindJSON.put("app_id", app_id);
			unbindJSON.put("mid", session.getMid());
			unbindJSON.put("sid", subAccount.getSid());
			unbindJSON.put("sesn_id", session.getSessionId());
			unbindJSON.put("acnt_typ", subAccount.getAccountType().getLowerName());
			
			Logger.log("unbindJSON:" + unbindJSON);
			String accountServiceUrl = ConfigManager.getInstance().getString("libAccount", "ServiceConfig", "AccountUrl");
			String url = String.format("%s/unbind", accountServiceUrl);

			JSONObject unbindResponseJSON = postRequest(url, unbindJSON);
			
			if (unbindResponseJSON == null) {
				//reporting unbind failed
				AccountAnalytics.reportUnbindFailed(subAccount.getAccountType(), "NetWorkErrorException");
				deliverEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, "NetWorkErrorException", null, null), 3);
			}
			else {
				Logger.log("unbind - responseJSON:" + unbindResponseJSON);
				
				JSONObject metaJSONObject = unbindResponseJSON.getJSONObject("meta");
				// A "SubAccountNotFoundException" error counts as success, so unbinding something
				// the server no longer has still refreshes the local session from the response
				// data.
				if (metaJSONObject.getInt("code") != 200 && !("SubAccountNotFoundException".equals(metaJSONObject.getString("error_type")))) {
				    String errorCode = metaJSONObject.getString("error_type"); 
				    AccountAnalytics.reportUnbindFailed(subAccount.getAccountType(), errorCode);
					deliverEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, errorCode, extractFreezeInfo(unbindResponseJSON), null), 3);
				}
				else {
					AccountAnalytics.reportUnbindSucceeded(subAccount.getAccountType());
					// The response data holds the updated account set, which becomes the new
					// session.
					session = new AccountInfo(context, unbindResponseJSON.getJSONObject("data"));
					session.save();
					deliverEvent(new AccountEvent(AccountEventType.UNBIND_SUCCEEDED, null, null, null), 3);

				}
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			AccountAnalytics.reportUnbindFailed(subAccount.getAccountType(), e.getMessage());
			deliverEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, e.getMessage(), null, null), 3);
		}
		
	}
	
	// Signs up or signs in with a third-party account. It sends app id, referral info, the
	// account's JSON, device info and any provider sections. On success it stores a new VALID
	// session and the info that was sent.
	private void signIn(Account account) {
		
		Logger.log("signin - start");
		
		JSONObject signInJSON = new JSONObject();
		int app_id = getAppId();

		try {
			signInJSON.put("app_id", app_id);
			signInJSON.put("account_info", new JSONObject(getReferralInfo()));
			signInJSON.put("tp_info", account.toJson());
			signInJSON.put("device_info", new JSONObject(getDeviceInfo()));

			// Lets registered ActionDataHandlers for SIGNIN add their own top-level keys to the
			// request.
			attachProviderInfo(signInJSON, AccountAction.SIGNIN);

			Logger.log("signInJSON:" + signInJSON);
			String accountServiceUrl = ConfigManager.getInstance().getString("libAccount", "ServiceConfig", "AccountUrl");
			String url = String.format("%s/signup", accountServiceUrl);

			JSONObject signInResponseJSON = postRequest(url, signInJSON);

			if (signInResponseJSON == null) {
				AccountAnalytics.reportSignUpFailed(account.getType(), "NetWorkErrorException");
				deliverEvent(new AccountEvent(AccountEventType.SIGNIN_FAILED, "NetWorkErrorException", null, account), 0);
			} else {
				Logger.log("signIn - responseJSON:" + signInResponseJSON);

				JSONObject metaJSONObject = signInResponseJSON.getJSONObject("meta");
				int responseCode = metaJSONObject.getInt("code");
				JSONObject dataJSONObject = null;
				if (signInResponseJSON.has("data")) {
					dataJSONObject = signInResponseJSON.getJSONObject("data");
				}
				if (responseCode == 200) {
					AccountAnalytics.reportSignUpSucceeded(account.getType());
					// These two stored values are the baselines isInfoChanged compares against, so
					// later updates only resend info that differs from what was sent here.
					context.getSharedPreferences(context.getPackageName(), 0).edit().putString("account_info", signInJSON.getJSONObject("account_info").toString()).commit(); // save signin account_info
					context.getSharedPreferences(context.getPackageName(), 0).edit().putString("device_info", signInJSON.getJSONObject("device_info").toString()).commit();
					session = new AccountInfo(context, dataJSONObject);
					// The state is set before save so the stored session is already VALID.
					session.saveSessionState(SessionState.VALID);
					session.save();

					if (signInResponseJSON.getJSONObject("data").has("server_time")) {
						long serverUpdateTime = signInResponseJSON.getJSONObject("data").getLong("server_time");
						saveServerTimeDelta(serverUpdateTime);
					}
					// Hands each SIGNIN data handler its section of the response data, on the main
					// thread.
					notifyDataReceived(signInResponseJSON.getJSONObject("data"), AccountAction.SIGNIN);

					Map extraInfo = new HashMap();
					if (signInResponseJSON.getJSONObject("data").has("is_firsttime_signup")) {
						extraInfo.put("is_firsttime_signup",
								signInResponseJSON.getJSONObject("data").get("is_firsttime_signup"));
					}
					if (signInResponseJSON.getJSONObject("data").has("auth_info")) {
						extraInfo.put("auth_info",
								signInResponseJSON.getJSONObject("data").getJSONObject("auth_info"));
					}
					deliverEvent(new AccountEvent(AccountEventType.SIGNIN_SUCCEEDED, null, extraInfo, account), 0);
				} else if(responseCode == 400 && "NeedAuthException".equals(metaJSONObject.getString("error_type"))){
					// need authorization
					if(account.getType().equals(AccountType.PHONE)) { // if it is phone account, peek out auth_types
					    // For a phone account the service returns auth_types, which the phone
					    // provider parses before the caller hears about NeedAuthException.
					    final PhoneAccountImpl phoneProvider = (PhoneAccountImpl) AccountProviderImpl.getInstance().getAccount(AccountType.PHONE);
					    phoneProvider.parseAuthUrls(dataJSONObject.getJSONArray("auth_types"));
					}
					// The whole response data is passed as the event info, so the caller can read
					// the authorization details.
					deliverEvent(new AccountEvent(AccountEventType.SIGNIN_FAILED,"NeedAuthException", JsonUtils.toMap(dataJSONObject), account), 0);
				}
				else {
					String errorCode = metaJSONObject.getString("error_type"); 
					AccountAnalytics.reportSignUpFailed(account.getType(), errorCode);
					deliverEvent(new AccountEvent(AccountEventType.SIGNIN_FAILED, errorCode, extractFreezeInfo(signInResponseJSON), account), 0);

				}

			}

		} catch (Exception e) {
			// Catches any exception, not only JSON errors, and reports it as SIGNIN_FAILED with
			// the exception message.
			AccountAnalytics.reportSignUpFailed(account.getType(), e.getMessage());
			Logger.log("HSAccountManager", "SIGNIN_FAILED Exception " + e.toString());
			deliverEvent(new AccountEvent(AccountEventType.SIGNIN_FAILED, e.getMessage(), null, account), 0);
		}
	}
	
	// Binds a third-party account to the current main account. forceBind comes from the message's
	// arg1 and is sent unchanged as force_bind.
	private void bindAccount(Account account, int forceBind) {
	    
	    if(AccountManager.getDefaultInstance().getSessionState() != SessionState.VALID) {
            dispatchEvent(new AccountEvent(AccountEventType.BIND_FAILED, "SessionError", null, null), 2);
            return;
        }
        
        Logger.log("bind - start");
        int app_id = getAppId();
        
        try {
            JSONObject bindJSON = new JSONObject();
            bindJSON.put("app_id", app_id);
            bindJSON.put("mid", session.getMid());
            bindJSON.put("sesn_id", session.getSessionId());
            bindJSON.put("force_bind", forceBind);
            bindJSON.put("tp_info", account.toJson());

            Logger.log("bindJSON:" + bindJSON);
            String accountServiceUrl = ConfigManager.getInstance().getString("libAccount", "ServiceConfig", "AccountUrl");
            String url = String.format("%s/bind", accountServiceUrl);

            JSONObject bindResponseJSON = postRequest(url, bindJSON);
            
            if (bindResponseJSON == null) {
                AccountAnalytics.reportBindFailed(account.getType(), "NetWorkErrorException");
                deliverEvent(new AccountEvent(AccountEventType.BIND_FAILED, "NetWorkErrorException", null, account), 2);

            } else {
                Logger.log("bind - responseJSON:" + bindResponseJSON);
                
                JSONObject metaJSONObject = bindResponseJSON.getJSONObject("meta");
                int responseCode = metaJSONObject.getInt("code");
                JSONObject dataJSONObject = null;
                if (bindResponseJSON.has("data")) {
                    dataJSONObject = bindResponseJSON.getJSONObject("data");
                }
                if (responseCode == 200) {
                    AccountAnalytics.reportBindSucceeded(account.getType());
                    String oldMid = session.getMid();
                    session = new AccountInfo(context, dataJSONObject);
                    session.save();
                    
                    // The service may move the binding to a different main account. In that case
                    // global listeners get MAIN_ACCOUNT_TRANSFER with the old and new mids.
                    if (!oldMid.equals(session.getMid())) {
                        Map extraData = new HashMap();
                        extraData.put("MAIN_ID_OLD", oldMid);
                        extraData.put("KEY_MAIN_ID_NEW", session.getMid());
                        // This is posted to the main looper before BIND_SUCCEEDED is delivered, so
                        // global listeners see the transfer first.
                        postToMainThread(new AccountEvent(AccountEventType.MAIN_ACCOUNT_TRANSFER, null, extraData, account));
                    }

                    Map extraInfo = new HashMap();
                    if (bindResponseJSON.getJSONObject("data").has("auth_info")) {
                        extraInfo.put("auth_info",
                                bindResponseJSON.getJSONObject("data").getJSONObject("auth_info"));
                    }
                    deliverEvent(new AccountEvent(AccountEventType.BIND_SUCCEEDED, null, extraInfo, account), 2);

                } else if(responseCode == 400 && "NeedAuthException".equals(metaJSONObject.getString("error_type"))){
                    
                    // need authorization
                    if(account.getType().equals(AccountType.PHONE)) { // if it is phone account, peek out auth_types
                        final PhoneAccountImpl phoneProvider = (PhoneAccountImpl) AccountProviderImpl.getInstance().getAccount(AccountType.PHONE);
                        phoneProvider.parseAuthUrls(dataJSONObject.getJSONArray("auth_types"));
                    }
                    deliverEvent(new AccountEvent(AccountEventType.BIND_FAILED,"NeedAuthException", JsonUtils.toMap(dataJSONObject), account), 2);

                }
                else {
                    String errorCode = metaJSONObject.getString("error_type"); 
                    AccountAnalytics.reportBindFailed(account.getType(), errorCode);
                    deliverEvent(new AccountEvent(AccountEventType.BIND_FAILED, errorCode, extractFreezeInfo(bindResponseJSON), account), 2);

                }
            }
            
        } catch (JSONException e) {
            
            e.printStackTrace();
            AccountAnalytics.reportBindFailed(account.getType(), e.getMessage());
            deliverEvent(new AccountEvent(AccountEventType.BIND_FAILED, e.getMessage(), null, account), 2);
        }
        
	}
	
	// Sends changed account and device info, and optionally push notification settings or a
	// third-party account, to the update endpoint. Results go only to the Registration stored
	// under "callBack".
	private void updateAccountInfo(HashMap request) {

		Registration callback = (Registration) request.get("callBack");
		synchronized (callbacks) {
			// Once the update runs it can no longer be canceled, so its registration leaves the
			// pending list right away; a later cancelRequest(4) will not fail it.
			callbacks.remove(callback);
		}
		
		if(AccountManager.getDefaultInstance().getSessionState() != SessionState.VALID) {
			notifyCallback(new AccountEvent(AccountEventType.UPDATE_INFO_FAILED, "SessionError", null, null), callback);
			return;
		}

		Logger.log("updateAccountInfo - start");
		final Account account = (Account) request.get("tpaccount");
		final String pushNotificationSettings = (String) request.get("pushNotificationSettings");
		
		JSONObject referralInfoJson = new JSONObject(getReferralInfo());
		JSONObject updatedDeviceInfoJson = new JSONObject(getDeviceInfo());
		
		// Compared with the values stored after the last successful sign-in or update; with
		// nothing stored, both count as changed.
		boolean accountInfoChanged = isInfoChanged(referralInfoJson, "account_info");
		boolean deviceInfoChanged = isInfoChanged(updatedDeviceInfoJson, "device_info");
		
		int app_id = getAppId();

		try {

			JSONObject updateJSON =  new JSONObject();
			
			if (account != null)
				updateJSON.put("tp_info", account.toJson());
			
			updateJSON.put("app_id", app_id);
			updateJSON.put("mid", session.getMid());
			updateJSON.put("sesn_id", session.getSessionId());
			
			// account_info is sent when push settings are given or the referral info changed. Push
			// settings are added on top of the referral map.
			if (pushNotificationSettings != null || (accountInfoChanged && referralInfoJson != null)){
				if (pushNotificationSettings != null) {
					referralInfoJson.put("psh_ntfctn_set", pushNotificationSettings);
				}
				updateJSON.put("account_info", referralInfoJson);
			}
						
			// Device info is sent only when it differs from the stored copy.
			if (deviceInfoChanged && updatedDeviceInfoJson != null)
				updateJSON.put("device_info", updatedDeviceInfoJson);
			
			Logger.log("updateAccountInfo:" + updateJSON);
			String accountServiceUrl = ConfigManager.getInstance().getString("libAccount", "ServiceConfig", "AccountUrl");
			String url = String.format("%s/update", accountServiceUrl);

			JSONObject updateResponseJSON = postRequest(url, updateJSON);

			if (updateResponseJSON == null) {
				notifyCallback(new AccountEvent(AccountEventType.UPDATE_INFO_FAILED, "NetWorkErrorException", null, null), callback);
			}
			else {
				Logger.log("update - responseJSON:" + updateResponseJSON);

				JSONObject metaJSONObject = updateResponseJSON.getJSONObject("meta");
				if (metaJSONObject.getInt("code") == 200) {
					
					// The stored account_info is the plain referral info without psh_ntfctn_set,
					// so the next comparison with getReferralInfo still matches.
					if (updateJSON.has("account_info")) {
						context.getSharedPreferences(context.getPackageName(), 0).edit()
								.putString("account_info", new JSONObject(getReferralInfo()).toString()).commit(); // save updated account_info
					}
					if (updateJSON.has("device_info")) {
						context.getSharedPreferences(context.getPackageName(), 0).edit()
							.putString("device_info", updateJSON.getJSONObject("device_info").toString()).commit();
					}
					
					//if kickout in response
					AccountInfo newSession =  parseSession(updateResponseJSON);
                    // A null result means the response has no account data, and the current
                    // session stays.
                    if (newSession != null) {
                        // Kicked sub-accounts are collected before the old session is replaced,
                        // since the comparison needs both.
                        Map kickedData = collectKickedAccounts(newSession, session);
                        session = newSession;
                        session.save();
                        notifyKickout(kickedData);
                    }
					
					notifyCallback(new AccountEvent(AccountEventType.UPDATE_INFO_SUCCEEDED, null, null, null), callback);

				}
				else {
					notifyCallback(new AccountEvent(AccountEventType.UPDATE_INFO_FAILED, metaJSONObject.getString("error_type"), extractFreezeInfo(updateResponseJSON), null), callback);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			notifyCallback(new AccountEvent(AccountEventType.UPDATE_INFO_FAILED, e.getMessage(), null, null), callback);
		}

	}
	
	/**
	 * Queues an account info update when the cached account or device info changed or extra parameters are given.
	 */
	synchronized private void scheduleAccountUpdate(HashMap extraParameters, Handler handler, AccountEventListener listener) {

        // Only queues an update when the account or device info differs from what was last sent,
        // or when extraParameters is given. sendRequestByName always passes a map, so its updates
        // always queue. requestAccountRefresh passes null and queues only on a change.
        if (isInfoChanged(new JSONObject(getReferralInfo()), "account_info")
                || isInfoChanged(new JSONObject(getDeviceInfo()), "device_info")
                || extraParameters != null) {
		    
	        // A registration is created even for a null listener; notifyCallback then skips
	        // delivery but still runs the global path.
	        Registration callback = new Registration(this, handler, listener);

	        synchronized (callbacks) {
	            callbacks.add(callback);
	        }

	        if (extraParameters == null) {
	            extraParameters = new HashMap();
	        }

	        if (callback != null) {
	            extraParameters.put("callBack", callback);
	        }

	        // The registration travels in the message map under "callBack", where
	        // updateAccountInfo reads it back.
	        Message message = new Message();
	        message.what = 4;
	        message.obj = extraParameters;

	        this.handler.sendMessage(message);
		    
		}
	}
	
	// Posts SUB_ACCOUNT_KICKED_OUT with the kicked sid and type to global listeners, but only when
	// collectKickedAccounts found something.
	private void notifyKickout(Map kickedData){
	    if(kickedData != null && !kickedData.isEmpty()){

            postToMainThread(new AccountEvent(AccountEventType.SUB_ACCOUNT_KICKED_OUT, "SubAccountKickoutException", kickedData, null));

	    }
	}
	
	/**
	 * Attach provider info
	 */
	private void attachProviderInfo(JSONObject requestJSON, AccountAction action) throws JSONException {

		// Each handler registered for the action contributes its data under its own key. A handler
		// returning a null key or null data adds nothing, and a later handler with the same key
		// overwrites an earlier one.
		ListenerList listeners =  (ListenerList) operationListeners.get(action);
		
		if (listeners != null) {
			
			for (final Iterator i = listeners.iterator(); i.hasNext();) {
				
				final ActionDataHandler listener = (ActionDataHandler) i.next();
				
				if (listener.getJsonKey(action) != null && listener.buildRequestData(action) != null) {
					requestJSON.put(listener.getJsonKey(action), listener.buildRequestData(action));
				}
			}
		}
	}	
	
	// Treats any package the PackageManager can describe as installed; NameNotFoundException means
	// it is not.
	private boolean isPackageInstalled(String packagename) {
	    boolean appInstalled = true;
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	        appInstalled = false;
	    }
	    return appInstalled;
	}
	
	// Compares the info JSON text with the stored string. An absent value, as before the first
	// successful sign-in, counts as changed.
	private boolean isInfoChanged(JSONObject infoJson, String spKey) {
        String cachedInfo = context.getSharedPreferences(context.getPackageName(), 0).getString(spKey, null);
        return (cachedInfo != null ? !infoJson.toString().equals(cachedInfo) : true);
    }

	/**
	 * Builds a session from the response data when it carries account information.
	 */
	private AccountInfo parseSession(JSONObject jsonObject) {

		// Returns a new session only when the response data has main_account or sub_accounts.
		// Otherwise it returns null and callers keep the current session.
		if (jsonObject.has("data")) {
		    JSONObject data = null;
            try {
                data = jsonObject.getJSONObject("data");
            } catch (JSONException e) {
            }
			if (data.has("main_account") || data.has("sub_accounts")) {
				AccountInfo accountInfo = new AccountInfo(context, data);

				String mid = accountInfo.getMid();
				
				if (accountInfo.getMid().equals(mid)) {
					return accountInfo;
				}
			}
		}
		return null;
	}

	
	// Maps a message code to its failure event: 0 SIGNIN_FAILED, 1 LOGOUT_FAILED, 2 BIND_FAILED, 3
	// UNBIND_FAILED, 4 UPDATE_INFO_FAILED, 5 VALIDATE_FAILED. Any other code gives null.
	private AccountEventType getFailureType(int requestType) {
		
		AccountEventType type = null;
		
		switch (requestType) {
	        case 0 :  type = AccountEventType.SIGNIN_FAILED; break;
	        case 5 :  type = AccountEventType.VALIDATE_FAILED; break;
	        case 2 :  type = AccountEventType.BIND_FAILED; break;
	        case 3 :  type = AccountEventType.UNBIND_FAILED; break;
	        case 4 :  type = AccountEventType.UPDATE_INFO_FAILED; break;
	        case 1 :  type = AccountEventType.LOGOUT_FAILED; break;
	    	}
		
		return type;
		
	}
		
	// Final step for every delivered event. Normally it forwards the event to the global listeners
	// on the main thread. A "SessionError" on a VALID session instead saves the session as INVALID
	// and sends global listeners MAIN_ACCOUNT_KICKED_OUT, carrying the original info, in place of
	// the original event.
	private void handleSessionError(final AccountEvent event) {
	
		// The VALID check means only the first SessionError invalidates and kicks out. Later ones,
		// with the session already INVALID, pass through as ordinary events.
		if ("SessionError".equals(event.getException()) && getSessionState() == SessionState.VALID) {
			session.saveSessionState(SessionState.INVALID);
			session.save();
			
			if ("SessionError".equals(event.getException())) {
	            postToMainThread(new AccountEvent(AccountEventType.MAIN_ACCOUNT_KICKED_OUT, "SessionError", event.getInfo(), null));
	            return;
	        }
		}
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				for (AccountEventListener listener : (Iterable<AccountEventListener>) listeners) {
					listener.onAccountEvent(event);
				}
			}
		});
	}
	
	// Sends a request result to its per-type callbacks and then through handleSessionError. Both
	// post to the main looper. The dispatch runnable posts the callbacks to be called later, so
	// listeners on the main thread usually run after the global listeners.
	private void deliverEvent(AccountEvent event, int command) {

		Logger.log(event.getType().name() + " : " + event.getException());

		Logger.log("\n************ notify HSAccountEvent ************\n " +
				 "Type : " + event.getType().name() + " \n " +
				 "error : " + event.getException() + " \n " +
				 "ExtraInfo : " + event.getInfo() + " \n " +
				 "tpAccount : " + event.getPayload() + " \n") ;

		dispatchEvent(event, command);
		
		handleSessionError(event);
	}
	
	// Queues a listener-less account info update, but only for a valid session and only if
	// scheduleAccountUpdate finds changed info.
	private void requestAccountRefresh(Account payload){
	    if (AccountManager.getDefaultInstance().getSessionState() != SessionState.VALID) {
            return;
        }
	    scheduleAccountUpdate(null, null, null);    
	}
	
	private void notifyDataReceived(final JSONObject actionReceivedData, final AccountAction action) {
	    new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread; a handler registered after this post is still
                // seen, because the map is read at run time.
                if (operationListeners == null) {
                    return;
                }
                ListenerList listeners = (ListenerList) operationListeners.get(action);
                if (listeners != null) {
                    for (final Iterator i = listeners.iterator(); i.hasNext();) {
                        final ActionDataHandler listener = (ActionDataHandler) i.next();
                        // Each handler gets its own section of the response, found under its
                        // getJsonKey. A handler whose key is absent is skipped without notice.
                        if (!actionReceivedData.has(listener.getJsonKey(action))) {
                            continue;
                        }
                        try {
                            JSONObject section = actionReceivedData.getJSONObject(listener.getJsonKey(action));
                            if (section != null) {
                                listener.handleResponse(action, section);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
	        
	    });
	}
	
	/*package*/ final void signOut() {

		// With no valid session there is nothing to end on the server, so sign-out reports success
		// at once without a network call.
		if(AccountManager.getDefaultInstance().getSessionState() != SessionState.VALID) {
			deliverEvent(new AccountEvent(AccountEventType.LOGOUT_SUCCEEDED, null, null, null), 1);
			return;
		}

		Logger.log("logout - start");
		int app_id = getAppId();			

		try {
			
			JSONObject signOutJSON = new JSONObject();
			signOutJSON.put("app_id", app_id);
			signOutJSON.put("sesn_id", session.getSessionId());
			signOutJSON.put("mid", session.getMid());
			
			Logger.log("logout - signOutJSON:" + signOutJSON);
			
			
			String accountServiceUrl = ConfigManager.getInstance().getString("libAccount", "ServiceConfig", "AccountUrl");
			String url = String.format("%s/logout", accountServiceUrl);
			
			JSONObject signOutResponseJSON = postRequest(url, signOutJSON);

			if (signOutResponseJSON == null) {
				AccountAnalytics.reportLogoutFailed("NetWorkErrorException");
				deliverEvent(new AccountEvent(AccountEventType.LOGOUT_FAILED, "NetWorkErrorException", null, null), 1);
			}
			else { 
				Logger.log("signout - responseJSON:" + signOutResponseJSON);
				JSONObject metaJSONObject = signOutResponseJSON.getJSONObject("meta");
				int responseCode = metaJSONObject.getInt("code");

				// Any parsed response invalidates the local session, even one that reports
				// LOGOUT_FAILED. Only a network failure leaves it as it was.
				session.saveSessionState(SessionState.INVALID);
				session.save();
				
				// 400 is also treated as a successful sign-out.
				if (responseCode == 200 || responseCode == 400) {
					AccountAnalytics.reportLogoutSucceeded();
					deliverEvent(new AccountEvent(AccountEventType.LOGOUT_SUCCEEDED, null, null, null), 1);
				}
				else { 
					String errorCode = metaJSONObject.getString("error_type"); 
					AccountAnalytics.reportLogoutFailed(errorCode);
					deliverEvent(new AccountEvent(AccountEventType.LOGOUT_FAILED, errorCode, null, null), 1);
				}
			}

		} catch (JSONException e) {
			
			AccountAnalytics.reportLogoutFailed(e.getMessage());
			deliverEvent(new AccountEvent(AccountEventType.LOGOUT_FAILED, e.getMessage(), null, null), 1);
		}
		
	}
	
	// Queues a validation with no listener through removeListener, and only while the session is
	// valid.
	synchronized private void validateIfValid() {
	    if (AccountManager.getDefaultInstance().getSessionState() == SessionState.VALID) {
            removeListener(null, null);
        }
	}
	
	/*package*/ final void validateSession() {
		// Checks the session with the server and may refresh it. On success it then queues an info
		// update if anything changed.
		if(AccountManager.getDefaultInstance().getSessionState() != SessionState.VALID) {
			dispatchEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED, "SessionError", null, null), 5);
			return;
		}

		Logger.log("validate - start");

		int app_id = getAppId();

		try {
			JSONObject validateJSON = new JSONObject();
			validateJSON.put("app_id", app_id);
			validateJSON.put("sesn_id", session.getSessionId());
			validateJSON.put("mid", session.getMid());
			// The session's update time is sent along, and registered VALIDATE handlers can add
			// their own sections.
			validateJSON.put("updt_tm", session.getUpdateTime());
			
			attachProviderInfo(validateJSON, AccountAction.VALIDATE);
			
			Logger.log("validate - validate:" + validateJSON);

			String accountServiceUrl = ConfigManager.getInstance().getString("libAccount", "ServiceConfig", "AccountUrl");
			String url = String.format("%s/validate", accountServiceUrl);

			JSONObject validateResponseJSON = postRequest(url, validateJSON);

			if (validateResponseJSON == null) {
			    deliverEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED, "NetWorkErrorException", null, null), 5);
			} 
			else {
                Logger.log("validate - responseJSON:" + validateResponseJSON);
                JSONObject metaJSONObject = validateResponseJSON.getJSONObject("meta");
                int responseCode = metaJSONObject.getInt("code");
                
			    if (responseCode == 200) {
			        // As in updates, the session is replaced only when the response carries
			        // account data, and removed sub-accounts are announced.
			        AccountInfo newSession =  parseSession(validateResponseJSON);
                    if (newSession != null) {
                        Map kickedData = collectKickedAccounts(newSession, session);
                        session = newSession;
                        session.save();
                        notifyKickout(kickedData);
                    }
                    if (validateResponseJSON.getJSONObject("data").has("server_time")) {
                        long serverUpdateTime = validateResponseJSON.getJSONObject("data").getLong("server_time");
                        saveServerTimeDelta(serverUpdateTime);

                    }
                    notifyDataReceived(validateResponseJSON.getJSONObject("data"), AccountAction.VALIDATE);
                    deliverEvent(new AccountEvent(AccountEventType.VALIDATE_SUCCEEDED, null, null, null), 5);
                    // Runs after VALIDATE_SUCCEEDED is delivered. It only queues a message, so the
                    // update runs later on this same thread.
                    requestAccountRefresh(null);
                }
                else { 
                    deliverEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED, metaJSONObject.getString("error_type"), extractFreezeInfo(validateResponseJSON), null), 5);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		    deliverEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED, e.getMessage(), null, null), 5);
		}

	}
	
	/**
	 * Caches a received device token and refreshes the account info; validates the session when a session starts.
	 */
	@Override
	public void onEvent(Event event) {

		// GCM_TOKEN_RECEIVED stores the token under "latest_device_token" and may queue an update.
		// SESSION_START validates a valid session. Other event types are ignored.
		Logger.info("onEvent() " + event.getType().name());

		switch (event.getType()) {
		
			case GCM_TOKEN_RECEIVED:
			    DeviceTokenEvent tokenEvent = (DeviceTokenEvent) event;
			    //cache token
			    context.getSharedPreferences(context.getPackageName(), 0).edit().putString("latest_device_token", tokenEvent.getToken()).commit();
			    //update account
			    requestAccountRefresh(null); 
			    break;
			case SESSION_START:
				validateIfValid();
				break;
			default:
				break;
		}
	}

	
	// Returns the push token from GcmRegistrar, or a fixed constant string when there is none, so
	// dvc_tkn is never null.
	private String getDeviceToken() {
		//gcm token
		String deviceToken = GcmRegistrar.getToken(context, "Android");
		
		if (deviceToken == null) {
			deviceToken = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
		}
		Logger.log("current device token: " + deviceToken);
		return deviceToken;
	}

	// Returns a random UUID that is generated on first use, or when the stored value is empty, and
	// then kept in preferences, so later calls return the same id.
	public String getDeviceUuid() {

        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), 0);
        String uuid = sp.getString("sp_device_uuid", null);

        if (uuid == null || uuid.length() == 0) {
            uuid = generateDeviceUuid();
            AppContext.context.getSharedPreferences(AppContext.context.getPackageName(), 0).edit()
            .putString("sp_device_uuid", uuid).commit();
        }
        return uuid;
    }
	
	// Referral info is only the configured "Referral" value under key "refrl". It changes only
	// when that config changes.
	private Map getReferralInfo() {
		Map referralInfo = new HashMap();
		referralInfo.put("refrl", ConfigManager.getInstance().getMap("libAccount", "ServiceConfig").get("Referral"));
		return referralInfo;
	}
	
	// Collects the device fields sent on sign-in and update. Their JSON text is also stored and
	// compared, so any field that changes, such as the token or the installed app group, makes the
	// next update resend device info.
	public Map getDeviceInfo() {

		Map deviceInfo = new HashMap();
		
		try {
	        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        // 1 when GPS or network location is enabled. It is 0 otherwise, and also 0 when the
	        // location service throws.
	        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	        	deviceInfo.put("dvc_lctn_set", 1);
	        } else {
	        	deviceInfo.put("dvc_lctn_set", 0);
	        }
	    } catch (Exception e) {
	    	deviceInfo.put("dvc_lctn_set", 0);
	    }

	    if(Locale.getDefault() != null)
	    {
	    	// Language and country joined by an underscore, for example "en_US".
	    	deviceInfo.put("locl", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
	    }
	    else
	    {
	    	deviceInfo.put("locl", "");
	    }
	    
	    // device type
	    deviceInfo.put("dvc_typ", "android");
	    
	    //device info update
	    deviceInfo.put("enbl_ftur", ConfigManager.getInstance().getMap("libAccount", "ServiceConfig").get("EnabledFeatures"));
	    deviceInfo.put("tst_usr", AppInfo.getInstance().isTestUser());
	    deviceInfo.put("restrct_usr", RestrictionManager.getInstance().isRestrictedUser());
        deviceInfo.put("app_vrsn", AppInfo.getInstance().getVersion());
        deviceInfo.put("dvc_os_vrsn", AppInfo.getInstance().getOsVersion());
	    // Read fresh from GcmRegistrar each time, so a new token counts as changed device info.
	    deviceInfo.put("dvc_tkn", getDeviceToken());
        deviceInfo.put("dvc_id", getDeviceUuid());
        
        //send app group
        deviceInfo.put("app_grp", getAppGroupCode());

	    //timezone offset update
	    int timezone = TimeZone.getDefault().getRawOffset() / 1000;
	    // getRawOffset is in milliseconds and ignores daylight saving; dividing by 1000 gives
	    // seconds, so UTC+9 becomes 32400.
	    deviceInfo.put("dvc_tzone", timezone);
	    
	    return deviceInfo;

	}

    // A random UUID in its standard text form.
    private String generateDeviceUuid() {
        StringBuilder uniqueID =  new StringBuilder();
        uniqueID.append(UUID.randomUUID().toString());     
        return uniqueID.toString();
    }

	// Builds one letter per index from 0 to the largest key of the configured AppGroup map. The
	// letter is 'n' for no package at that index, 'i' for an installed package and 'u' for one not
	// installed. For {0: installed, 2: not installed} the code is "ini"; an empty map gives "n".
	private String getAppGroupCode() {
		StringBuilder appGroupCodeBuilder = new StringBuilder();
		Map<Integer, String> appGroup = (Map<Integer, String>) ConfigManager.getInstance().getMap("libAccount", "ServiceConfig").get("AppGroup");
		for (int i=0; i<=findMaxKey(appGroup.keySet()); i++) {
			String packageName = appGroup.get(i);
			if (packageName == null) {
				appGroupCodeBuilder.append('n');
			} else {
				if (isPackageInstalled(packageName)) {
					appGroupCodeBuilder.append('i');
				} else {
					appGroupCodeBuilder.append('u');
				}
			}
		}
		return appGroupCodeBuilder.toString();
	}

	// Registers the listener for the sign-out result and queues a sign-out. If one is already
	// queued, the listener simply joins it.
	@Override
	synchronized public void addListener(final Handler handler, final AccountEventListener listener) {

		addCallback(1, handler, listener);

		if (!this.handler.hasMessages(1)) 
		{
			Message message = new Message();
			message.what = 1;
			this.handler.sendMessage(message);
	    	
			// Queued validation and update requests are dropped, and their listeners get a
			// RequestCanceledException failure.
			cancelRequest(5);
			cancelRequest(4);
		}

	}

    // Registers the listener for the sign-in result and queues a sign-in for the account. When a
    // sign-in is already queued, only the listener joins it and this account is not used.
    @Override
	synchronized public void sendRequest(Account account, Handler handler, AccountEventListener listener) {

		addCallback(0, handler, listener);
		
		if (!this.handler.hasMessages(0)) 
		{
			Message message = new Message();
			message.what = 0;
			message.obj = account;
			this.handler.sendMessage(message);

			cancelRequest(5);
			cancelRequest(4);
		}

	}

    // Always queues an update, since a non-null map is passed even without push settings.
    @Override
	public void sendRequestByName(final String pushNotificationSettings, final Handler handler, final AccountEventListener listener) {
	    HashMap extraInfoMap = new HashMap();
        if (pushNotificationSettings != null) {
            extraInfoMap.put("pushNotificationSettings", pushNotificationSettings);
        }
        scheduleAccountUpdate(extraInfoMap, handler, listener);
	}

	// Registers the listener for a validation and queues one if none is queued. While a sign-in or
	// sign-out is queued, nothing is registered and the listener hears nothing.
	@Override
	synchronized public void removeListener(final Handler handler, final AccountEventListener listener) {

		if (!this.handler.hasMessages(0) && !this.handler.hasMessages(1))
		{
			addCallback(5, handler, listener);
			if (!this.handler.hasMessages(5))
			{
				Message message = new Message();
				message.what = 5;
				this.handler.sendMessage(message);
			}
		}

	}
	
	@Override
	synchronized public void addGlobalListener(AccountEventListener listener){
		// Global listeners stay registered; nothing shown removes them.
		listeners.add(listener);
	}
	
	@Override
	synchronized public void setActionHandler(AccountAction action, ActionDataHandler dataHandler) {
		
		// Handlers accumulate per action. Setting one more does not replace earlier handlers for
		// that action.
		ListenerList listeners =  (ListenerList) operationListeners.get(action);
		if (listeners == null) {
			listeners = new ListenerList();
		}
		listeners.add(dataHandler);
		operationListeners.put(action, listeners);
	}
	
	@Override
	public boolean handleIntent(Intent intent){
	    // An "act" extra of "ac-kickout" or "ac-unbind" triggers a validation of a valid session
	    // and marks the intent as handled.
	    String act = intent.getStringExtra("act");
	    if ("ac-kickout".equals(act) || "ac-unbind".equals(act)) {
	        validateIfValid();

            return true;
        }
        return false;
	}

	public int getAppId()
	{
		// Read from config on every call, not cached.
		return ConfigManager.getInstance().getInt(new String[]{"libAccount", "ServiceConfig", "AppID"});
	}

	@Override
	public long getUpdateTime() {
	    // stored server time offset plus the current system time
	    SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), 0);
	    // Adds the stored server offset back to the local clock. With no offset saved, this is
	    // just the local time.
	    long serverUpdateTime = sp.getLong("sp_server_time_delta", 0L);
	    return serverUpdateTime + System.currentTimeMillis();
	}
	
	@Override
	public SessionState getSessionState() {
		// A missing session reads as INVALID, which makes the request methods fail or skip early.
		return (session == null ? SessionState.INVALID : session.getSessionState());
	}

	@Override
	public AccountBase getAccountInfo() {
		return session;
	}
	
	// Replaces the session in memory only; nothing here persists it.
	public void setSession(AccountInfo session) {
		this.session = session;
	}

}
