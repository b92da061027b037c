/*
 * Holds one promotion template's parsed layout: its name, status, drawable elements, canvas size
 * and background color. parseProperty fills the size and backgroundColor maps from path/value
 * pairs. The getters turn those maps into a Size and an ARGB color for the renderer. The photo
 * count is computed lazily from the elements and cached, and updateType classifies the template as
 * single- or multi-photo from that count.
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PromoteTemplate {
    private String name;
    private PromoteMode status;
    private int photoCount;
    private ArrayList elements;
    private boolean needsRefresh;

    private HashMap backgroundColors;
    private HashMap sizes;

    private PromoteTemplateType type;

    public PromoteTemplate() {
        status = PromoteMode.NORMAL;
        // A negative value means the photo count has not been computed yet; getPhotoCount replaces
        // it on its first call.
        photoCount = -Integer.MAX_VALUE;
        elements = new ArrayList();
        needsRefresh = false;
        backgroundColors = new HashMap();
        sizes = new HashMap();
        type = PromoteTemplateType.PromoteMeTemplateType_Unkown;
    }

    public PromoteMode getStatus() {
        return status;
    }

    public void setStatus(PromoteMode mode) {
        status = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    /**
     * Drops everything up to the first slash, then routes on the remainder. For path
     * "t/size/width" with value "640", the remainder is "size/width" and sizes gets width=640;
     * "t/backgroundColor/red" stores into backgroundColors the same way. Returns false for a null,
     * empty or slashless path, or one naming neither group. Integer.parseInt throws on a
     * non-numeric value.
     */
    public boolean parseProperty(String propertyValue, String propertyPath) {
        String value = null;
        if (propertyPath != null && propertyPath.length() > 0) {
            int index = propertyPath.indexOf("/");
            if (index != -1) {
                value = propertyPath.substring(index + 1, propertyPath.length());
                if (value.length() > 0) {
                    if (value.contains("size/")) {
                        index = value.lastIndexOf("/");
                        String v = value.substring(index + 1);
                        sizes.put(v, Integer.parseInt(propertyValue));
                    } else if (value.contains("backgroundColor/")) {
                        index = value.lastIndexOf("/");
                        String v = value.substring(index + 1);
                        backgroundColors.put(v, Integer.parseInt(propertyValue));
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public ArrayList getElements() {
        return elements;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void updateType() {
        if (getPhotoCount() == 1)
            type = PromoteTemplateType.PromoteMeTemplateType_Single;
        else
            type = PromoteTemplateType.PromoteMeTemplateType_Multi;
    }

    public int getPhotoCount() {
        // Once a non-negative count is stored it is returned as is, even if the element list
        // changes afterwards.
        if (photoCount < 0) {
            int count = 0;
            for (Iterator it = elements.iterator(); it.hasNext();) {
                PromoteElement element = (PromoteElement) it.next();
                // Only elements whose info source is photo_small or photo_large count as photo
                // slots.
                if (element.info.getSource() != null && (element.info.getSource().equals("photo_small") || element.info.getSource().equals("photo_large"))) {
                    ++count;
                }
            }
            photoCount = count;
            return photoCount;
        } else {
            return photoCount;
        }
    }

    public int getBackgroundColor() {
        // With no parsed colors the result is 0, fully transparent black.
        if (backgroundColors.size() <= 0) {
            return 0;
        } else {
            // Once any color has been parsed, all four keys red, green, blue and alpha are
            // expected; a missing one fails on unboxing.
            int red = (Integer) backgroundColors.get("red");
            int green = (Integer) backgroundColors.get("green");
            int blue = (Integer) backgroundColors.get("blue");
            return Color.argb((Integer) backgroundColors.get("alpha"), red, green, blue);
        }
    }

    public Size getSize() {
        if (sizes == null)
            return null;
        else {
            // Both width and height must have been parsed before this is called.
            int width = (Integer) sizes.get("width");
            int height = (Integer) sizes.get("height");
            return new Size(width, height);
        }
    }
}
