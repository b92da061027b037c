/*
 * Extends property parsing with an image default path. Names the base class rejects are checked
 * for "image/defaultPath", and only names matched by neither return false.
 */
package com.galmelin.instamessage.free.promote;

public class ImageElementInfo extends ElementInfo {
	
	private String	defaultPath;
	
	@Override
	public boolean parseProperty(String value, String name){
		
		boolean toRet = true;
		if(!super.parseProperty(value, name)){
			if(name.contains("image/defaultPath")){
				this.defaultPath = value;
			}else{
				toRet = false;
			}
		}
		
		return toRet;
	}
	
	public String getDefaultPath(){
		return this.defaultPath;
	}

}
