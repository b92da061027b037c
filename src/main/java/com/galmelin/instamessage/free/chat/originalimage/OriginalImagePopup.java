/*
 * A full-screen panel that pages through image messages in a gallery and lets the user save the
 * image being shown. Three OriginalImageItemView instances in the views map serve all pages,
 * picked by page index modulo 3. Selecting a page schedules a PreloadTask 500 ms later, which sets
 * currentIndex and loads that page and its neighbours through loadPage. The Save button copies the
 * selected page's image file into a folder under Pictures. destroy stops the preloader, recycles
 * the item views and releases the shared bitmap tracker.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.ImageUtils;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.media.SingleFileScanner;
import com.eltevia.navigation.Panel;
import com.galmelin.instamessage.free.view.IMGallery;
import com.eltevia.bitmap.BitmapRefTracker;
import com.eltevia.navigation.DismissState;
import com.tormerio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class OriginalImagePopup extends Panel
{

    /**
     * One bitmap tracker shared by every item view; destroy releases it as a whole.
     */
    BitmapRefTracker cache;
    int currentIndex;
    /**
     * Messages whose original image failed to download; item views add and remove entries and
     * check it before downloading again.
     */
    ArrayList loadedItems;
    /**
     * -1 until the first selection, so showing the first page is not counted as a swipe.
     */
    int lastSelected;
    /**
     * Kept by reference, so clearing it in destroy empties the list the caller passed in.
     */
    ArrayList<ChatMessage> messages;
    /**
     * Keys 0 to 2, one per reused item view.
     */
    HashMap<Integer, OriginalImageItemView> views;
    Handler handler;
    PreloadTask preloader;
    private IMGallery gallery;
    private TextView backButton;
    TextView saveButton;
    TextView titleView;
    private ImagePagerAdapter adapter;
    private final String logTag = "imoriginalimagepopup";

    @SuppressLint("UseSparseArrays")
    public OriginalImagePopup(Context context, ArrayList contents, int startIndex)
    {
        super(context, R.layout.chat_original_image);
        currentIndex = 0;
        loadedItems = new ArrayList();
        lastSelected = -1;
        messages = contents;
        cache = new BitmapRefTracker();
        views = new HashMap<Integer, OriginalImageItemView>();
        handler = new Handler();
        preloader = new PreloadTask(this);
        FlurryReporter.endEvent("ChatView_PhotoView_isShowed");
        View rootView = getRootView();
        backButton = (TextView)rootView.findViewById(R.id.tv_original_image_back);
        saveButton = (TextView) rootView.findViewById(R.id.tv_original_image_save);
        titleView = (TextView) rootView.findViewById(R.id.tv_original_image_title);
        gallery = (IMGallery) rootView.findViewById(R.id.original_image_gallery);
        adapter = new ImagePagerAdapter(this);
        gallery.setAdapter(adapter);
        gallery.setFadingEdgeLength(0);
        gallery.setCallbackDuringFling(false);
        gallery.setSelection(startIndex);
        gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // A repeated selection of the same page is ignored; the null checks stop any work
                // after destroy has cleared handler and preloader.
                if (handler != null && preloader != null && position != lastSelected)
                {
                    if (lastSelected >= 0)
                    {
                        FlurryReporter.endEvent("ChatView_PhotoView_Swipe_Used");
                    }
                    lastSelected = position;
                    Logger.log("imoriginalimagepopup", (new StringBuilder("onItemSelected...")).append(position).toString());
                    // Any pending preload is removed first, so fast swipes collapse into one
                    // preload for the page that stays selected for 500 ms.
                    handler.removeCallbacks(preloader);
                    preloader.setTargetPage(position);
                    handler.postDelayed(preloader, 500L);
                }
                
            }

            public void onNothingSelected(AdapterView av)
            {
                Logger.log("ihsoriginal", "onNothingSelected");
                
            }
            
        
        });
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                FlurryReporter.endEvent("ChatView_PhotoView_SaveButton_Clicked");
                saveButton.setEnabled(false);
                runPendingActions();
                saveButton.setEnabled(true);
                
            }
            
        });
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            public void onClick(View v)
            {
                dismissPanel(true);
                
            }
        
        });
        setDismissState(DismissState.DISMISS);    
    }
    
    void loadPage(int pageIndex) {
        // three item views are reused across all pages
        int viewIndex = pageIndex % 3;
        // Pages i, i+1 and i+2 always land in distinct slots (e.g. pages 6, 7, 8 use slots 0, 1,
        // 2), so a page and its two neighbours never share a view; if no view is registered for
        // the slot, nothing happens.
        OriginalImageItemView itemView = views.get(viewIndex);
        if (itemView != null) {
           // The message is rebound only when the slot was showing another page; loadImage runs
           // every time and skips work that is already done.
           if (itemView.isNewPosition(pageIndex)) {
               itemView.bindMessage(messages.get(pageIndex), pageIndex);
           }
           itemView.loadImage();
        }
     }
    
    final void runPendingActions()
    {
        String srcPath;
        // Uses the gallery's live selection, not currentIndex, which the preloader sets later.
        int viewIndex = gallery.getSelectedItemPosition() % 3;
        OriginalImageItemView item = views.get(viewIndex);
        if(item==null)
            return;
        srcPath = item.getImageFilePath();
        // Nothing is saved until the page has an image path, or if that file no longer exists.
        if(srcPath==null||srcPath.length()==0)
            return;
        File sourceFile = new File(item.getImageFilePath());
        if (sourceFile == null || !sourceFile.exists())
        {
            return;
        }   
        File rootDir=null;
        // Falls back to the internal data directory when external storage is not mounted.
        if (Environment.getExternalStorageState().equals("mounted"))
        {
            rootDir = Environment.getExternalStorageDirectory();
        } else
        {
            rootDir = Environment.getDataDirectory();
        }
        if(!rootDir.exists())
            rootDir.mkdirs();
        String destPath = (new StringBuilder(String.valueOf(rootDir.getAbsolutePath()))).append(File.separator).append(Environment.DIRECTORY_PICTURES).append(File.separator).append("InstaMessage").toString();
        Logger.log("imoriginalimagepopup", (new StringBuilder("data dir=")).append(destPath).toString());
        File destFile = new File(destPath);
        if (!destFile.exists())
        {
            destFile.mkdirs();
        }
        // The file name carries the current time in milliseconds, e.g. IMG_1234567.jpg.
        destPath=(new StringBuilder(String.valueOf(destPath))).append(File.separator).append("IMG_").append(String.valueOf(System.currentTimeMillis())).append(".jpg").toString();
        destFile=new File(destPath);
        ImageUtils.copyFile(sourceFile, destFile);
        new SingleFileScanner(getContext(), destFile.getAbsolutePath());
        Toast.makeText(getContext(), com.galmelin.instafriends.R.string.photo_browser_save, 0).show();
    }

    @Override
    public void onDestroy()
    {
        dismissPanel(false);
        super.onDestroy();
    }

    @Override
    protected void destroy()
    {
        // The pending preload is removed before preloader and handler are nulled, so it cannot run
        // against cleared views and messages.
        handler.removeCallbacks(preloader);
        preloader = null;
        handler = null;
        // Recycling each slot cancels its download and decode and drops its bitmap references
        // before the tracker releases everything.
        for(int i=0;i<3;i++){
            OriginalImageItemView iv=views.get(i);
            if(iv!=null)
                iv.recycle();
        }
        cache.releaseAll();
        cache=null;
        views.clear();
        views=null;
        messages.clear();
        System.gc();
        super.destroy();
    }

}
