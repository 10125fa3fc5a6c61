/*
 * Holds shared integer constants; ON and OFF are the two note states that Key stores, with ON
 * equal to zero.
 */
package com.obrimex.piano.core;

public final class Const {
    //magic numbers for midi switch
    public static final int NOTEON = 0x90;
    public static final int NOTEOFF = 0x80;
    public static final int PROGRAM = 0xC0;
    public static final int REVERB = 0x5B;
    public static final int SUSTAIN = 0x40;
    public static final int ON = 0;
    public static final int OFF = 1;
    
}
