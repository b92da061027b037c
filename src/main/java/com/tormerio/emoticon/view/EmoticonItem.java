/*
 * Describes one emoji or sticker whose assets sit under basePath, turning its type and name into
 * asset paths, building a clickable ImageView cell that reports to a PanelListener, and exposing
 * sticker metadata through EmoticonProperties. The setters must fill basePath, name and type
 * before any loader runs, because every path is built from them at call time. Identity rests on
 * getKey, so equals and hashCode agree whenever groupId, index, version and name match.
 */
package com.tormerio.emoticon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galmelin.instafriends.R;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.keyboard.PanelListener;
import com.tormerio.emoticon.view.DownloadStatus;
import com.tormerio.emoticon.view.EmoticonSize;

import java.util.ArrayList;

public class EmoticonItem {
    protected DownloadStatus category;
    protected EmoticonType type;
    protected EmoticonSize size;
    protected String version = "";
    protected String name = "";
    private int index = 0;
    protected String groupId = "";
    protected String basePath = "";
    protected boolean enabled = true;

    public Drawable getIcon(Context context) {
        if (type == EmoticonType.EMOJI) {
            return EmoticonUtils.loadDrawable(context, basePath + "icons/" + name.toLowerCase() + ".png", enabled);
        } else if (type == EmoticonType.STICKER) {
            return EmoticonUtils.loadDrawable(context, basePath + name + "/" + name + "_icon@2x.png", enabled);
        } else {
            return null;
        }
    }

    public Bitmap getBitmap(Context context) {
        if (type == EmoticonType.EMOJI) {
            return EmoticonUtils.loadBitmap(context, basePath + "items/" + name.toLowerCase() + ".png", enabled);
        } else if (type == EmoticonType.STICKER) {
            return EmoticonUtils.loadBitmap(context, basePath + name + "/" + name + "@2x.png", enabled);
        } else {
            return null;
        }
    }

    /**
     * Measures the bitmap only on the first call, so later changes to name or basePath keep the
     * old size.
     */
    public EmoticonSize getSize(Context context) {
        if (size == null) {
            Bitmap bmp = getBitmap(context);
            size = new EmoticonSize(bmp.getWidth(), bmp.getHeight());
        }
        return size;
    }

    public Drawable getItemIcon(Context context) {
        if (type == EmoticonType.EMOJI) {
            return EmoticonUtils.loadDrawable(context, basePath + "items/" + name.toLowerCase() + ".png", enabled);
        } else if (type == EmoticonType.STICKER) {
            return EmoticonUtils.loadDrawable(context, basePath + name + "/" + name + "@2x.png", enabled);
        } else {
            return null;
        }
    }

    /**
     * Builds one grid cell. An empty name yields a blank, unclickable filler that still takes its
     * share of the row; the name "Delete" gets the delete image and a repeating touch listener.
     */
    public View createView(Context context, int height, final PanelListener panelListener) {
        ImageView view = new ImageView(context);
        if (!TextUtils.isEmpty(name)) {
            view.setBackgroundResource(R.drawable.selector_lib_emoticon_clicked);
            if (name.equals("Delete")) {
                view.setLongClickable(true);
                view.setImageDrawable(EmoticonUtils.getDeleteDrawable(context));
                // Holding the delete button repeats the action
                view.setOnTouchListener(new RepeatTouchListener(500, 100, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (panelListener != null) {
                            panelListener.onClosed();
                        }

                    }
                }));
            } else {
                view.setImageDrawable(getIcon(context));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (panelListener != null) {
                            // Passes the item itself so the listener can read its key or type; the
                            // first two arguments are always null here.
                            panelListener.onItemSelected(null, null, EmoticonItem.this);
                        }

                    }
                });
            }
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Weight 1.0 with MATCH_PARENT width lets cells in a horizontal LinearLayout split the row
        // evenly; the height comes from the caller.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height, 1.0f));
        int paddingRate = EmoticonUtils.dpToPx(context, 2);
        view.setPadding(paddingRate, paddingRate, paddingRate, paddingRate);
        return view;
    }

    /**
     * Joins group, position, version and name, e.g. "g.3.1.smile"; basePath, type and enabled play
     * no part in identity.
     */
    public String getKey() {
        return groupId + "." + index + "." + version + "." + name;
    }

    public String getDisplayText() {
        return "[" + name + "]";
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }

    public void setCategory(int category) {
        this.category = DownloadStatus.fromValue(category);
    }
    
    public DownloadStatus getCategory() {
        return category;
    }

    public void setType(int type) {
        this.type = EmoticonType.fromValue(type);
    }

    public EmoticonType getType() {
        return type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Returns a one-element list holding a sticker's property map, which may measure the bitmap;
     * non-stickers get null.
     */
    public ArrayList getStickerMeta(Context context) {
        if (type == EmoticonType.STICKER) {
            EmoticonProperties properties = new EmoticonProperties(context, this);
            ArrayList list = new ArrayList();
            list.add(properties.getProperties());
            return list;
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EmoticonItem) {
            EmoticonItem e = (EmoticonItem) o;
            return getKey().equals(e.getKey());
        }
        // Non-items fall back to reference identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

}
