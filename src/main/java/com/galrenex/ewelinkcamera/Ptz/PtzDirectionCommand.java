/*
 * Direction codes; move() sends the chosen value as the packet's direction byte.
 */
package com.galrenex.ewelinkcamera.Ptz;

public class  PtzDirectionCommand {
    public static final int STOP = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    public static final int UP = 3;
    public static final int DOWN = 4;
}
