/*
 * One page of the full-image gallery: it shows a message's thumbnail, then swaps in the full
 * image, either from disk or downloaded with a circular progress bar. attach must come first, to
 * supply the owning popup and the shared BitmapRefTracker. bindMessage then sets the page up for a
 * position, and loadImage chooses between an async decode of the local file and a download through
 * ImageDownloader. Downloaded bytes collect in an in-memory buffer that the success callback
 * decodes. The popup's loadedItems list holds messages whose download failed; it stops them from
 * downloading again until the failed icon is tapped.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.ImageUtils;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.bitmap.BitmapRefTracker;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.CircularProgressBar;
import com.tormerio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ParserError")
public class OriginalImageItemView extends RelativeLayout {

    ImageView imageView;
    ImageView failedView;
    ChatMessage message;
    ImageDownloader downloader;
    /**
     * Holds downloaded chunks; cancelDownload nulls it, so late onData calls are dropped and
     * onSuccess returns early.
     */
    ByteArrayOutputStream buffer;
    BitmapRefTracker bitmapCache;
    BitmapLoader loadTask;
    /**
     * Path that the popup's Save copies: the thumbnail path after bindMessage, replaced by the
     * full image path once that file exists or has been downloaded.
     */
    String imagePath;
    Handler handler;
    /**
     * -1 never equals a real page index, so the first bindMessage always binds.
     */
    int position = -1;
    Runnable onImageReady;
    OriginalImagePopup popup;
    int bytesDownloaded=0;
    /**
     * True once the final image is shown or being decoded, or when the message has only one file;
     * loadImage then skips decoding again.
     */
    boolean loaded=false;
    private final String logTag = "imgalleryitemview";
    /**
     * Set by loadImage when no download is needed; shouldStartDownload refuses while it is true.
     */
    private boolean imageReady=false;
    /**
     * Total bytes from the response's Content-Length; 0 when the size is unknown.
     */
    float totalSize=0;
    private RelativeLayout progressOneLayout;
    private RelativeLayout progressThreeLayout;
    private CircularProgressBar progressBar;
    
    public OriginalImageItemView(Context context)
    {
        super(context);
        initViews();
        handler=new Handler();
        failedView.setOnClickListener(new OnClickListener(){

            public void onClick(View v)
            {
                // The message leaves the failure list first; otherwise shouldStartDownload would
                // refuse and loadImage would not download again.
                popup.loadedItems.remove(message);
                loadImage();
                failedView.setVisibility(View.INVISIBLE);
                showProgress();
            }
            
        });
    }
    
    /**
     * Turns bytes received into a sweep angle in degrees, e.g. 50,000 of 200,000 bytes gives 90;
     * with an unknown total the bar stays empty.
     */
    private void updateProgress(float currentSize){
        float sweep;
        if(totalSize!=0)
            sweep=360*currentSize/totalSize;
        else
            sweep=0;
        progressBar.setSweepAngle(sweep);
    }

    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(com.galmelin.instafriends.R.layout.chat_original_image_item, this);
        imageView=(ImageView) findViewById(com.galmelin.instafriends.R.id.iv_original_image);
        failedView=(ImageView) findViewById(com.galmelin.instafriends.R.id.iv_original_failed);
        progressOneLayout = (RelativeLayout) findViewById(com.galmelin.instafriends.R.id.layout_photo_browser_item_progress_one);
        progressThreeLayout = (RelativeLayout) findViewById(com.galmelin.instafriends.R.id.layout_photo_browser_item_progress_three);
        progressBar = (CircularProgressBar) findViewById(com.galmelin.instafriends.R.id.circular_progress_bar);
        progressBar.setBarForeColor(0xffffffff);
        progressBar.setBarBackColor(0xff888888);
        progressBar.setViewBackColor(0);
        progressBar.setBarWidth(4);
    }

    private boolean isInPopupList(){
        return popup.loadedItems.contains(message);
    }
    private boolean shouldStartDownload(){
        // Downloads only incoming messages that have no download running, no usable local image
        // and no earlier failure recorded.
        return message!=null&&!message.isSendByMe()&&downloader==null&&!imageReady&&!isInPopupList();
    }
    private void startDownload()
    {
        // A fresh buffer and byte counter for each download, so a retry starts from zero.
        buffer=new ByteArrayOutputStream();
        bytesDownloaded=0;
        downloader=new ImageDownloader("message",message,new DownloadCallback(){
            // Set when the response reports size 0; the total is then taken from the buffer length
            // when the download finishes.
            boolean unknownSize=false;
            @SuppressLint("ParserError")
            public void onFailed()
            {
                Map flurryParameters = new HashMap();
                flurryParameters.put("status", "fail");
                FlurryReporter.logEvent("Receive_OriginalImageMessage_Result", flurryParameters);
                // Recording the failure stops loadImage from downloading again, and makes
                // bindMessage show the failed icon when the page is rebound.
                if(!popup.loadedItems.contains(message))
                    popup.loadedItems.add(message);
                updateProgress(0);
                hideProgress();
                // Cleared so that a retry can create a new downloader.
                downloader=null;
                failedView.setVisibility(View.VISIBLE);
            }
            
            public void onProgress(int total){
                if(total==0)
                    unknownSize=true;
                
                totalSize=total;
                Logger.log("imgalleryitemview", "progress bar max=" + total);
            }
            
            @SuppressLint("ParserError")
            public void onSuccess(ChatMessage chatmessage){
                try{
                    Map flurryParameters = new HashMap();
                    flurryParameters.put("status", "success");
                    FlurryReporter.logEvent("Receive_OriginalImageMessage_Result", flurryParameters);                 
                    Logger.log("imgalleryitemview", "down load original image success");
                    ArrayList filelist = message.getFiles();
                    // Index 1 is the full image; its LocalPath becomes the path that Save copies.
                    Map fileItem = (Map) filelist.get(1);
                    imagePath= String.valueOf(fileItem.get("LocalPath"));
                    
                    // buffer is null when the download was cancelled; the finally block still
                    // hides the progress and clears downloader.
                    if(buffer == null){
                        return ;
                    }
                    byte[] data=buffer.toByteArray();
                    // With no known size, the total becomes the received length, so the bar fills
                    // to 360 degrees.
                    if(unknownSize){
                        totalSize=data.length;
                        updateProgress(totalSize);
                    }
                    // Bounds are read first without decoding pixels, then inSampleSize is chosen
                    // against the screen's pixel count (e.g. 1080×1920 = 2,073,600) before the
                    // real decode.
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = ImageUtils.calculateSampleSize(options, -1,
                            PanelActivity.getDisplayMetrics().widthPixels * PanelActivity.getDisplayMetrics().heightPixels);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable=true;
                    Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if(bitmap!=null){
                        // The tracker's reference to the thumbnail is released before the new
                        // bitmap is recorded for this view.
                        bitmapCache.releaseOwner(OriginalImageItemView.this);
                        bitmapCache.addRef(OriginalImageItemView.this, bitmap);
                        imageView.setImageBitmap(bitmap);
                        loaded=true;
                        if(onImageReady!=null)
                            onImageReady.run();
                    }else{
                        loaded=false;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    loaded=false;
                }finally{
                    try{
                        // The filled bar stays on screen for 100 ms before it is reset and hidden.
                        handler.postDelayed(new Runnable(){

                            @Override
                            public void run()
                            {
                                updateProgress(0);
                                hideProgress();
                            }
                            
                        },100);
                        if(buffer!=null){
                            buffer.close();
                            buffer=null;
                        }
                    }catch(IOException ex){
                        ex.printStackTrace();
                    }
                    downloader=null;
                }
            }

            public void onData(byte[] data)
            {
                try{
                    if(buffer!=null){
                        // The bar advances before the write, using a count that includes this
                        // chunk; chunks are ignored once buffer has been cleared.
                        updateProgress(bytesDownloaded+data.length);
                        buffer.write(data);
                        bytesDownloaded+=data.length;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            
        });
        // ImageDownloader.startDownload returns without any callback unless the message has
        // exactly two files.
        downloader.startDownload();
        Logger.log("imgalleryitemview", "start down load original image");
    }

    final void showProgress()
    {
        progressOneLayout.setVisibility(View.VISIBLE);
        progressThreeLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    final void hideProgress()
    {
        progressOneLayout.setVisibility(View.GONE);
        progressThreeLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels the connection and drops the buffer, so any chunk or success that still arrives is
     * ignored; then resets and hides the bar.
     */
    private void cancelDownload(){
        if(downloader!=null){
            downloader.cancelDownload();
            downloader=null;
        }
        if(buffer!=null){
            try
            {
            	buffer.close();
				buffer = null;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        updateProgress(0);
        hideProgress();
    }
    
    /**
     * Cancels any pending async decode and gives up this view's bitmap references before clearing
     * the ImageView.
     */
    private void releaseImage(){
        if(loadTask!=null){
            loadTask.cancelAll();
            loadTask=null;
        }
        loaded=false;
        bitmapCache.releaseOwner(this);
        imageView.setImageBitmap(null);
    }
    
    /**
     * Decodes the thumbnail at full size with no sampling; any error, such as a missing file, is
     * only logged.
     */
    private void setThumbnailImage(Map fileItem){
        try{
            String fileName = String.valueOf(fileItem.get("LocalPath"));
            // imagePath points at the thumbnail until the full image is available.
            imagePath=fileName;
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inPurgeable=true;
            FileInputStream stream=new FileInputStream(fileName);
            Bitmap bitmap;
            try{
                bitmap=BitmapFactory.decodeStream(stream, null, options);
            }finally{
                stream.close();
            }
            bitmapCache.addRef(this, bitmap);
            imageView.setImageBitmap(bitmap);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Run by the popup for the selected page and its neighbours; each call chooses between a local
     * decode, nothing, or a download.
     */
    public void loadImage()
    {
        imageReady=false;
        ArrayList filelist = message.getFiles();
        // Two files and nothing loaded yet: the full image at index 1 is decoded from disk if it
        // is there.
        if(filelist != null&&filelist.size()==2&&!loaded){
            Map fileItem=(Map)filelist.get(1);
            String localFile=String.valueOf(fileItem.get("LocalPath"));
            File f=new File(localFile);
            if(f.exists()){
            	imagePath=localFile;
                imageReady=true;
                // loaded is set before the async decode ends, so a repeat call does not start a
                // second decode; onFailure clears it again.
                loaded=true;
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile,options);

                // The same sampling as the download path, so both paths give bitmaps sized for the
                // screen.
                options.inSampleSize = ImageUtils.calculateSampleSize(options, -1,
                		PanelActivity.getDisplayMetrics().widthPixels * PanelActivity.getDisplayMetrics().heightPixels);
                Logger.log("imgalleryitemview", "inSampleSize=" + options.inSampleSize);

                options.inJustDecodeBounds=false;
                options.inPurgeable=true;
                loadTask=new BitmapLoader();
                loadTask.setDecodeOptions(options);
                loadTask.loadAsync(localFile, new LoadCallback()
                {

                    @Override
                    public void onSuccess(Bitmap bitmap)
                    {
                        // bitmapCache is null after recycle, so a decode that finishes after
                        // recycling is dropped.
                        if(bitmap == null||bitmapCache==null){
                            return ;
                        }
                        bitmapCache.releaseOwner(OriginalImageItemView.this);
                        bitmapCache.addRef(OriginalImageItemView.this, bitmap);
                        imageView.setImageBitmap(bitmap);
                        if(onImageReady!=null)
                            onImageReady.run();
                    }

                    @Override
                    public void onFailure(Throwable e)
                    {
                        loaded=false;
                    }
                    
                });
            }
        }else if((filelist !=null&&filelist.size()==1)||loaded){
            imageReady=true;
        }
        if(shouldStartDownload())
            startDownload();
    }
    
    public void bindMessage(ChatMessage currentMsg, int pos)
    {
        // Rebinds only when the position changed: it resets the failed icon and flags, stops the
        // old message's download and decode, and shows the thumbnail at index 0.
        if(position!=pos){
            hideProgress();
            failedView.setVisibility(View.INVISIBLE);
            loaded=false;
            message = currentMsg;
            position = pos;
            if(message != null){
                cancelDownload();
                releaseImage();
                ArrayList fileItems = message.getFiles();
                if (fileItems != null &&fileItems.size() >0)
                {
                    Map fileItem = (Map)fileItems.get(0);
                    setThumbnailImage(fileItem);
                    // With one file the thumbnail is the whole content, so it counts as loaded.
                    if(fileItems.size()==1){
                        loaded=true;
                    }else{
                        // A message whose download failed earlier shows the failed icon instead of
                        // the progress bar.
                        if(isInPopupList()){
                            failedView.setVisibility(View.VISIBLE);
                        }else{
                            String localFile = String.valueOf(((Map)fileItems.get(1)).get("LocalPath"));
                            File f=new File(localFile);
                            // Progress is shown only when the full image still has to be
                            // downloaded; the download itself starts in loadImage.
                            if(!f.exists()){
                                showProgress();
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Must be called before bindMessage or loadImage, both of which use popup and bitmapCache.
     */
    public void attach(OriginalImagePopup popup, BitmapRefTracker cache)
    {
        this.popup=popup;
        bitmapCache=cache;
    }
    
    public boolean isNewPosition(int pos){
        return position!=pos;
    }

    /**
     * After recycle the view cannot be bound again, since imageView and bitmapCache are null.
     */
    public void recycle(){
        cancelDownload();
        releaseImage();
        bitmapCache=null;
        imageView = null;
    }
    
    public String getImageFilePath(){
    	return imagePath;
    }
}
