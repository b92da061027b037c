/*
 * Base for elements drawn on a promote image, holding a name, a visibility flag, a z-index and an
 * ElementInfo. Drawing and the data hooks do nothing until a subclass overrides them. A new
 * element is invisible, has zIndex -1 and has no info until setInfo is called. isHidden returns
 * false here whatever the visible flag says.
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;

public class PromoteElement {
	
	private String				name;
	private boolean				visible;
	
	protected ElementInfo 		info;
	
	protected int				zIndex;
	
	public PromoteElement(){
		zIndex = -1;
		visible = false;
		info = null;
	}
	
	public void setZIndex(final int z){
		this.zIndex = z;
	}
	
	public void draw(final Canvas canvas, final Paint paint, final Bitmap sharpEdgeBitmap,
	                 final Object data) {
	}
	
	public void setInfo(final ElementInfo info) {
		this.info = info;
	}
	
	public void setName(final String name){
		this.name = name;
	}
	
	public void onDataChanged(final HashMap data) {
	}
	
	public void setVisible(final boolean vis) {
		this.visible = vis;
	}
	
	public boolean isVisible(){
		return this.visible;
	}
	
	public ElementInfo getInfo() {
		return this.info;
	}
	
	public void onDataRemoved(final HashMap data) {
	}
	
	public boolean isHidden() {
		return false;
	}
	
	public void onDataLoaded(final HashMap params) {
	}
}
