/*
 * Shows one received sticker: a progress bar, a frame and a status image, switched by the item's
 * download status. setData resolves the sticker item from the properties or from the saved records
 * of received stickers, and starts a download only when neither has it. The download callbacks
 * unzip and save the record, update that status and redraw, and they report one analytics event
 * per view. getStatus exposes the current status.
 */
package com.tormerio.emoticon.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.tormerio.util.Logger;
import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.keyboard.stickeranimation.AnimationState;
import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.EmoticonProperties;
import com.tormerio.emoticon.view.DownloadStatus;
import com.tormerio.emoticon.view.EmoticonSize;
import com.eltevia.network.ResponseListener;
import com.tormerio.emoticon.source.StickerDataSource;
import com.tormerio.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StickerView extends RelativeLayout {

	private ProgressBar loadingBar;

	protected ImageView frameImage;
	protected ImageView statusImage;

	protected AnimationState stickerAnimation;
	protected EmoticonItem stickerItem;
	protected EmoticonProperties data;
	Context context;
	
	/**
	 * Ensures the received-sticker analytics event is sent at most once for this view instance, on
	 * whichever callback fires first.
	 */
	boolean reportPending=true;
	
	/**
	 * Constructor
	 */
	public StickerView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Constructor
	 */
	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * Layout binding
	 */
	private void initViews(Context context) {
		this.context = context;
		EmoticonManager.getInstance().init(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.lib_emoticon_sticker_view, this, true);
		loadingBar = (ProgressBar) view.findViewById(R.id.emoticon_loading_progressbar);
		statusImage = (ImageView) view.findViewById(R.id.emoticon_status_image);
		frameImage = (ImageView) view.findViewById(R.id.emoticon_frame);
	}

	/**
	 * Show/Hide progress bar
	 */
	final void refreshView() {
		Logger.log("stickerItem:"+stickerItem);
		if(stickerItem!=null){
			Logger.log("stickerItem.getLoadingStatus():"+stickerItem.getCategory());
		}
		// Maps each download status to a view state: Unsupported shows the unknown icon,
		// Downloading shows the spinner, DownloadSuccess shows the sticker icon without frame, and
		// DownloadFailure shows the reload icon.
		switch (stickerItem.getCategory()) {
		case Unsupported:
			loadingBar.setVisibility(View.GONE);
			frameImage.setVisibility(View.VISIBLE);
			statusImage.setImageResource(R.drawable.lib_emoticon_view_unknown);
			break;
		case Downloading:
			loadingBar.setVisibility(View.VISIBLE);
			frameImage.setVisibility(View.VISIBLE);
			statusImage.setImageDrawable(null);
			break;
		case DownloadSuccess:
			loadingBar.setVisibility(View.GONE);
			frameImage.setVisibility(View.GONE);
			statusImage.setBackgroundColor(Color.TRANSPARENT);
			showStatusDrawable();
			break;
		case DownloadFailure:
			loadingBar.setVisibility(View.GONE);
			frameImage.setVisibility(View.VISIBLE);
			statusImage.setImageResource(R.drawable.selector_emoticon_view_reload);
			break;
		default:
			loadingBar.setVisibility(View.GONE);
			frameImage.setVisibility(View.GONE);
			statusImage.setImageDrawable(null);
			break;
		}
		invalidate();
	}

	/**
	 * Builds a disabled item for the received-stickers directory, matched by version, type and
	 * name.
	 */
	private EmoticonItem createStickerItem(EmoticonProperties data) {
		EmoticonItem item = new EmoticonItem();
		item.setVersion(data.getVersion());
		item.setType(data.getType().value);
		item.setName(data.getName());
		item.setEnabled(false);
		item.setBasePath(StickerDataSource.getReceivedDir(context));
		return item;
	}

	private void showStatusDrawable() {
		if (stickerItem != null) {
			statusImage.setImageDrawable(stickerItem.getItemIcon(context));
		}
	}

	private String buildStickerUrl(EmoticonProperties data) {
		String type = EmoticonType.getTypeName(data.getType());
		String glbpath = Logger.isDebug() ? "https://develop.stickers.example/emoticons/staticstickers/"
				: "https://cdn.stickers.example/emoticons/staticstickers/";
		// The URL is base + type name + "/v" + version + "/" + name + ".zip".
		return glbpath + type + "/v" + data.getVersion() + "/" + data.getName() + ".zip";
	}

	/**
	 * Resolves the joined path canonically and walks up its parents; a name that resolves outside
	 * the received directory (through "..", for example) returns false, as does an IOException.
	 */
	private boolean isInsideReceivedDir(String fileName) {
		try {
			String dir = StickerDataSource.getReceivedDir(context);
			File base = new File(dir).getCanonicalFile();
			File parent = new File(dir + fileName).getCanonicalFile().getParentFile();
			while (parent != null) {
				if (parent.equals(base)) {
					return true;
				}
				parent = parent.getParentFile();
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private void stopAnimation() {
		if (stickerAnimation != null) {
			stickerAnimation.reset();
			stickerAnimation = null;
		}
	}

	/**
	 * Refresh view with data, make sure that data have been set before display
	 */
	public void setData(EmoticonProperties data) {
		// Stops any running animation before the data is replaced.
		stopAnimation();
		this.data = data;
		stickerItem = data.findMatchingItem();
		if (stickerItem == null) {
			stickerItem = StickerDataSource.findReceived(context, createStickerItem(data));
		}

		EmoticonSize size = data.getSize();
		if (size != null) {
			int width = EmoticonUtils.toPixels(getContext(), size.width);
			int height = EmoticonUtils.toPixels(getContext(), size.height);
			// Applies the sticker's declared size in pixels, creating layout params when the view
			// has none yet.
			if (getLayoutParams() == null) {
				setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			} else {
				getLayoutParams().height = height;
				getLayoutParams().width = width;
			}
		}

		if (stickerItem != null) {
			refreshView();
		} else {
			downloadSticker(data);
		}
	}

	/**
	 * Refresh view with url of sticker, make sure that data have been set before display
	 */
	public void downloadSticker(EmoticonProperties data) {
		// key is the local zip path inside the received directory under which the download is
		// registered.
		final String path = buildStickerUrl(data);
		final String key = StickerDataSource.getReceivedDir(context) + data.getName() + ".zip";
		stickerItem = createStickerItem(data);
		// Names that would land outside the received directory are marked Unsupported and no
		// download is started.
		if (!isInsideReceivedDir(data.getName() + ".zip")) {
			stickerItem.setCategory(DownloadStatus.Unsupported.value);
			refreshView();
			return;
		}
		// Captures this request's item, so the callbacks update its record even if a later setData
		// replaces the field.
		final EmoticonItem stickerItem = this.stickerItem;
		EmoticonManager.getInstance().addRecentItem(path, key, new ResponseListener() {
			@Override
			public void onFail(int status, boolean recoverable, String error) {
				if(reportPending){
					Map<String,String> map=new HashMap<String,String>();
					map.put("Result", "Fail");
					FlurryReporter.logEvent("Conversation_Sticker_Received",map);
					reportPending=false;
				}
				stickerItem.setCategory(DownloadStatus.DownloadFailure.value);
				StickerDataSource.saveReceived(stickerItem);				
				refreshView();
			}

			@Override
			public void onSuccess(Object object) {
				if(reportPending){
					Map<String,String> map=new HashMap<String,String>();
					map.put("Result", "Success");
					FlurryReporter.logEvent("Conversation_Sticker_Received",map);
					reportPending=false;
				}
				stickerItem.setCategory(DownloadStatus.DownloadSuccess.value);
				// Unzips before saving the record, so a saved success record comes with extracted
				// files.
				StickerDataSource.unzipReceived(context, stickerItem.getName() + ".zip");
				StickerDataSource.saveReceived(stickerItem);
				refreshView();
			}
		});
		// Marks the item Downloading after the request is registered, then shows the spinner.
		stickerItem.setCategory(DownloadStatus.Downloading.value);
		refreshView();
	}

	public EmoticonProperties getData() {
		return data;
	}

	public DownloadStatus getStatus() {
		// Unknown is returned until setData or downloadSticker has set an item.
		return stickerItem != null ? stickerItem.getCategory() : DownloadStatus.Unknown;
	}
}
