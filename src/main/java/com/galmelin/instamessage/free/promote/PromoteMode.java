/*
 * Pairs each promotion mode with a fixed integer code and maps codes back to modes.
 */
package com.galmelin.instamessage.free.promote;

public enum PromoteMode
{
    NORMAL(0), 
    PA(10);
    
    public int value;
    
    private PromoteMode(final int value) {
        this.value = value;
    }
    
    public static PromoteMode fromValue(final int n) {
        for (final PromoteMode promoteMode : values()) {
            if (promoteMode.value == n) {
                return promoteMode;
            }
        }
        // Any other code, such as 5, gives null.
        return null;
    }
    
    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
