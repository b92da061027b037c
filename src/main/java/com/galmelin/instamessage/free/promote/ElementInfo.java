/*
 * Holds one promote element's layout properties, filled from name/value pairs. parseProperty
 * stores size, center and background color parts in maps keyed by the last path segment of the
 * name, and getters rebuild them as a Size, a Point or an ARGB colour. A false return marks an
 * unrecognised name, so a subclass can handle extra keys.
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Color;
import android.graphics.Point;

import java.util.HashMap;

public class ElementInfo {
	
	private String					source;
	
	protected HashMap<String, Integer>	colors = new HashMap<String, Integer>();
	protected HashMap<String, Integer>	sizes = new HashMap<String, Integer>();
	protected HashMap<String, Integer>	centers = new HashMap<String, Integer>();
	
	private double	angle; //angle is use pi/2 as a unit;
	private boolean waiting;
	
	public String getSource(){
		return this.source;
	}
	
	/**
	 * The first substring match wins. For example, "x/size/width" with value "120" puts
	 * sizes["width"]=120. Non-integer values for size, center or colour make parseInt throw a
	 * NumberFormatException.
	 */
	public boolean parseProperty(String value, String name){
		
		boolean toRet = true;
		if((name==null)||name.length()<=0){
			return false;
		}
		
		// The do/while(false) lets each matched branch break out with true; falling through to the
		// end marks the name as unmatched.
		do{
			if(name.length()<=0){
				toRet = false;
				break;
			}
			if(name.contains("source")){
				this.source = value;
				break;
			}
			
			if(name.contains("waitting")){
				// Only "yes", in any letter case, sets waiting.
				this.waiting = value.equalsIgnoreCase("yes");
				break;
			}
			
			if(name.contains("size/")){
				String idx = name.substring(name.lastIndexOf("/")+1);
				this.sizes.put(idx,Integer.parseInt(value));
				break;
			}
			
			if(name.contains("center/")){
				String idx = name.substring(name.lastIndexOf("/")+1);
				this.centers.put(idx,Integer.parseInt(value));
				break;
			}
			
			if(name.contains("angle")){
				this.angle = Double.parseDouble(value);
				break;
			}
			
			if(name.contains("backgroundColor/")){
				String idx = name.substring(name.lastIndexOf("/")+1);
				this.colors.put(idx,Integer.parseInt(value));
				break;
			}
			
			toRet = false;
		}while(false);
		
		return toRet;
	}
	
	public double getAngle(){
		return this.angle;
	}
	
	/**
	 * Returns 0 when no colour part was parsed. If only some of red, green, blue and alpha are
	 * present, get returns null and intValue throws. For example, red 255, green 0, blue 0 and
	 * alpha 255 give 0xFFFF0000.
	 */
	public int getColor(){
		
		int toRet = 0;
		if((this.colors!=null)&&this.colors.size()>0){
			int r = this.colors.get("red").intValue();
			int g = this.colors.get("green").intValue();
			int b = this.colors.get("blue").intValue();
			int a = this.colors.get("alpha").intValue();
			toRet = Color.argb(a, r, g, b);
		}
		return toRet;
	}
	
	/**
	 * Throws a NullPointerException if width or height was never parsed; getCenter does the same
	 * for x or y.
	 */
	public Size getSize(){
		int width = this.sizes.get("width").intValue();
		int height = this.sizes.get("height").intValue();
		return new Size(width,height);
	}
	
	public Point getCenter(){
		int x = this.centers.get("x").intValue();
		int y = this.centers.get("y").intValue();
		return new Point(x,y);
	}
	
}
