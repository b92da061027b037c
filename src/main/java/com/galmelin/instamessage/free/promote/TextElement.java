/*
 * Draws one promotional text element onto a Canvas and tracks whether it is visible. The
 * constructor installs a TextStyle as the element's info, and draw() reads its centre, size,
 * angle, colours, font map and shadow offset from that style. Drawing goes in two steps: first an
 * optional filled box, rotated around its centre, then the text "@" plus the username of the
 * AccountManager profile, with a shadow. The onData* callbacks switch visibility: onDataLoaded
 * acts on this element, while onDataChanged and onDataRemoved act on the element passed under
 * "elementInfo".
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.galmelin.instamessage.free.account.AccountManager;
import com.eltevia.navigation.PanelActivity;

import java.util.HashMap;

public class TextElement extends PromoteElement {
    private String username;

    public TextElement() {
        setInfo(new TextStyle());
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Bitmap map, Object cgContext) {
        // The cast holds because the constructor stores a TextStyle through setInfo.
        TextStyle textInfo = (TextStyle) info;

        Point center = textInfo.getCenter();
        Size size = textInfo.getSize();
        // Size holds boxed values; here they must be Integers, while the shadow offset's must be
        // Floats.
        int width = (Integer) size.width;
        int height = (Integer) size.height;
        double angle = textInfo.getAngle();

        float centerX = center.x;
        float centerY = center.y;

        // width / 2 and height / 2 are integer divisions done before the float conversion. For
        // example, centre (100, 50) and size 40x21 give x = 80 and y = 50 - 10 = 40.
        float x = centerX - width / 2;
        float y = centerY - height / 2;
        //----------------------------------------------------------------------
        // 1 Draw the rect of the box:
        int boxColor = textInfo.getColor();
        // A box colour of 0 (fully transparent black in ARGB) skips the box entirely, so no
        // rotation is applied.
        if (boxColor != 0) {
            paint.setColor(boxColor);
            paint.setAntiAlias(true);//设置抗锯齿信息
            paint.setStyle(Paint.Style.FILL);

            RectF rect = new RectF(x, y, x + width, y + height);

            canvas.save();
            // Each unit of angle is 90 degrees, turned around the box centre. save/restore
            // keeps the rotation off the text.
            canvas.rotate((float) angle * 90, rect.centerX(), rect.centerY());
            canvas.drawRect(rect, paint);
            canvas.restore();
        }
        //----------------------------------------------------------------------
        // 2 Draw the username
        HashMap fontMap = textInfo.getFonts();
        // The font map is filled by TextStyle.parseProperty from "font/..." keys, so
        // "font/fontSize" is stored under "fontSize".
        if (fontMap != null && fontMap.size() > 0) {
            String fontName = (String) fontMap.get("fontName");
            String fontSize = (String) fontMap.get("fontSize");

            // This throws if "fontSize" is missing or not numeric, because only the map's size is
            // checked first.
            float textSize = Float.parseFloat(fontSize);
            float realSize = PanelActivity.dpToPx(textSize);
            // The value from dpToPx is divided by the display's scaledDensity before it is used as
            // the paint's text size.
            paint.setTextSize(realSize / PanelActivity.getDisplayMetrics().scaledDensity);
            Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
            paint.setTypeface(typeface);
        }
        paint.setColor(textInfo.getTextColor());
        paint.setAntiAlias(true);

        int shadowColor = textInfo.getShadowColor();

        // Both "width" and "height" offsets must have been parsed, or unboxing the missing value
        // throws a NullPointerException.
        Size offset = textInfo.getShadowOffset();
        float shadowX = (Float)offset.width;
        float shadowY = (Float)offset.height;
        float blur = 1.0f;
        // The blur radius is fixed at 1. getShadowColor returns 0 when no shadow colour was
        // parsed, which gives a transparent shadow.
        paint.setShadowLayer(blur, shadowX, shadowY, shadowColor);
        String promoteAccount = "@" + AccountManager.getProfile().attributes.username;
        if(promoteAccount != null) {
            // drawText positions by the text baseline, so the baseline sits 22 px below the box's
            // top-left corner, unrotated.
            canvas.drawText(promoteAccount, x, y+22, paint);
        }
    }

    @Override
    public boolean isHidden() {
        return !isVisible();
    }

    @Override
    public void onDataChanged(HashMap datas) {
        // This changes the element found in the map under "elementInfo", not this instance, and a
        // missing entry throws a NullPointerException.
        TextElement element = (TextElement)datas.get("elementInfo");
        element.setVisible(true);
    }

    @Override
    public void onDataRemoved(HashMap datas) {
        TextElement element = (TextElement)datas.get("elementInfo");
        element.setVisible(true);
    }

    @Override
    public void onDataLoaded(HashMap data) {
        // An empty map leaves the element visible. Otherwise a "username" entry of any type is
        // turned into a string; for example, 42 becomes "42", and a missing entry hides the
        // element.
        if(data.size() == 0){
            setVisible(true);
        }else {
            Object rawName = data.get("username");
            String name = rawName == null ? null : String.valueOf(rawName);
            if(name != null) {
                setVisible(true);
                setUsername(name);
            }else {
                setVisible(false);
            }
        }
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
