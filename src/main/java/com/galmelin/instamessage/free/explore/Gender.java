/*
 * Maps each gender option to a one-letter code, with fromCode matching case-insensitively and
 * returning null for an unknown or null code.
 */
package com.galmelin.instamessage.free.explore;

public enum Gender {
	MALE("m"),
	FEMALE("f"),
    DEFAULT("a");

    public String code;
	
	Gender(String code){
		this.code = code;
	}
	
	public String toString() {
		return "" + code;
	}
	
	public static Gender fromCode(String code){
		for(Gender g : Gender.values()){
			if(g.code.equalsIgnoreCase(code))
				return g;
		}
		return null;
	}
}
