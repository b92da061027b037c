/*
 * Holds width and height as untyped Objects. ElementInfo fills them with Integers, which
 * PhotoElement casts back when drawing.
 */
package com.galmelin.instamessage.free.promote;

public class Size {
	
	public Object	width;
	public Object	height;
	
	public Size(Object w, Object h){
		this.setWidth(w);
		this.setHeight(h);
	}
	
	public void setWidth(Object w){
		this.width = w;
	}
	
	public void setHeight(Object h){
		this.height = h;
	}

}
