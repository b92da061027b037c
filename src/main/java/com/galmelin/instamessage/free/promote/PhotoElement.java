/*
 * Promote element that draws a photo, or else a filled rectangle, at the center, size and
 * quarter-turn angle read from its ImageElementInfo. onDataLoaded receives the photo's URLs and
 * index, resolves their cached file paths and marks the element visible only when the needed
 * cached file exists. isHidden is the inverse of that flag. draw then receives the bitmap as data.
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.RectF;

import com.tormerio.util.Logger;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.util.HashMap;

public class PhotoElement extends PromoteElement {
	
	private String				standardUrl;
	private String				thumbnailUrl;
	private String				standardPath;
	private String				thumbnailPath;
	
	private int					index;
	
	public PhotoElement() {
		super();
		this.setInfo(new ImageElementInfo());
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getThumbnailUrl(){
		return this.thumbnailUrl;
	}
	
	public String getStandardUrl(){
		return this.standardUrl;
	}
	
	public String getThumbnailPath(){
		return this.thumbnailPath;
	}
	
	public String getStandardPath(){
		return this.standardPath;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onDataChanged(HashMap data){
		
		// Makes the PhotoElement stored under "elementInfo" visible, not this one; onDataRemoved
		// does the same.
		PhotoElement el = (PhotoElement)data.get("elementInfo");
		
		el.setVisible(true);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onDataRemoved(HashMap data){
		PhotoElement el = (PhotoElement)data.get("elementInfo");
		
		el.setVisible(true);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onDataLoaded(HashMap param){
		
		// With an empty map, the element is shown without any URLs.
		if(param.size()==0){
			this.setVisible(true);
		}else{
			String source = this.info.getSource();
			this.thumbnailUrl = String.valueOf(param.get("thumbnail"));
			this.thumbnailPath = CacheManager.getCachedFilePath(this.thumbnailUrl);
			
			// The source picks the file that must be cached: the thumbnail for "photo_small" or
			// "profile", and the standard resolution for "photo_large". Any other source leaves
			// visibility unchanged. A missing URL key becomes the string "null" through
			// String.valueOf.
			if(source.equals("photo_small")||source.equals("profile")){
				if(this.thumbnailPath != null && new File(this.thumbnailPath).exists()){
					this.setVisible(true);
				}else{
					this.setVisible(false);
				}
			}else{
				if(source.equals("photo_large")){
					this.standardUrl = String.valueOf(param.get("standard_resolution"));
					this.standardPath = CacheManager.getCachedFilePath(this.standardUrl);

					if(this.standardPath != null && new File(this.standardPath).exists()){
						this.setVisible(true);
					}else{
						this.setVisible(false);
					}
				}
				// The index is read only for sources other than "photo_small" and "profile", and
				// it must be an Integer or the cast throws.
				Object obj = param.get("index");
				if(obj != null){
					this.setIndex(((Integer)obj).intValue());
				}
			}
		}
	}
	
	@Override
	public boolean isHidden() {
		return !this.isVisible();
	}
	
	public int getIndex(){
		return this.index;
	}
	
	@Override
	public void draw(Canvas c, Paint p, Bitmap b, Object data) {
		// Turns on anti-aliasing and bitmap filtering for every draw on this canvas.
		c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		ImageElementInfo imgInfo = (ImageElementInfo)this.info;
		Point center = imgInfo.getCenter();
		Size imgSize = imgInfo.getSize();
		
		int w = ((Integer)(imgSize.width)).intValue();
		int h = ((Integer)(imgSize.height)).intValue();

		Logger.log("ihsinfo", "width="+w+" height="+h);
		
		double angle = imgInfo.getAngle();
		// Gives the top-left corner from the center, using integer division. For example, center
		// (100,80) with size 51x40 gives (75,60).
		float imgX = center.x-w/2;
		float imgY = center.y-h/2;
		
		if(data != null){

			Bitmap theImg = (Bitmap)data;

			Logger.log("ihsinfo", theImg.getWidth()+" "+theImg.getHeight());
			
			Matrix cm = new Matrix();
			
			Bitmap scaledImg = null;
			// An image that already matches the size is drawn as is. Otherwise a scaled copy is
			// made and recycled after drawing, while the caller's bitmap is never recycled here.
			if((theImg.getWidth()==w)&&(theImg.getHeight()==h)){
				scaledImg = theImg;
			}else{
				scaledImg = Bitmap.createScaledBitmap(theImg, w, h, true);
			}
			
			// Rotating about the scaled image's own center before translating keeps its center on
			// the configured point. An angle of 1 turns it 90 degrees.
			cm.postRotate((float)angle*90, scaledImg.getWidth()/2, scaledImg.getHeight()/2);
			cm.postTranslate(imgX, imgY);
			
			c.drawBitmap(scaledImg, cm, p);
			
			if(scaledImg!=theImg && scaledImg != null && !scaledImg.isRecycled()){
				scaledImg.recycle();
			}
			
		}else if((imgInfo.getColor()) != 0){
			p.setColor(imgInfo.getColor());
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.FILL);
			RectF r = new RectF(imgX, imgY, imgX+w, imgY+h);
			c.save();
			c.rotate((float)angle*90, r.centerX(), r.centerY());
			c.drawRect(r, p);
			c.restore();
		}
	}
}
