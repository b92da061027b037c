/*
 * Renders one promotion template into a single bitmap shown in an ImageView, with a progress
 * overlay and a "new" badge. setData and resetTemplate store the template map; resetTemplate first
 * assigns media to photo elements and counts the elements still waiting for data. bindTemplate
 * then runs loadElements, which decodes each element's image asynchronously and calls
 * composeBitmap once every element index has a slot. onElementLoaded and onElementUpdated feed
 * element data in from outside and decrement the pending count that drives the overlay. Each bind
 * cancels the previous bind's loaders, and recycle releases both the loaders and the bitmap.
 */
package com.galmelin.instamessage.free.promote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.tormerio.util.Logger;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.bitmap.BitmapRefTracker;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class PromoteTemplateView extends FrameLayout {
    /**
     * Loaders still in flight; cancelLoading cancels and clears them all, and each loader removes
     * itself when its callback fires.
     */
    final ArrayList loadingTasks;
    private ImageView imageView;
    private RelativeLayout progressLayout;
    private HashMap templateData;
    /**
     * The number of elements still waiting for data. The value -Integer.MAX_VALUE is used as a
     * marker that keeps the progress overlay visible.
     */
    private int pendingCount;
    private Bitmap bitmap;
    private ImageView newBadge;

    /**
     * Holds references to decoded element bitmaps until composition; releaseAll drops them.
     */
    final BitmapRefTracker imageLoader;

    public PromoteTemplateView(Context context) {
        super(context);
        templateData = new HashMap();
        pendingCount = 0;
        loadingTasks = new ArrayList();
        imageLoader = new BitmapRefTracker();
        initView();
    }

    /**
     * Looks under the files directory's templates/<name>/ folder, trying the device-language
     * subfolder first, then "en", then the template folder itself. The last candidate is returned
     * even if it does not exist either.
     */
    private String resolveTemplateFile(String templateName, String imagePath) {
        String cacheRootPath = CacheManager.getFilesDirPath();
        String lan = Locale.getDefault().getLanguage();
        String filePath = cacheRootPath + "templates" + File.separator + templateName + File.separator;
        File file = new File(filePath + File.separator + lan + File.separator + imagePath);
        if (!file.exists()) {
            file = new File(filePath + File.separator + "en" + File.separator + imagePath);
            if (!file.exists()) {
                file = new File(filePath + File.separator + imagePath);
            }
        }
        return file.toString();
    }

    /**
     * Every element index must end up in bitmaps, with either a decoded bitmap or null, before
     * composition. The size check after each put spots the last one, whether it lands
     * synchronously in this loop or later in a callback. An empty element list never composes.
     */
    private void loadElements(final PromoteTemplate template) {
        cancelLoading();
        final ArrayList elements = template.getElements();
        final String templateName = template.getName();
        final HashMap bitmaps = new HashMap();
        final HashMap paths = new HashMap();
        for (int i = 0; i < elements.size(); ++i) {
            PromoteElement element = (PromoteElement) elements.get(i);
            if (element instanceof PhotoElement) {
                BitmapFactory.Options options = BitmapLoader.defaultOptions;
                PhotoElement photoElement = (PhotoElement) element;
                ImageElementInfo info = (ImageElementInfo) photoElement.getInfo();
                String imagePath = info.getDefaultPath();
                String standardPath = photoElement.getStandardPath();
                String thumbnailPath = photoElement.getThumbnailPath();
                String localPath = null;
                // Priority order: the downloaded standard image, then the thumbnail, then the
                // template's own default image.
                if (standardPath != null && new File(standardPath).exists()) {
                    localPath = standardPath;
                    // 306以内的小图使用全局解码选项
                    Size size = info.getSize();
                    int width = (Integer) size.width;
                    int height = (Integer) size.height;
                    if (width <= 306 && height <= 306) {
                        options = PanelActivity.getDecodeOptions();
                    }
                } else if (thumbnailPath != null && new File(thumbnailPath).exists()) {
                    localPath = thumbnailPath;
                } else if (imagePath != null && imagePath.length() > 0) {
                    UserProfile profile = AccountManager.getProfile();

                    // Keeps the part after the first colon; with no colon indexOf gives -1, so the
                    // whole path is kept.
                    String imageName = imagePath.substring(imagePath.indexOf(":") + 1);
                    // The anonymous placeholder image is swapped for the account's profile picture
                    // when that picture is already cached.
                    if (imageName.equals("anoymousUser.jpg") && new File(CacheManager.getCachedFilePath(profile.attributes.profilePicture)).exists())
                        localPath = CacheManager.getCachedFilePath(profile.attributes.profilePicture);
                    else
                        localPath = resolveTemplateFile(templateName, imageName);
                }

                // An element with no resolvable file still fills its slot with null, so the
                // element is still drawn without a source bitmap.
                if (localPath == null) {
                    bitmaps.put(i, null);
                    if (bitmaps.size() == elements.size()) {
                        composeBitmap(template, bitmaps, paths);
                    }
                } else {
                    // Passing the index into the callback lets results that arrive out of order
                    // land in their element's slot.
                    paths.put(i, localPath);
                    final int index = i;
                    final BitmapLoader loader = new BitmapLoader();
                    loader.setDecodeOptions(options);
                    loadingTasks.add(loader);
                    Logger.info(localPath);
                    loader.loadAsync(localPath, new LoadCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            loadingTasks.remove(loader);
                            imageLoader.addRef(bitmap);
                            bitmaps.put(index, bitmap);
                            if (bitmaps.size() == elements.size()) {
                                composeBitmap(template, bitmaps, paths);
                            }
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            // A failed decode is treated as a null bitmap, so the slot is still
                            // filled and composition is not blocked.
                            onSuccess(null);
                        }
                    });
                }
            } else {
                bitmaps.put(i, null);
                if (bitmaps.size() == elements.size()) {
                    composeBitmap(template, bitmaps, paths);
                }
            }
        }
    }

    /**
     * Creates a fresh ARGB_8888 canvas at the template size and fills it with the background
     * color. It then draws each element in list order, passing the decoded bitmap for that index
     * (possibly null), so later elements paint over earlier ones.
     */
    private void composeBitmap(PromoteTemplate template, HashMap bitmaps, HashMap paths) {
        // The previous composed output is recycled before being replaced, so only one full-size
        // bitmap is held per view.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        final ArrayList elements = template.getElements();
        Size size = template.getSize();
        bitmap = Bitmap.createBitmap((Integer) size.width, (Integer) size.height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(template.getBackgroundColor());

        for (int i = 0; i < elements.size(); i++) {
            PromoteElement el = (PromoteElement) elements.get(i);
            Object bitmapq = bitmaps.get(i);
            el.draw(canvas, paint, bitmap, bitmapq);
        }
        // The element bitmaps are released and both maps cleared once drawn, so a recomposition
        // needs a new loadElements pass.
        imageLoader.releaseAll();
        bitmaps.clear();
        paths.clear();
        imageView.setImageBitmap(this.bitmap);
        updateProgressVisibility();
        System.gc();
    }

    /**
     * For several photo slots, takes the indices AppUtils.pickRandomIndices returns; with [3, 7]
     * the first photo element gets media 3 and the second media 7. For a single slot, uses
     * selectedIndex if it is non-negative. Photo elements beyond the chosen indices still get an
     * empty data map. Profile and username elements receive the account's picture URL and the
     * "@"-prefixed name; any other element is made visible at once.
     */
    private void assignPhotos(ArrayList elements, MediaList datas, int selectedIndex) {
        pendingCount = 0;
        // Reads the template from templateData, so resetTemplate must store the new map before
        // calling this.
        int photoCount = getPhotoCount();
        if (photoCount < 0)
            return;

        ArrayList indexes = new ArrayList();
        if (datas == null || datas.size() == 0) {
            // pass
        } else {
            if (photoCount > 1) {
                indexes = AppUtils.pickRandomIndices(photoCount, datas.size());
            } else if (selectedIndex >= 0) {
                indexes.add(selectedIndex);
            }
        }

        int c = 0;
        for (Iterator it = elements.iterator(); it.hasNext();) {
            PromoteElement element = (PromoteElement) it.next();
            HashMap data = new HashMap();
            String source = element.getInfo().getSource();
            if (source != null && (source.equals("photo_small") || source.equals("photo_large"))) {
                if (c < indexes.size()) {
                    InstagramMedia media = datas.get((Integer) indexes.get(c));
                    data.put("thumbnail", media.thumbnailUrl);
                    data.put("standard_resolution", media.imageUrl);
                    data.put("index", indexes.get(c));
                    ++c;
                }
                element.onDataLoaded(data);
            } else if (source != null && source.equals("profile")) {
                data.put("thumbnail", AccountManager.getProfile().attributes.profilePicture);
                element.onDataLoaded(data);
            } else if (source != null && source.equals("username")) {
                data.put("username", "@" + AccountManager.getProfile().attributes.username);
                element.onDataLoaded(data);
            } else {
                element.setVisible(true);
            }

            // After its data is handed over, an element that is still invisible counts as pending
            // until onElementLoaded or onElementUpdated reports it.
            if (!element.isVisible()) {
                ++pendingCount;
            }
        }
        Logger.log("ihsshow", "mNeedDownloadCount=" + pendingCount);
    }

    private void initView() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.promote_show_view_item, null);
        imageView = (ImageView) layout.findViewById(R.id.iv_show_image);
        progressLayout = (RelativeLayout) layout.findViewById(R.id.layout_item_progress);
        newBadge = (ImageView) layout.findViewById(R.id.iv_new_badge);
        addView(layout);
    }

    private void cancelLoading() {
        for (Iterator it = loadingTasks.iterator(); it.hasNext();) {
            BitmapLoader loader = (BitmapLoader) it.next();
            loader.cancelAll();
        }
        loadingTasks.clear();
        imageLoader.releaseAll();
    }

    private void updateProgressVisibility() {
        // The marker value keeps the overlay up when no media list has been supplied yet.
        if (pendingCount > 0 || pendingCount == -Integer.MAX_VALUE) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * With template data, this restarts element loading and shows the badge only when isNew is
     * true and the status is not PA. With null, it cancels loading and shows a flat gray 612x612
     * placeholder. Exceptions are printed and swallowed, so the badge update below always runs;
     * isNew stays null, and the badge hidden, if an exception occurs before it is read.
     */
    private void bindTemplate(HashMap templateData) {
        Boolean isNew = null;
        try {
            if (templateData != null) {
                PromoteTemplate template = (PromoteTemplate) templateData.get("template");
                loadElements(template);
                isNew = (Boolean) templateData.get("isNew");
                if (template.getStatus() == PromoteMode.PA)
                    isNew = false;
            } else {
                cancelLoading();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
                bitmap = Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.argb(255, 171, 171, 171));
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        if ((isNew == null) || (!isNew.booleanValue())) {
            this.newBadge.setVisibility(View.GONE);
        } else {
            this.newBadge.setVisibility(View.VISIBLE);
        }
    }

    private int getPhotoCount() {
        PromoteTemplate template = (PromoteTemplate) templateData.get("template");
        if (template == null) {
            return 0;
        }
        return template.getPhotoCount();
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Progress is shown before binding; composeBitmap hides it later, once the pending count
     * allows.
     */
    public ArrayList setData(HashMap data) {
        templateData = data;
        ArrayList result = null;
        if (data == null) {
            bindTemplate(templateData);
            Logger.log("ihsshow", "show act view 5");
        } else {
            showProgress();
            bindTemplate(data);
            PromoteTemplate template = (PromoteTemplate) templateData.get("template");
            result = template == null ? null : template.getElements();
        }
        return result;
    }

    /**
     * data must be non-null and hold a "template" entry. With a media list, photos are assigned
     * and the template is marked for refresh before binding.
     */
    public ArrayList resetTemplate(HashMap data, MediaList datas, int selectedIndex) {
        templateData = data;
        PromoteTemplate template = (PromoteTemplate) templateData.get("template");
        ArrayList elements = null;
        if (datas != null) {
            Logger.log("ihsshow", "resetTemplate: position 1");
            template.setNeedsRefresh(true);
            elements = template.getElements();
            assignPhotos(elements, datas, selectedIndex);
        } else {
            // With no media list the marker value is stored, so the overlay stays visible after
            // composition.
            pendingCount = -Integer.MAX_VALUE;
        }

        showProgress();
        bindTemplate(templateData);
        return elements;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
        cancelLoading();
    }

    /**
     * Applies the element's new data, decrements the pending count and rebinds the whole template.
     * The rebind cancels current loaders and recomposes from scratch, and that recomposition
     * updates the overlay.
     */
    public void onElementLoaded(HashMap elementData) {
        if (elementData != null) {
            PromoteElement element = (PromoteElement) elementData.get("elementInfo");
            if (element != null) {
                element.onDataChanged(elementData);
            }
        }
        --pendingCount;
        bindTemplate(templateData);
    }

    /**
     * Unlike onElementLoaded, this only updates the overlay and does not recompose the bitmap.
     */
    public void onElementUpdated(HashMap elementData) {
        if (elementData != null) {
            PromoteElement element = (PromoteElement) elementData.get("elementInfo");
            if (element != null) {
                element.onDataRemoved(elementData);
            }
        }
        --pendingCount;
        updateProgressVisibility();
    }

    public Bitmap getShareBitmap() {
        return bitmap;
    }
}
