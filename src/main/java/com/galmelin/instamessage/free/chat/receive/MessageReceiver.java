/*
 * Drives the fetching of incoming chat messages through a single shared instance whose request
 * field lets checkMessage run one server request at a time. checkMessage reads an action stored in
 * the login preferences: "delete" sends the stored msgid range, and "receive" or an empty action
 * fetches new messages. The listeners clear the request slot and chain the next step, alternating
 * fetch and delete while the left count stays above zero. Bus events start checks after login or a
 * status check and cancel the request before logout. handleMessage turns one decoded payload into
 * a ChatMessage and posts any media download to the main thread.
 */
package com.galmelin.instamessage.free.chat.receive;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.chat.ImageUtils;
import com.galmelin.instamessage.free.like.LikePlusHelper;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.emoticon.EmoticonParser;
import com.tormerio.emoticon.view.EmoticonProperties;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver {
	private static MessageReceiver instance = new MessageReceiver();
	/**
	 * Non-null while a request is in flight, which makes checkMessage return at once. Both
	 * listeners and the logout handler set it back to null.
	 */
	ApiRequest request;
	/**
	 * Set by LOGIN_ENV_FINISHED so that the next CHECK_USER_STATUS_SUCCESS checks once whatever
	 * its data is; the flag is then reset.
	 */
	boolean loginReady = false;
	
	public static MessageReceiver getInstance()
	{
		return instance;
	}
	private MessageReceiver()
	{
		MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				// Cancelling leaves the stored action as it was, so the next check resumes the
				// same step.
				if( request != null ){
					request.cancel();
					request = null;
				}
			}
		});
		MainApplication.eventBus.register(this, "LOGIN_ENV_FINISHED", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				loginReady = true;
			}
		});
		MainApplication.eventBus.register(this, "CHECK_USER_STATUS_SUCCESS", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (loginReady) {
					checkMessage(false);
					loginReady = false;
				} else {
					try {
						// Otherwise a check starts only when the status data reports a positive
						// messages count. Data that is not a JSONObject, or that lacks the key,
						// ends in the empty catch.
						if( data != null ) {
							JSONObject jobj = (JSONObject) data;
							if (jobj.getInt("messages") > 0) {
								checkMessage(false);
								Map<String,String> parameters = new HashMap<String,String>();
								// Without a device token the event reports "NO" and user id "0";
								// with one, it reports the account id.
								if (TextUtils.isEmpty(AccountManager.getDeviceToken())) {
									parameters.put("DeviceToken", "NO");
									parameters.put("UserID", "0");
								} else {
									parameters.put("DeviceToken", "YES");
									parameters.put("UserID", AccountManager.getInstagramId());
								}
								FlurryReporter.logEvent("Session_HaveMessage", parameters);
							}
						}
					} catch (Exception ignore) {
					}
				}
			}
		});
	}
	
	
	/**
	 * checkAgain goes to the fetch request and to both listeners, which pass it to their follow-up
	 * call.
	 */
	public void checkMessage(boolean checkAgain)
	{
		if( request != null ) return;
		
		String action = getMessageOperateAction();
		Logger.log("MessageReceiver", "checkMessage: " + action);
		if( "delete".equals(action) )
		{
			String msgidFrom = getMessageOperateParam1();
			String msgidTo = getMessageOperateParam2();
			request = ApiRequests.getMessagesRange(msgidFrom, msgidTo, new MessageDeleteListener(this, checkAgain));
		}else if( "receive".equals(action) || TextUtils.isEmpty(action) )
		{
			request = ApiRequests.getPushTriggerList(200, checkAgain, new MessageReceiveListener(this, checkAgain));
		}
		// An action other than "delete", "receive" or empty leaves request null, so nothing
		// starts.
		if( request != null )
			request.start();
	}
	
	/**
	 * Fills message from one payload and returns whether the caller should save it. It returns
	 * false only for a payload with neither MsgType nor text, a text that is empty or fails to
	 * decode, or an Emoticon with no usable first entry. An unrecognised type, or a LikePlus
	 * without a known animation, is kept as type "Unknown".
	 */
	public boolean handleMessage(JSONObject msg, String fromUID, final ChatMessage message)
	{
		String type = msg.optString("MsgType");
		// a message without MsgType is read as text when it carries a text field
		if (TextUtils.isEmpty(type)) {
			if (msg.has("text")) {
				type = "text";
			} else {
				return false;
			}
		}
		message.setUserId(fromUID);
		message.setSendByMe(false);
		message.setRead(false);
		ArrayList<Map<String, Object>> files;
		EmoticonProperties emoticonProperties;
		
		message.setType(type);
		
		
		boolean isValid = false;
		// Matched case-insensitively, then stored as "text".
		if ( type.equalsIgnoreCase("text") ) {
			isValid = true;
			message.setType("text");
			String text = msg.optString("text");
			try {
				text = URLDecoder.decode(text, "UTF-8");
			} catch (Exception e) {
				text = null;
			}
			if (text == null || text.length() == 0) {
				return false;
			} else {
				message.setText(text);	
				JSONArray emojiData = EmoticonParser.parseEmoticonTags(text);
				if (emojiData != null) message.putJsonValue("EmojiData", emojiData);
				// A Text object marks a MiniChat text: its MediaID and url are attached, the
				// message is saved with status 4, and the download is posted to the main thread.
				// If either field is missing, that part is skipped and the plain text message is
				// still kept.
				JSONObject jochat = msg.optJSONObject("Text");
				if (jochat != null) {
					JSONObject joMinichat = new JSONObject();
					try {
						final String mediaId = jochat.getString("MediaID");
						final String url =  jochat.getString("url");
						joMinichat.put("MediaID",mediaId);
						joMinichat.put("url",url);
						message.putJsonValue("MiniChat", joMinichat);
						message.setStatus(4);
						message.save();
						Handler handler = new Handler(Looper.getMainLooper());  
						handler.post(new Runnable() {  
							@Override  
							public void run() {
								// The AppUtils check picks between the URL from
								// ApiRequests.getMediaReport for the id and url, and the url
								// itself.
								if(AppUtils.logFacebookBlockState()){
									ChatConnectionManager.getInstance().downloadByUrl(message, ApiRequests.getMediaReport( mediaId , url ));
								}else{
									ChatConnectionManager.getInstance().downloadByUrl(message, url);
								}
							}  
						});
					} catch (JSONException e) {
					}
				}
			}
		} else if( type.equals("Image") ) {
			JSONArray images = msg.optJSONArray("Image");
			if (images != null) {
				// A parse error yields the files read so far, and attachFiles ignores an empty
				// list.
				files = parseImageFiles(msg, fromUID, message); 
				attachFiles(message,files);
				// Two files are read as thumbnail then original. The original index is 0 for one
				// file and 1 otherwise, so a one-file message logs only the original event.
				if(files.size() == 2){
					Map<String,String> flurryMap = new HashMap<String, String>();
					flurryMap.put("size", FlurryReporter.getSmallFileSizeBucket(files.get(0)));
					FlurryReporter.logEvent("Receive_ImageMessage_Thumbnail", flurryMap);
				}
				if(files.size() >0){
					Map<String,String> flurryMap = new HashMap<String, String>();
					flurryMap.put("size", FlurryReporter.getSmallFileSizeBucket(files.get( files.size() == 1 ? 0 : 1)));
					FlurryReporter.logEvent("Receive_ImageMessage_Original",flurryMap);
				}
			}
			// Valid even when the Image array is missing, which leaves a message of type Image
			// with no files.
			isValid = true;
		} else if( type.equals("Audio") ) {
			JSONArray audios = msg.optJSONArray("Audio");
			if( audios != null ) {
				files = parseAudioFiles(msg, fromUID, message);
				attachFiles(message, files);
				if(files.size() >0){
					// The audio FileSize string is read as a length and rounded to the nearest
					// whole number: "3.6" gives 4, "3.4" gives 3. A non-numeric value throws out
					// of handleMessage to the caller's per-message catch.
					String durationString = String.valueOf(files.get(0).get("FileSize"));
					int duration = (int)(Float.parseFloat(durationString) + 0.5);
					Map<String,String> flurryMap = new HashMap<String, String>();
					flurryMap.put("length", String.valueOf(duration));
					FlurryReporter.logEvent("Receive_AudioMesage", flurryMap);
				}
			}
			isValid = true;
		} else if( type.equals("Emoticon")) {
			JSONArray emoticons = msg.optJSONArray("Emoticon");
			if( emoticons == null ) {
				return false;
			} else {
				emoticonProperties = parseEmoticon(msg, fromUID, message);
				if( emoticonProperties == null )
					return false;
				else {
					ArrayList<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
					filesList.add(emoticonProperties.getProperties());
					message.setFiles(filesList);
					message.setText("");
				}
			}
			isValid = true;
		} else if( type.equals("PrivateNote")) {
			AnalyticsAgent.getInstance().logEvent("Receive_PrivateNote");
			HashMap<String, Object> map = new HashMap<String, Object>();
			JSONObject object = msg.optJSONObject("PrivateNote");
			String text = object.optString("Text");
			if(!TextUtils.isEmpty(text) ){
				map.put("Text",text);
			}
			String mediaID = object.optString("MediaID");
			if (!TextUtils.isEmpty(mediaID) ) {
				map.put("MediaID",mediaID);
			}
			ArrayList<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
			filesList.add(map);
			message.setFiles(filesList);
			message.setText("");
			// Without an account id the message gets status 5 and no download starts. Otherwise it
			// gets status 4, and the media download is posted to the main thread.
			if (TextUtils.isEmpty(AccountManager.getInstagramId()) ) {
				message.setStatus(5);
			} else {
				message.setStatus(4);
				Handler handler = new Handler(Looper.getMainLooper());  
				handler.post(new Runnable() {  
					@Override  
					public void run() {
						ChatConnectionManager.getInstance().downloadMediaMessage(message);
					}  
				});
			}
			isValid = true;
		} else if (type.equals("LikePlus")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			JSONObject object = msg.optJSONObject("LikePlus");
			String text = object.optString("Text");
			if (!TextUtils.isEmpty(text) ){
				map.put("Text",text);
			}
			String resName = object.optString("ResName");
			if (!TextUtils.isEmpty(resName) ) {
				map.put("ResName",resName);
			}
			// Only a ResName with a known animation makes a valid LikePlus, and the Text and
			// ResName map is attached only then.
			if (LikePlusHelper.hasAnimation(resName)) {
				ArrayList<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
				filesList.add(map);
				message.setFiles(filesList);
				message.setText("");
				isValid = true;
			} else {
				AnalyticsAgent.getInstance().logEvent("ChatMessage_LikePlus_UnidentifiedMessage");
				isValid = false;
			}
		}
		
		// Invalid payloads are still kept, with type "Unknown" and the whole payload JSON under
		// Data, and true is returned.
		if (!isValid) {
			String dataStr = msg.toString();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Data", dataStr);
			ArrayList<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
			filesList.add(map);
			message.setFiles(filesList);
			message.setType("Unknown");
		}

		return true;
	}

	
	/**
	 * Does nothing for a null or empty list. Otherwise it attaches the files, sets status 4,
	 * clears the text, and has the main thread hand the message to
	 * ChatConnectionManager.receiveMessage.
	 */
	private void attachFiles(final ChatMessage message, ArrayList<Map<String,Object>> files)
	{
		if( files != null && files.size() > 0 )
		{
			message.setFiles(files);
			message.setStatus(4);
			message.setText("");
			MainApplication.runOnMainThread(new Runnable() {				
				@Override
				public void run() {
					ChatConnectionManager.getInstance().receiveMessage(message);
				}
			});
		}
	}
	
	/**
	 * Builds one map per image with RemoteURL, LocalPath and a FileSize map holding Width and
	 * Height. LocalPath is the image directory plus the URL's last segment, so "a/b/pic.jpg" gives
	 * "<dir>/pic.jpg". An error stops the loop and returns the maps built so far.
	 */
	private ArrayList<Map<String,Object>> parseImageFiles(JSONObject msg, String fromUID, ChatMessage message)
	{
		ArrayList<Map<String,Object>> files = new ArrayList<Map<String,Object>>();
		try {
			JSONArray images = msg.getJSONArray("Image");
			Logger.log("imserver", "receive message: " + images.toString());
			if( images != null && images.length() > 0 ) {
				int count = images.length();
				for( int i = 0; i < count; i ++ ) {
					JSONObject image = (JSONObject) images.get(i);
					JSONObject imageSize = image.getJSONObject("FileSize");
					int width = imageSize.getInt("Width");
					int height = imageSize.getInt("Height");
					HashMap<String,Object> size = new HashMap<String,Object>();
					size.put("Width", width);
					size.put("Height", height);
					HashMap<String,Object> file = new HashMap<String,Object>();
					String url = image.getString("RemoteURL");
					file.put("RemoteURL", url);
					String path = ImageUtils.getImageDirectory();
					file.put("LocalPath", path + File.separator + url.substring(url.lastIndexOf("/") + 1));
					file.put("FileSize", size);
					files.add(file);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return files;
	}
	
	/**
	 * Reads only the first Audio entry. Its FileSize stays a string, and its local path also goes
	 * under the image directory. Any error returns an empty list.
	 */
	private ArrayList<Map<String,Object>> parseAudioFiles(JSONObject msg, String fromUID, ChatMessage message)
	{
		ArrayList<Map<String,Object>> files = new ArrayList<Map<String,Object>>();
		try {
			JSONArray audios = msg.getJSONArray("Audio");
			if (audios != null && audios.length() > 0) {
				JSONObject audio = (JSONObject) audios.get(0);
				HashMap<String,Object> file = new HashMap<String,Object>();
				String url = audio.getString("RemoteURL");
				String duration = audio.getString("FileSize");
				file.put("FileSize", duration);
				file.put("RemoteURL", url);
				String path = ImageUtils.getImageDirectory();
				file.put("LocalPath", path + File.separator + url.substring(url.lastIndexOf("/") + 1));
				files.add(file);
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		return files;
	}
	
	/**
	 * Builds properties from the first Emoticon entry only. It returns null for an empty array or
	 * on any error, and handleMessage then drops the message.
	 */
	private EmoticonProperties parseEmoticon(JSONObject msg, String fromUID, ChatMessage message)
	{
		EmoticonProperties emoticonProperties = null;
		try {
			JSONArray emoticonArray = msg.getJSONArray("Emoticon");
			if (emoticonArray != null && emoticonArray.length() > 0) {
				JSONObject emoticon = emoticonArray.getJSONObject(0);
				emoticonProperties = new EmoticonProperties(emoticon);
			}
		} catch( Exception e) {
			e.printStackTrace();
		}
		return emoticonProperties;
	}

	/**
	 * Writes the action and both params in one synchronous commit, so they change together.
	 * Nothing is stored when there are no login preferences.
	 */
	public static void saveMessageOperation(String action, String param1, String param2)
	{
		SharedPreferences loginPrefs = AccountManager.getLoginPreferences();
		if( loginPrefs != null )
		{
			SharedPreferences.Editor editor = loginPrefs.edit();
			editor.putString("messageOperateAction", action);
			editor.putString("messageOperateParam1", param1);
			editor.putString("messageOperateParam2", param2);
			editor.commit();
		}
	}
	
	/**
	 * Empty when never set, which checkMessage treats like "receive".
	 */
	public static String getMessageOperateAction()
	{
		return AccountManager.getLoginPreferences().getString("messageOperateAction", "");
	}
	
	public static String getMessageOperateParam1()
	{
		return AccountManager.getLoginPreferences().getString("messageOperateParam1", "");
	}
	
	public static String getMessageOperateParam2()
	{
		return AccountManager.getLoginPreferences().getString("messageOperateParam2", "");
	}
	
	/**
	 * Holds left_count from the last fetch; MessageDeleteListener reads it to decide whether
	 * another fetch follows the delete.
	 */
	public static void setMessageLeftCount(int count)
	{
		SharedPreferences loginPrefs = AccountManager.getLoginPreferences();
		if( loginPrefs != null )
		{
			SharedPreferences.Editor editor = loginPrefs.edit();
			editor.putInt("messageLeftCount", count);
			editor.commit();
		}
	}
	
	/**
	 * Returns 0 when never set, so no further fetch follows a delete.
	 */
	public static int getMessageLeftCount()
	{
		return AccountManager.getLoginPreferences().getInt("messageLeftCount", 0);
	}
}
