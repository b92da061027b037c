/*
 * Process-wide singleton that tracks chat transfers per user id in four LinkedHashMaps: cached
 * messages, upload task lists, download task lists and in-flight media network requests keyed by
 * message id. sendMessage, receiveMessage, downloadByUrl and downloadMediaMessage start work and
 * record it here. The callback classes handed to that work remove the entry and post a per-user
 * change event through notifyMessageChanged. cleanChatConnection cancels and drops everything held
 * for one user, while the observers registered in the constructor flip the connected flag on
 * configuration events and empty all maps on logout.
 */
package com.galmelin.instamessage.free.chat.receive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.chat.transfer.DownloadTask;
import com.galmelin.instamessage.free.chat.transfer.UploadTask;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.NetworkRequest;

public class ChatConnectionManager {
    /**
     * Created lazily by getInstance; each construction registers its own pair of event observers.
     */
    private static ChatConnectionManager instance;
	
	/**
	 * Advanced by ConnectionCounterObserver, which cycles it 0, 1, 0 to alternate the connected
	 * flag.
	 */
	int connectionCount = 0;
	private boolean connected = false;
	
	/** key: userID */
	LinkedHashMap messagesByUser = new LinkedHashMap();
	/** key: userID */
	LinkedHashMap<String, LinkedList<UploadTask>> uploadTasks = new LinkedHashMap();
	/** key: userID */
	LinkedHashMap<String, LinkedList<DownloadTask>> downloadTasks = new LinkedHashMap();
	
	/** key: userID ,key2: messageId*/
	LinkedHashMap<String, LinkedHashMap<Long, NetworkRequest>> mediaRequests = new LinkedHashMap();

	
	public static ChatConnectionManager getInstance() {
		if (instance == null) {
			synchronized(ChatConnectionManager.class) {
				// Rechecked under the class lock so a thread that waited while another created the
				// instance does not build a second one.
				if (instance == null) {
					instance = new ChatConnectionManager();
				}
			}
		}
        return instance;
    }
	private ChatConnectionManager () {
		// Both observers hold this manager and change its fields directly when their events fire.
		MainApplication.eventBus.register(this, "SYSTEM_CONFIGURATION_CHANGED", new ConnectionCounterObserver(this));
		MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new LogoutObserver(this));
	}
	
	
	void notifyMessageChanged(ChatMessage message) {
		ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
		chatMessages.add(message);
		// The event name is the user id followed by _MESSAGE_DATA_CHANGED, so user 123 gives
		// 123_MESSAGE_DATA_CHANGED; the payload is a one-element list.
		MainApplication.eventBus.postWithData(new StringBuilder().append(message.getUserId()).append("_MESSAGE_DATA_CHANGED").toString(), chatMessages);
	}
	
	public LinkedHashMap getMessagesForUser(String userId) {
		return (LinkedHashMap)messagesByUser.get(userId);
	}
	
	public void addMessage(String userId, ChatMessage message) {
		if(messagesByUser != null) {
			// The outer key is the message's own user id, while the inner map is keyed by the
			// userId argument, so a later call with the same argument for that user replaces the
			// stored message.
			LinkedHashMap userMessages = (LinkedHashMap)messagesByUser.get(message.getUserId());
			if(userMessages != null) {
				userMessages.put(userId, message);
			} else {
				LinkedHashMap userMap = new LinkedHashMap();
				userMap.put(userId, message);
				messagesByUser.put(message.getUserId(), userMap);
			}
		}
	}
	
	public void sendMessage(ChatMessage message) {
		UploadTask uploadTask = new UploadTask("message", message, new UploadCallback(this, message));
		uploadTask.upload();
		// Recorded under the message's user id so cleanChatConnection can cancel it;
		// UploadCallback removes it when the transfer ends.
		addUploadTask(message.getUserId(), uploadTask);
	}
	
	public LinkedList<UploadTask> getUploadTasks(String userId) {
		return (LinkedList)uploadTasks.get(userId);
	}
	
	public void addUploadTask(String userId, UploadTask task) {
		if(uploadTasks != null) {
			LinkedList userUploadTasks = (LinkedList)uploadTasks.get(userId);
			if(userUploadTasks != null) {
				userUploadTasks.add(task);
			} else {
				LinkedList<UploadTask> taskList = new LinkedList<UploadTask>();
				taskList.add(task);
				uploadTasks.put(userId, taskList);
			}
		}
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void receiveMessage(ChatMessage message) {
		DownloadTask task = new DownloadTask("message", message, new ReceiveCallback(this, message));
		task.download();
		addDownloadTask(message.getUserId(), task);
	}
	
	public void addDownloadTask(String userId, DownloadTask task) {
		if(downloadTasks != null) {
			LinkedList userDownloadTasks = (LinkedList)downloadTasks.get(userId);
			if(userDownloadTasks != null) {
				userDownloadTasks.add(task);
			} else {
				LinkedList<DownloadTask> taskList = new LinkedList<DownloadTask>();
				taskList.add(task);
				downloadTasks.put(userId, taskList);
			}
		}
	}
	
	public LinkedList<DownloadTask> getDownloadTasks(String userId) {
		return (LinkedList)downloadTasks.get(userId);
	}
	
	
	public void removeUploadTask(String userId, UploadTask task) {
		LinkedList userUploadTasks = (LinkedList)uploadTasks.get(userId);
		if(userUploadTasks != null) {
			userUploadTasks.remove(task);
			// An emptied list is dropped, so getUploadTasks returns null rather than an empty list
			// once a user has no tasks.
			if(userUploadTasks.size() == 0) {
				uploadTasks.remove(userId);
			}
		}
	}
	
	public void removeDownloadTask(String userId, DownloadTask task) {
		LinkedList userDownloadTasks = (LinkedList)downloadTasks.get(userId);
		if(userDownloadTasks != null) {
			userDownloadTasks.remove(task);
			if(userDownloadTasks.size() == 0) {
				downloadTasks.remove(userId);
			}
		}
	}
	
	public void cleanChatConnection(String userId) {
		// Order is uploads, cached messages, media requests, downloads; each group is cancelled or
		// emptied and then its user key removed, and a group that is absent or empty is skipped.
		Logger.log("impanelchat", "cleanChatConnection entrance...");
		LinkedList<UploadTask> userUploadTask = getUploadTasks(userId);
		if(userUploadTask != null && userUploadTask.size() > 0) {
			for(UploadTask task : userUploadTask) {
				task.cancelAll();
			}
			userUploadTask.clear();
			removeUploadTasks(userId);
		}
		LinkedHashMap<String, ChatMessage> userMessages = getMessagesForUser(userId);
		if(userMessages!= null && userMessages.size() > 0) {
			userMessages.clear();
			removeMessages(userId);
		}
		Map<Long, NetworkRequest> networkRequests = getMediaRequests(userId);
		if(networkRequests != null && networkRequests.size() > 0) {
			// Entries are removed through the iterator because removing from the map inside a
			// for-each loop would throw ConcurrentModificationException.
			Iterator<Map.Entry<Long, NetworkRequest>> iter = networkRequests.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry<Long, NetworkRequest> entry = iter.next();
			    NetworkRequest request = entry.getValue();
			    request.cancel();
			    iter.remove();
			}
			removeMediaRequests(userId);
		}
		LinkedList<DownloadTask> userDownloadTask = getDownloadTasks(userId);
		if(userDownloadTask != null && userDownloadTask.size() > 0) {
			for(DownloadTask task : userDownloadTask) {
				task.cancelAll();
			}
			userDownloadTask.clear();
			removeDownloadTasks(userId);
		}
	}
	
	public void removeMessages(String userId) {
		messagesByUser.remove(userId);
	}
	
	public void removeUploadTasks(String userId) {
		uploadTasks.remove(userId);
	}
	
	public void removeDownloadTasks(String userId) {
		downloadTasks.remove(userId);
	}
	
	public void removeMediaRequests(String userId) {
		mediaRequests.remove(userId);
	}
	
	public void downloadByUrl(ChatMessage message, String url) {
		NetworkRequest resquest = FileDownloadRequest.create(url, new DownloadCallback(this, message));
		// When no request can be built the message is saved with status 6 and announced at once,
		// and nothing is tracked.
		if(resquest == null) {
			message.setStatus(6);
			message.save();
			notifyMessageChanged(message);
			return;
		}
		resquest.start();
		// Stored under user and message id so DownloadCallback can drop it and cleanChatConnection
		// can cancel it.
		putMediaRequest(message.getUserId(), message.getMessageId(), resquest);
	}
	
	public void downloadMediaMessage(ChatMessage messages) {
		// Status 4 is saved before any request starts, so queryPendingMessages finds this message
		// while the fetch is outstanding.
		messages.setStatus(4);
		messages.save();
		ArrayList files = messages.getFiles();
		// Only the first entry of the files list is used; the list must hold at least one Map or
		// this line throws.
		Map file = (Map)files.get(0);
		String mediaId = (String)file.get("MediaID");
		NetworkRequest request = null;
		// Two-step path: a file with only MediaID first fetches media info.
		// MediaInfoDownloadCallback then writes MediaURL into this same map and calls this method
		// again, which takes the else branch and downloads that URL.
		if(!file.containsKey("MediaURL")) {
			request = InstagramApi.getMedia(mediaId, new MediaInfoDownloadCallback(this, messages, file));
		} else {
			request = FileDownloadRequest.create((String)file.get("MediaURL"), new PrivateNoteDownloadCallback(this, messages));
			if(request == null) {
				messages.setStatus(6);
				messages.save();
				notifyMessageChanged(messages);
				return;
			}
		}
		request.start();
		putMediaRequest(messages.getUserId(), messages.getMessageId(), request);
	}
	
	public void removeMediaRequest(String userId, long messageId) {
		LinkedHashMap<Long, NetworkRequest> userMediaRequest = (LinkedHashMap)mediaRequests.get(userId);
		if(userMediaRequest != null) {
			// messageId is boxed to Long here, matching the Long keys written by putMediaRequest.
			userMediaRequest.remove(messageId);
			if(userMediaRequest.size() == 0) {
				mediaRequests.remove(userId);
			}
		}
	}
	
	public Map getMediaRequests(String userId) {
		return (Map)mediaRequests.get(userId);
	}
	
	public void putMediaRequest(String userId, long messageId, NetworkRequest request) {
		if(mediaRequests != null && request != null) {
			LinkedHashMap<Long, NetworkRequest> userMediaRequest = (LinkedHashMap)mediaRequests.get(userId);
			if(userMediaRequest != null) {
				// A second request for the same message id replaces the stored one in the map.
				userMediaRequest.put(messageId, request);
			} else {
				LinkedHashMap<Long, NetworkRequest> requestsMap = new LinkedHashMap();
				requestsMap.put(messageId, request);
				mediaRequests.put(userId, requestsMap);
			}
		}
	}
}
